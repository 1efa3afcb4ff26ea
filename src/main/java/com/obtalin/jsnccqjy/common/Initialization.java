/*
 * Keeps screen-size fields, which Configuration.initMetrics overwrites from the device, and works
 * out and creates the camera storage directory. getStoragePath appends files/camera/ to external
 * storage when PhoneInfoTools reports an SD card, or to a fixed /data/data path otherwise.
 * initStorageDir creates that directory if it does not exist.
 */
package com.obtalin.jsnccqjy.common;

import android.os.Environment;

import java.io.File;

public class Initialization {

    public final static int FAILD = 0;                   // 设置失败
    public final static int SUCCESS = 1;                // 设置成功

    // 数据目录路径
    public static final String STORAGE_ADDRESS = "files";
    public static final String STOREAGE_NOSDCARD_ADDRESS = "com.obtalin.jsnccqjy";

    // 屏幕尺寸
    public static int SCREEN_WIDTH = 480;
    public static int SCREEN_HEIGHT = 800;

    /**
     * 获取数据存储路径
     * */
    public static String getStoragePath() {
        return getRootStoragePath() + "/" + STORAGE_ADDRESS + "/camera/";
    }

    public static String getRootStoragePath() {
        if (PhoneInfoTools.isExistSdCard()) {
            return Environment.getExternalStorageDirectory().getPath();
        } else {
            return "/data/data/" + STOREAGE_NOSDCARD_ADDRESS;
        }
    }


    /**
     * 初始化数据存储目录
     * */
    public static void initStorageDir() {
        try {
            String address = getStoragePath();
            if (!(new File(address)).exists()) {
                alldir(address);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the path one segment at a time, since File.mkdir makes only a single level. For
     * "/sdcard/files/camera/" it works through "/sdcard", "/sdcard/files" and
     * "/sdcard/files/camera". The result reflects only the last directory it had to create, and it
     * is false when every level already existed or an error was printed.
     */
    private static boolean alldir(String dir) {
        boolean success = false;
        try {
            String[] folders = dir.split("/");
            String path = "";
            for (int i = 0; i < folders.length; i++) {
                if (i == 0)
                    path = folders[i];
                else
                    path = path + "/" + folders[i];
                File file = new File(path);
                if (!file.exists()) {
                    file.mkdir();
                    success = file.exists();
                }
            }
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
        return success;
    }
}
