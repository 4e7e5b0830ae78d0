/*
 * Saves a bitmap as a PNG in the public pictures directory, then broadcasts a media scan for the
 * new file.
 */
package com.evlatro.fun.hymi.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class UIHelper {

    /**
     * 图片保存到公共相册目录并通知媒体库
     */
    public static void saveImageToGallery(Context context, Bitmap bitmap) {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        dir.mkdirs();
        try {
            // createTempFile puts a unique part between the prefix and the suffix, so repeated
            // saves create new files instead of overwriting earlier ones.
            File file = File.createTempFile("code_", ".png", dir);
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
        } catch (IOException e) {
            // Any I/O failure, including a directory that could not be created, is only logged;
            // the caller gets no signal.
            Log.e("saveImageToGallery", "ex==" + e);
        }
    }
}
