package d2.download;

import androidx.core.content.FileProvider;

/** The library's own FileProvider, so that it does not clash with an app's FileProvider entry. */
public class InstallFileProvider extends FileProvider {
}
