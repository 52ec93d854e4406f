/*
 * Checks UpdatePolicy's pure rules: which download URLs are accepted, which release fields
 * validate() refuses with IllegalArgumentException, and when a download matches its expected size
 * and hash.
 */
package cloud.zenvora.android;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UpdatePolicyTest {
  private static final String URL = "https://downloads.example/android/zenvora-cloud-0.3.11.apk";
  private static final String SHA = "AB".repeat(32);

  @Test
  public void acceptsOnlyACompleteReleaseOfThisAppAndItsExactDownload() {
    // An explicit :443 is accepted like the default port.
    assertTrue(UpdatePolicy.isDownloadUrl("https://downloads.example:443/android/zenvora-cloud-0.3.11.apk"));
    // The refused URLs cover http, another port, user info, a query, a fragment, an encoded slash
    // in the name, another file name and null.
    for (String url : new String[]{"http://downloads.example/android/zenvora-cloud-0.3.11.apk",
        "https://downloads.example:8443/android/zenvora-cloud-0.3.11.apk",
        "https://user@downloads.example/android/zenvora-cloud-0.3.11.apk", URL + "?v=1", URL + "#top",
        "https://downloads.example/android/zenvora-cloud-a%2Fb.apk", "https://downloads.example/android/other.apk", null})
      assertFalse(url, UpdatePolicy.isDownloadUrl(url));

    // A pre-release suffix is valid, and a size exactly at MAX_APK_BYTES is still accepted.
    assertTrue(valid("cloud.zenvora.android", 19, "0.3.11-beta.1", URL, UpdatePolicy.MAX_APK_BYTES, SHA));
    assertFalse(valid("cloud.other", 19, "0.3.11", URL, 1, SHA));
    assertFalse(valid("cloud.zenvora.android", 0, "0.3.11", URL, 1, SHA));
    // Integer.MAX_VALUE + 1 = 2147483648 is refused, so the version code has to fit in an int.
    assertFalse(valid("cloud.zenvora.android", Integer.MAX_VALUE + 1L, "0.3.11", URL, 1, SHA));
    assertFalse(valid("cloud.zenvora.android", 19, "0.3", URL, 1, SHA));
    assertFalse(valid("cloud.zenvora.android", 19, "0.3.11-" + "a".repeat(80), URL, 1, SHA));
    assertFalse(valid("cloud.zenvora.android", 19, "0.3.11", URL, 0, SHA));
    assertFalse(valid("cloud.zenvora.android", 19, "0.3.11", URL, UpdatePolicy.MAX_APK_BYTES + 1, SHA));
    assertFalse(valid("cloud.zenvora.android", 19, "0.3.11", URL, 1, SHA.substring(1)));

    // The hashes are compared without regard to case, while differing sizes always fail.
    assertTrue(UpdatePolicy.matchesDownload(5, 5, SHA, SHA.toLowerCase()));
    assertFalse(UpdatePolicy.matchesDownload(5, 6, SHA, SHA));
  }

  private static boolean valid(String pkg, long code, String name, String url, long size, String sha256) {
    try {
      // The package comes from the release, while the second argument is always this app's
      // package.
      UpdatePolicy.validate(pkg, "cloud.zenvora.android", code, name, url, size, sha256);
      return true;
    } catch (IllegalArgumentException rejected) {
      return false;
    }
  }
}
