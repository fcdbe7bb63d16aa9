package d2.download;

import android.content.Context;

import d2.entity.AdEntity;

import java.io.File;

public class DownloadHelper {

    // where the ad's package is kept once downloaded (files/d2_download, shared through the FileProvider)
    public static File getFile(Context context, AdEntity entity) {
        File dir = new File(context.getFilesDir(), "d2_download");
        dir.mkdirs();
        return new File(dir, Integer.toHexString(entity.getDownloadUrl().hashCode()) + ".apk");
    }

    // the finished download, or null
    public static File getDownloadedFile(Context context, AdEntity entity) {
        File file = getFile(context, entity);
        return file.length() > 0 ? file : null;
    }
}
