package com.soltaren.driver.utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Lazily created singleton for the app's pictures: their folders, the round profile picture and
 * downloads into files.
 */
public class MyImageHandler {

    private static MyImageHandler myImageHandler = null;

    public static MyImageHandler getInstance() {
        if (null == myImageHandler) {
            myImageHandler = new MyImageHandler();
        }
        return myImageHandler;
    }

    private MyImageHandler() {

    }

    /**
     * The folder relPath in the app's pictures storage, created with its parents when create is
     * true.
     */
    public File getAlbumStorageDir(Context context, String relPath, boolean create) {
        // Files here are kept in the app's own external storage and are deleted with the app.
        File dir = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), relPath);
        if (create) {
            // mkdirs also returns false when the folder already exists, so its result is not
            // checked; a failure shows when a file is written.
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * The bitmap inside the largest centred circle, transparent around it.
     */
    public Bitmap getCircleCroppedBitmap(Bitmap bitmap) {
        // Same size as the source; ARGB_8888 starts fully transparent, so the corners outside the
        // circle stay clear. A 200x100 bitmap gives a circle of radius 50 centred at (100, 50).
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The circle lies inside the bitmap, so the CLAMP edge stretching is never drawn.
        paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        new Canvas(output).drawCircle(bitmap.getWidth() / 2f, bitmap.getHeight() / 2f,
                Math.min(bitmap.getWidth(), bitmap.getHeight()) / 2f, paint);
        return output;
    }

    /**
     * Downloads the image at url into file. Blocks, so it runs off the main thread; returns
     * whether the file was written, and a failure is logged.
     */
    public boolean addBitmapToSdCardFromURL(String url, File file) {
        // try-with-resources closes the response, which frees its connection on success and on a
        // non-2xx status alike.
        try (Response response = OkHttp3Connection.client.newCall(new Request.Builder().url(url).build()).execute()) {
            if (!response.isSuccessful()) {
                // A non-2xx answer is thrown so an error page is never saved as the image; the
                // catch below turns it into false.
                throw new IOException("HTTP " + response.code());
            }
            // A read failure partway through leaves the bytes already copied in file.
            try (OutputStream output = new FileOutputStream(file)) {
                Utility.copyStream(response.body().byteStream(), output);
            }
            return true;
        } catch (IOException | IllegalArgumentException e) {
            Log.i("MyImageHandler", "addBitmapToSdCardFromURL: " + e);
            return false;
        }
    }
}
