/*
 * Reports the external storage root, whether it is mounted, and how many bytes are free on it.
 */
package app.util;

import android.os.Environment;
import android.os.StatFs;

public class MemoryUtil {

    public static boolean isExternalStorageMounted() {
        //判断SD卡是否挂载
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);//判断是否在挂载状态
    }

    public static long getAvailableSize() {
        //获取SD卡的可用空间大小
        try {
            // -1 is returned both when storage is not mounted and when any exception occurs.
            long availableSize = -1;
            if (isExternalStorageMounted()) {//判断SD卡是否在挂载状态
                StatFs stat = new StatFs(getExternalStoragePath());//把路径发送给Stat,动态获取磁盘的空间大小情况。
                //获取存储的尺寸

                //获取每一个Block大小
                long blockSize = stat.getBlockSize();
                //获取空闲储存区域的Block总数
                long availableBlocks = stat.getAvailableBlocks();
                // blockSize is a long, so the product is computed in long arithmetic; for example
                // 4096 * 1,000,000 blocks gives 4,096,000,000 bytes without int overflow.
                availableSize = blockSize * availableBlocks;

            }

            return availableSize;
        } catch (Exception e) {
            return -1;
        }
    }

    // 获取外部存储文件夹地址
    public static String getExternalStoragePath() {

        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }
}
