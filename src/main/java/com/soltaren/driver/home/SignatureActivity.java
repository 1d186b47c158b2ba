/*
 * Captures a signature for the order, writes it as a JPEG to device storage, uploads it to S3,
 * then reports status "14" with the file's URL. Control runs from the save tap, through a
 * permission check on API 23 and up, to getSignatureToSave. From there it goes to
 * addSignatureToGallery, then a network check, uploadToAmazon and updateStatus. updateStatus
 * publishes through MyPubnub, clears the last booking and finishes. A file name derived from the
 * order's sequence id is shared by the local file, the S3 key and the reported URL.
 */
package com.soltaren.driver.home;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.github.gcacace.signaturepad.views.SignaturePad;
import com.soltaren.driver.R;
import com.soltaren.driver.pojo.Orderdata;
import com.soltaren.driver.utility.MyAlertDialogs;
import com.soltaren.driver.utility.MyAmazonS3;
import com.soltaren.driver.utility.MyImageHandler;
import com.soltaren.driver.utility.MyPubnub;
import com.soltaren.driver.utility.PermissionsChecker;
import com.soltaren.driver.utility.ServiceUrls;
import com.soltaren.driver.utility.SessionManager;
import com.soltaren.driver.utility.Utility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

public class SignatureActivity extends Activity {
    private SignaturePad mSignaturePad;
    private Button mClearButton;
    private Button mSaveButton;
    /**
     * Set by addSignatureToGallery and read by uploadToAmazon, so it is valid only after a
     * successful local write.
     */
    private File takenNewSignature;
    private MyAmazonS3 amazonS3;
    private Orderdata orderdata;
    private ArrayList<PermissionsChecker.MyPermissionConstants> myPermissionConstantsArrayList;
    /**
     * The request code that lets onRequestPermissionsResult recognise this screen's permission
     * request.
     */
    private int REQUEST_CODE_PERMISSION_MULTIPLE = 6789;
    private SessionManager sessionMgr;
    private String newSignatureName = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signature_layout);
        sessionMgr = new SessionManager(SignatureActivity.this);
        // An Arabic selection flips the layout to right-to-left; the API check is needed because
        // setLayoutDirection exists only from API 17.
        if (sessionMgr.getSelectedLanguage() != null && sessionMgr.getSelectedLanguage().equals("ar") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        Intent i = getIntent();
        Bundle b = i.getExtras();
        orderdata = (Orderdata) b.getSerializable("appointmentDetails");
        // For example, a sequence id of 1042 gives "1042.jpg". That name is used for the local
        // file, the S3 key "signatures/1042.jpg" and the reported URL.
        newSignatureName = orderdata.getOrderseqId() + ".jpg";


        amazonS3 = MyAmazonS3.getInstance(SignatureActivity.this, "YOUR_COGNITO_IDENTITY_POOL_ID");

        mSignaturePad = (SignaturePad) findViewById(R.id.signature_pad);
        // The callbacks use the buttons looked up below; those are assigned in onCreate, before
        // the user can draw.
        mSignaturePad.setOnSignedListener(new SignaturePad.OnSignedListener() {
            @Override
            public void onStartSigning() {
            }

            @Override
            public void onSigned() {
                // Save and clear become usable once something is drawn, and onClear disables them
                // again.
                mSaveButton.setEnabled(true);
                mClearButton.setEnabled(true);
            }

            @Override
            public void onClear() {
                mSaveButton.setEnabled(false);
                mClearButton.setEnabled(false);
            }
        });

        mClearButton = (Button) findViewById(R.id.clear_button);
        mSaveButton = (Button) findViewById(R.id.save_button);

        mClearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mSignaturePad.clear();
            }
        });

        mSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Runtime permission requests exist only from Marshmallow on, so older versions
                // save directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    myPermissionConstantsArrayList = new ArrayList<>();
                    myPermissionConstantsArrayList.add(PermissionsChecker.MyPermissionConstants.PERMISSION_READ_PHONE_STATE);
                    myPermissionConstantsArrayList.add(PermissionsChecker.MyPermissionConstants.PERMISSION_READ_EXTERNAL_STORAGE);
                    myPermissionConstantsArrayList.add(PermissionsChecker.MyPermissionConstants.PERMISSION_WRITE_EXTERNAL_STORAGE);

                    // The request code is passed along so that the user's answer arrives in
                    // onRequestPermissionsResult, which then resumes saving.
                    if (PermissionsChecker.checkPermission(SignatureActivity.this, myPermissionConstantsArrayList, REQUEST_CODE_PERMISSION_MULTIPLE)) {

                        getSignatureToSave();
                    }

                } else {

                    getSignatureToSave();
                }
            }
        });

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == REQUEST_CODE_PERMISSION_MULTIPLE) {
            boolean isDenied = false;
            // A refusal of any one of the requested permissions counts as a denial.
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    isDenied = true;
                }
            }
            if (isDenied) {
                // A denial says why saving needs them; the next tap on save asks again.
                Toast.makeText(SignatureActivity.this, getResources().getString(R.string.permissionDeniedMsg), Toast.LENGTH_LONG).show();

            } else {
                getSignatureToSave();

            }
        } else {
            // Results for other request codes go to the default handling.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void getSignatureToSave() {
        Bitmap signatureBitmap = mSignaturePad.getSignatureBitmap();
        // A failed local write stops the flow here, before any upload or status change.
        if (addSignatureToGallery(signatureBitmap)) {
            if (Utility.isNetworkAvailable(SignatureActivity.this)) {
                // The status and published URL are sent once the upload has succeeded.
                uploadToAmazon();
            } else {
                Toast.makeText(SignatureActivity.this, getResources().getString(R.string.noNetwork), Toast.LENGTH_SHORT).show();
                MyAlertDialogs myAlertDialogs = MyAlertDialogs.getInstance();
                myAlertDialogs.adNotificationAlert(SignatureActivity.this, getResources().getString(R.string.oops), getResources().getString(R.string.noNetwork), false);
            }
        } else {
            Toast.makeText(SignatureActivity.this, getResources().getString(R.string.unableToStoreSign), Toast.LENGTH_SHORT).show();

        }
    }

    /**
     * Runs only from the upload's success callback, so the URL it reports points to an object that
     * was uploaded.
     */
    private void updateStatus() {
        UpdateOrderStatus endWork = new UpdateOrderStatus(this, "14",
                orderdata.getUserId(), new UpdateApiResponseNotifier() {
            @Override
            public void successResponseNotifier() {

                MyPubnub myPubnub = MyPubnub.getInstance(SignatureActivity.this);
                // Publishes the same status and URL that were just accepted by the status update.
                myPubnub.publishOrderStatus(orderdata.getOrderId(), "14",
                        orderdata.getUserId(), ServiceUrls.S3_URL + "example-driver-bucket/signatures/" + newSignatureName);


                Utility.clearLastBookingDtls(sessionMgr);

                // Finishing only after success keeps the driver on this screen if the update
                // fails.
                SignatureActivity.this.finish();
                overridePendingTransition(R.anim.activity_open_translate, R.anim.activity_close_scale);
            }
        });
        // The URL is S3_URL plus the bucket and key path used in uploadToAmazon; the same string
        // is published on success.
        endWork.updateOrderStatusApi(ServiceUrls.S3_URL + "example-driver-bucket/signatures/" + newSignatureName);

    }

    private void uploadToAmazon() {
        // The bucket and key here must match the path built in updateStatus, or the reported URL
        // will not point to the uploaded file.
        amazonS3.UploadFile("example-driver-bucket", "signatures/" + this.newSignatureName, this.takenNewSignature, new MyAmazonS3.AmazonS3UploadCallBack() {
            @Override
            public void success(String url) {
                updateStatus();
            }

            @Override
            public void error(String errorMsg) {
                // On error only a toast appears; the next save tap rewrites the same file and
                // retries the upload.
                Toast.makeText(SignatureActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public boolean addSignatureToGallery(Bitmap signature) {
        boolean result = false;
        try {

            File dir = MyImageHandler.getInstance().getAlbumStorageDir(this, "Soltaren/Media/Images/Signatures", true);
            takenNewSignature = new File(dir, newSignatureName);

            saveBitmapToJPG(signature, takenNewSignature);
            // The media-scan broadcast lets the gallery index the newly written file.
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri contentUri = Uri.fromFile(takenNewSignature);
            mediaScanIntent.setData(contentUri);
            this.sendBroadcast(mediaScanIntent);
            result = true;
        } catch (IOException e) {
            // Only IOException is caught, and in that case the method returns false.
            e.printStackTrace();
        }
        return result;
    }

    public void saveBitmapToJPG(Bitmap bitmap, File photo) throws IOException {
        // JPEG stores no alpha channel, so the signature is drawn onto an opaque white canvas
        // first, giving the background a defined colour.
        Bitmap newBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(newBitmap);
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(bitmap, 0, 0, null);
        OutputStream stream = new FileOutputStream(photo);
        // Compresses at JPEG quality 80 on the 0–100 scale.
        newBitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
        stream.close();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
    }
}
