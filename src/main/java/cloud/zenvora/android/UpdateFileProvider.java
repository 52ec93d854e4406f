/*
 * Subclass of FileProvider with no added behaviour.
 */
package cloud.zenvora.android;

import androidx.core.content.FileProvider;

public final class UpdateFileProvider extends FileProvider {}
