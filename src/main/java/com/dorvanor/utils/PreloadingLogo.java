/*
 * Copies a bundled drawable resource to /mnt/sdcard/data/logo_dorvanor.png as soon as it is
 * constructed, unless a file already exists at that path. An existing file is never overwritten,
 * even if it is empty. The copy reads up to 400000 bytes at a time, and both streams are closed in
 * finally blocks. saveLogo returns true on success and false if any exception occurred, but the
 * constructor ignores that result.
 */
package com.dorvanor.utils;

import android.content.Context;

import com.dorvanor.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class PreloadingLogo{

    public static final String IMAGE_DIR = "/mnt/sdcard/data/";
    public static final String IMAGE_NAME = "logo_dorvanor.png";

    private Context context;
    private int BUFFER_SIZE = 400000;

    public PreloadingLogo(Context context) {
        this.context = context;
        saveLogo(IMAGE_DIR + IMAGE_NAME);
    }

    /**
     * 加载图片到指定路径
     * @param icfile
     * @return
     */
    private boolean saveLogo(String icfile) {
        boolean res = false;
        try {
           
           
           //判断有图没图
            File checkFile = new File(icfile);
            boolean ok = checkFile.exists();
            //如果没有logo图
            if (!ok) {
                // Opened only when the file is missing, so an existing logo costs no resource
                // read.
                InputStream is = context.getResources().openRawResource(
                    		R.drawable.logo_linphone_57x57
                		);
                try {
                    File dir = new File(IMAGE_DIR);
                    // Creates any missing parent directories before the output stream is opened.
                    if(!dir.exists()){
                        dir.mkdirs();
                    }
                    FileOutputStream fos = new FileOutputStream(icfile);
                    try {
                        byte[] buffer = new byte[BUFFER_SIZE];
                        int count = 0;
                        while ((count = is.read(buffer)) > 0) {
                            fos.write(buffer, 0, count);
                        }
                    } finally {
                        fos.close();
                    }
                } finally {
                    is.close();
                }
            }

            res = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

}
