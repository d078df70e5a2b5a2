/*
 * Records at construction whether external storage is mounted and, only then, its root directory;
 * otherwise directory stays null.
 */
package dormerix.pinyin.util;

import android.os.Environment;

import java.io.File;

/**
 * SD 卡管理
 *
 */

public class ExternalStorage {
    public File directory;
    public boolean mounted;

    public ExternalStorage() {
        mounted = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        if (mounted)
            directory = Environment.getExternalStorageDirectory();
    }
}
