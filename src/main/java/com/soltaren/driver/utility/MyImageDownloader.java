/*
 * Saves an image from a URL to a file on a background AsyncTask and reports the outcome through an
 * ImageDownLoaderNotifier. downloadImage packs its arguments into a holder and starts a new task.
 * doInBackground writes the file through MyImageHandler.addBitmapToSdCardFromURL and returns the
 * file's path or null. onPostExecute, on the main thread, then calls onSuccess with that path or
 * calls onError.
 */
package com.soltaren.driver.utility;

import android.os.AsyncTask;
import android.util.Log;

import java.io.File;

public class MyImageDownloader {

    public interface ImageDownLoaderNotifier {
        void onSuccess(String filePath);

        void onError(String ermsg);
    }

    private static MyImageDownloader myImageDownloader = null;

    /**
     * Lazily creates the shared instance on the first call; later calls return the same object.
     */
    public static MyImageDownloader getInstance() {
        if (null == myImageDownloader) {
            myImageDownloader = new MyImageDownloader();
        }
        return myImageDownloader;
    }

    private MyImageDownloader() {

    }

    /**
     * Each call starts a separate task, so several downloads may run at once; with a null notifier
     * the result is only logged.
     */
    public void downloadImage(String fileDir, String fileName, String url, ImageDownLoaderNotifier imageDownLoaderNotifier) {
        ImageDownloaderDataHolder imageDownloaderDataHolder = new ImageDownloaderDataHolder();
        imageDownloaderDataHolder.fileDir = fileDir;
        imageDownloaderDataHolder.fileName = fileName;
        imageDownloaderDataHolder.url = url;
        imageDownloaderDataHolder.imageDownLoaderNotifier = imageDownLoaderNotifier;
        new ImageDownloader().execute(imageDownloaderDataHolder);
    }


    private class ImageDownloaderDataHolder {
        private String fileDir;
        private String fileName;
        private String url;
        private ImageDownLoaderNotifier imageDownLoaderNotifier;
    }

    private class ImageDownloader extends AsyncTask<ImageDownloaderDataHolder, Void, String> {

        /**
         * Filled in doInBackground and read in onPostExecute; it is kept per task, since each
         * download creates its own task object.
         */
        ImageDownloaderDataHolder iDownloaderDataHolder = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(ImageDownloaderDataHolder... imageDownloaderDataHolders) {
            iDownloaderDataHolder = imageDownloaderDataHolders[0];
            File temp = new File(iDownloaderDataHolder.fileDir, iDownloaderDataHolder.fileName);
            Log.i("MyImageDownloader", "ImageSaver profilepicUrl: " + iDownloaderDataHolder.url);
            MyImageHandler myImageHandler = MyImageHandler.getInstance();
            boolean isSaved = myImageHandler.addBitmapToSdCardFromURL(iDownloaderDataHolder.url, temp);
            // The path is returned only when the download wrote the file, else null.
            String profilepicPath = isSaved ? temp.getPath() : null;
            return profilepicPath;
        }

        @Override
        protected void onPostExecute(String profilepicPath) {
            super.onPostExecute(profilepicPath);
            Log.i("MyImageDownloader", "ImageSaver profilepicPath: " + profilepicPath);
            if (iDownloaderDataHolder.imageDownLoaderNotifier != null) {
                // Only a non-null, non-empty path counts as success; a failed save returns null
                // and takes the error branch.
                if (null != profilepicPath && !profilepicPath.isEmpty()) {
                    iDownloaderDataHolder.imageDownLoaderNotifier.onSuccess(profilepicPath);
                } else {
                    iDownloaderDataHolder.imageDownLoaderNotifier.onError("Error on Loading file!");
                }
            }

        }
    }
}
