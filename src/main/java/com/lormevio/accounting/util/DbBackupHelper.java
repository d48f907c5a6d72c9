/*
 * Copies the app's database file, found through ServerConfig.DB_NAME, byte for byte into the
 * external cache directory under a fixed backup name, replacing any earlier copy. I/O errors are
 * logged rather than thrown, so callers get no failure signal.
 */
package com.lormevio.accounting.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 数据库相关操作工具类
 */

public class DbBackupHelper {
    private static final String TAG = "DBUtil";
    private static final String BACKUP_DB_NAME = "yyjz.db";
    private static final int BUFFER_SIZE = 1024;
    private static Logger LOGGER = new Logger();

    /**
     * 将数据库复制到外部缓存目录
     */
    public static void backupDatabase(Context context) {
        String dbname = context.getDatabasePath(ServerConfig.DB_NAME).getAbsolutePath();
        byte[] buffer = new byte[BUFFER_SIZE];
        InputStream io = null;
        OutputStream os = null;
        try {

            io = new FileInputStream(new File(dbname));
            os = new FileOutputStream(context.getExternalCacheDir() + File.separator + BACKUP_DB_NAME);
            int length;
            // read returns -1 at end of file, which ends the loop.
            while ((length = io.read(buffer)) > 0) {
                os.write(buffer, 0, length);
            }
            os.flush();
            os.close();
            io.close();
            LOGGER.info(TAG, "mv success!");

        } catch (IOException e) {
            LOGGER.error(TAG, e.toString());
        } finally {
            // These cover the path where an exception skips the explicit closes above.
            AppUtils.closeQuietly(os);
            AppUtils.closeQuietly(io);
        }
    }
}
