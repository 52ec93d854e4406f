/*
 * Checks update metadata before and after a download. validate throws if any field is bad, and
 * isDownloadUrl allows only one HTTPS host and one APK path pattern. matchesDownload compares a
 * finished file's size and its case-insensitive SHA-256 with the expected values.
 */
package cloud.zenvora.android;

import java.net.URI;
import java.util.Locale;

final class UpdatePolicy {
  static final long MAX_APK_BYTES = 64L * 1024 * 1024;

  /**
   * Any parse failure or null input gives false; an explicit port 443 is accepted as well as no
   * port.
   */
  static boolean isDownloadUrl(String value) {
    try {
      URI uri = new URI(value);
      return "https".equals(uri.getScheme())
        && "downloads.example".equals(uri.getHost())
        && (uri.getPort() == -1 || uri.getPort() == 443)
        && uri.getUserInfo() == null
        && uri.getQuery() == null
        && uri.getFragment() == null
        && uri.getRawPath().matches("/android/zenvora-cloud-[A-Za-z0-9.-]+\\.apk");
    } catch (Exception ignored) {
      return false;
    }
  }

  static void validate(
    String expectedPackage,
    String applicationId,
    long versionCode,
    String versionName,
    String downloadUrl,
    long sizeBytes,
    String sha256
  ) {
    if (
      !applicationId.equals(expectedPackage) ||
      versionCode < 1 || versionCode > Integer.MAX_VALUE ||
      !versionName.matches("[0-9]+\\.[0-9]+\\.[0-9]+(?:-[A-Za-z0-9.-]+)?") || versionName.length() > 80 ||
      !isDownloadUrl(downloadUrl) ||
      sizeBytes < 1 || sizeBytes > MAX_APK_BYTES ||
      !sha256.matches("[a-fA-F0-9]{64}")
    ) {
      throw new IllegalArgumentException("更新信息不完整或无效，请稍后重试");
    }
  }

  /**
   * Hashes are lowercased in the root locale, so mixed-case hex values still compare equal.
   */
  static boolean matchesDownload(long actualSize, long expectedSize, String actualSha256, String expectedSha256) {
    return expectedSize == actualSize && expectedSha256.toLowerCase(Locale.ROOT).equals(actualSha256.toLowerCase(Locale.ROOT));
  }

}
