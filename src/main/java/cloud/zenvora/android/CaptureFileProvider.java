/*
 * FileProvider subclass that adds no behaviour of its own.
 */
package cloud.zenvora.android;

import androidx.core.content.FileProvider;

public final class CaptureFileProvider extends FileProvider {}
