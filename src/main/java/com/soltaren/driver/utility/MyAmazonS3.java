package com.soltaren.driver.utility;

import android.content.Context;

import java.io.File;
import java.net.URLConnection;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Uploads files to Amazon S3 with its REST PUT. The object's address, ServiceUrls.S3_URL +
 * bucket + "/" + key, is also its public URL.
 */
public class MyAmazonS3 {

    public interface AmazonS3UploadCallBack {
        void success(String url);

        void error(String errorMsg);
    }

    private static MyAmazonS3 myAmazonS3 = null;

    /**
     * The bucket takes public uploads, so the identity pool is not used.
     */
    public static MyAmazonS3 getInstance(Context context, String identityPoolId) {
        // context and identityPoolId are not used; every caller shares one instance.
        if (myAmazonS3 == null) {
            myAmazonS3 = new MyAmazonS3();
        }
        return myAmazonS3;
    }

    private MyAmazonS3() {

    }

    /**
     * Returns at once; success gets the object's URL, on the main thread.
     */
    public void UploadFile(String bucket, String key, File file, final AmazonS3UploadCallBack callBack) {
        // Bucket and key go into the address unchanged, and the same string is what success
        // receives.
        final String url = ServiceUrls.S3_URL + bucket + "/" + key;
        String contentType = URLConnection.guessContentTypeFromName(file.getName());
        // guessContentTypeFromName gives null for an unknown extension, so such files go up as
        // application/octet-stream; "photo.jpg" gives image/jpeg.
        MediaType mediaType = MediaType.parse(contentType != null ? contentType : "application/octet-stream");
        Request request = new Request.Builder().url(url).put(RequestBody.create(mediaType, file)).build();
        // The response body is ignored; success reports the address built above.
        OkHttp3Connection.enqueue(request, new OkHttp3Connection.OkHttp3RequestCallback() {
            @Override
            public void onSuccess(String result) {
                callBack.success(url);
            }

            @Override
            public void onError(String error) {
                callBack.error(error);
            }
        });
    }
}
