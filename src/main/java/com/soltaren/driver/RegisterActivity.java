/*
 * Runs the driver sign-up screen: it collects first and last name, email, phone number with
 * country code, password, terms consent and an optional profile picture, then registers the driver
 * through a chain of server calls. Fields are checked as the user types and when they leave a
 * field, and checked again when Done is tapped. validateValues copies the trimmed text into the
 * fields the network calls read. A progress dialog then stays up while emailVerification,
 * phoneVerification, an optional S3 upload and signupRequest run in that order, each started only
 * from the previous call's success callback. The picture path runs from the permission check to
 * the action sheet, then the camera or gallery, then the crop screen. It leaves newFile, fileName
 * and isPictureTaken set for the upload step to read.
 */
package com.soltaren.driver;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Patterns;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.hbb20.CountryCodePicker;
import com.soltaren.driver.utility.ActionSheet;
import com.soltaren.driver.utility.MyAlertDialogs;
import com.soltaren.driver.utility.MyAmazonS3;
import com.soltaren.driver.utility.MyImageHandler;
import com.soltaren.driver.utility.MyProgressDialog;
import com.soltaren.driver.utility.OkHttp3Connection;
import com.soltaren.driver.utility.PermissionsChecker;
import com.soltaren.driver.utility.ServiceUrls;
import com.soltaren.driver.utility.SessionManager;
import com.soltaren.driver.utility.Utility;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Purpose	: This class is designed for registing driver
 */
public class RegisterActivity extends AppCompatActivity implements View.OnClickListener, ActionSheet.ActionSheetListener, View.OnFocusChangeListener {

    // Debug purpose constants like log TAG
    private static final String TAG = "RegisterActivity";

    /**
     * Request code passed to PermissionsChecker and matched in onRequestPermissionsResult; results
     * carrying any other code go to the superclass.
     */
    private final int REQUEST_CODE_PERMISSION_MULTIPLE = 123;
    //Image Request Constants
    private static final int CAMERA_PIC = 11;
    /**
     * Together with CAMERA_PIC, these request codes route results in onActivityResult. Camera and
     * gallery both lead on to the crop screen, and CROP_IMAGE brings the cropped image path back.
     */
    private static final int GALLERY_PIC = 12;
    private static final int CROP_IMAGE = 13;

    //UI Elements
    private TextView tvBackRegister, tvDoneRegister, tvSignUpTitle, tvAnd, tvIaccapt, tvTermsConds, tvPrivacyPolicy;
    /**
     * Each layout shows the inline error set by its field's validate method; last name has no
     * layout because it has no validator.
     */
    private TextInputLayout tilFirstName_signup, tilLastName_signup, tilEmail_signup, tilContactNo_signup;
    private TextInputLayout tilPassword_signup, tilConfrmPswd_signup;
    private EditText etFirstNameRegisterAct, etLastNameRegisterAct, etEmailRegisterAct, etContactNoRegisterAct;
    private EditText etPasswordRegisterAct, etConfrmPswdRegisterAct;
    private CheckBox cbTermsConds;
    private ImageView ivProfileImage;
    private ActionSheet actionSheet;
    /**
     * Set to a file Uri by createNewFile, then replaced by a FileProvider content Uri on API 24
     * and up in takePicFromCamera; passed to the camera as EXTRA_OUTPUT.
     */
    private Uri newProfileImageUri;
    // this is to check if profile image is taken or not from gallery or camera so that to handle remove button in ActionSheetDialog
    private boolean isPictureTaken = false;

    // this is to validate fields

    private boolean[] isFieldsValidArray = {false, false, false, false, false, false, false};
    /**
     * Filled by validateValues from the trimmed field text on each Done tap and read later by the
     * verification and sign-up calls, so they keep the values from the moment Done was tapped.
     */
    private String fName ="", lName = "", email = "", password = "";
    private String contactNo = "";
    /**
     * deviceId and currentDate are read fresh on every Done tap; pushToken comes from the
     * launching intent and is null when that extra is absent, which isValuesFetched rejects.
     */
    private String deviceId, pushToken = "", currentDate = "";
    /**
     * Sent as countryCode in the sign-up body; keeps this default until the picker's listener
     * reports a selection.
     */
    private String countryCode = "+91";
    /**
     * Directory returned by MyImageHandler for captured and copied images; newFile is created only
     * when it exists.
     */
    private File cropImageDir;

    /**
     * Name built as "Soltaren" plus System.nanoTime() plus ".png", for example
     * Soltaren123456789.png, so each capture or gallery pick writes a new file.
     */
    private String takenNewImage;
    //Typeface
    private Typeface openSansRegular, oswaldLight;
    /**
     * Container whose touch listener hides the soft keyboard.
     */
    private RelativeLayout rlSVChild_signup;
    /**
     * Permission list rebuilt on each picture tap and reused by onRequestPermissionsResult to ask
     * again.
     */
    private ArrayList<PermissionsChecker.MyPermissionConstants> myPermissionConstantsArrayList;
    private MyImageHandler myImageHandler;
    private MyAmazonS3 amazonS3;
    /**
     * Shared image file. The camera writes into it, the gallery copy writes into it, the crop
     * screen gets its path, and uploadToAmazon sends it.
     */
    private File newFile;
    /**
     * Name of newFile after a successful crop; uploadToAmazon appends it to the profilePics/ key.
     */
    private String fileName;
    private SessionManager sessionMgr;
    private MyAlertDialogs myAlertDialogs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The session manager must exist before setLocale, and setLocale must run before
        // setContentView so the layout inflates with the chosen language's strings.
        sessionMgr = new SessionManager(this);
        setLocale(sessionMgr.getSelectedLanguage(),this);
        setContentView(R.layout.activity_register);
        myPermissionConstantsArrayList = new ArrayList<>();
        // Dialog helper used for the network, error and success alerts below.
        myAlertDialogs = MyAlertDialogs.getInstance();

        // push token handed over by the launching activity
        pushToken = getIntent().getStringExtra("push_Token");
        // Fonts must be loaded before initializeViews, which applies them to the text views.
        openSansRegular = Typeface.createFromAsset(getAssets(), "fonts/OpenSans-Regular.ttf");
        oswaldLight = Typeface.createFromAsset(getAssets(), "fonts/Oswald-Light.ttf");
        myImageHandler = MyImageHandler.getInstance();
        // S3 helper used only when a profile picture was taken.
        amazonS3 = MyAmazonS3.getInstance(this, "YOUR_COGNITO_IDENTITY_POOL_ID");
        // Needs sessionMgr and both typefaces already set.
        initializeViews();
    }

    private void initializeViews() {

        // Arabic forces a right-to-left layout; setLayoutDirection exists only from API 17, hence
        // the version check.
        if (sessionMgr.getSelectedLanguage().equals("ar")) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            }
        }

        // Closes any progress dialog still showing when the screen is built.
        MyProgressDialog.dismissProgressDialog();

        rlSVChild_signup = (RelativeLayout) findViewById(R.id.rlSVChild_signup);
        // Touching the background hides the keyboard, so the user can close it by tapping outside
        // the fields.
        rlSVChild_signup.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean consumeEvent = true ;
                // Masking with ACTION_MASK strips the pointer-index bits so only the action type
                // is compared. Down, move and up are consumed after hiding the keyboard; other
                // actions return false and are left to other handlers.
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        Utility.hideSoftKeyboard(RegisterActivity.this);
                        break;
                    case MotionEvent.ACTION_UP:
                        Utility.hideSoftKeyboard(RegisterActivity.this);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        Utility.hideSoftKeyboard(RegisterActivity.this);
                        break;
                    default:
                        consumeEvent = false;
                        break;
                }
                return consumeEvent;
            }
        });

        // tvs
        tvBackRegister = (TextView) findViewById(R.id.tvBack_signup);
        // The back label and the other registered labels are handled by the id switch in onClick.
        tvBackRegister.setOnClickListener(this);
        tvBackRegister.setTypeface(oswaldLight);

        tvDoneRegister = (TextView) findViewById(R.id.tvDone_signUp);
        tvDoneRegister.setOnClickListener(this);
        tvDoneRegister.setTypeface(oswaldLight);

        tvSignUpTitle = (TextView) findViewById(R.id.tvSignUpTitle_signup);
        tvSignUpTitle.setTypeface(openSansRegular);

        tvIaccapt = (TextView) findViewById(R.id.tvIaccapt);
        tvIaccapt.setOnClickListener(this);
        tvIaccapt.setTypeface(openSansRegular);

        tvTermsConds = (TextView) findViewById(R.id.tvTermsConds);
        tvTermsConds.setOnClickListener(this);
        tvTermsConds.setTypeface(openSansRegular);

        tvAnd = (TextView) findViewById(R.id.tvAnd);
        tvAnd.setTypeface(openSansRegular);

        tvPrivacyPolicy = (TextView) findViewById(R.id.tvPrivacyPolicy);
        tvPrivacyPolicy.setOnClickListener(this);
        tvPrivacyPolicy.setTypeface(openSansRegular);

        //imageviews
        ivProfileImage = (ImageView) findViewById(R.id.ivProfileImage_signup);
        // Tapping the picture starts the permission check and then the action sheet.
        ivProfileImage.setOnClickListener(this);

        //first name
        tilFirstName_signup = (TextInputLayout) findViewById(R.id.tilFirstName_signup);
        // First name is validated on focus loss and after every edit, through onFocusChange and
        // MyTextWatcher.
        etFirstNameRegisterAct = (EditText) findViewById(R.id.etFirstName_signup);
        etFirstNameRegisterAct.setTypeface(openSansRegular);
        etFirstNameRegisterAct.setOnFocusChangeListener(this);
        etFirstNameRegisterAct.addTextChangedListener(new MyTextWatcher(etFirstNameRegisterAct));

        // last name
        tilLastName_signup = (TextInputLayout) findViewById(R.id.tilLastName_signup);
        // Last name has no focus listener or watcher, and validateValues never checks it, so it
        // may be left empty.
        etLastNameRegisterAct = (EditText) findViewById(R.id.etLastName_signup);
        etLastNameRegisterAct.setTypeface(openSansRegular);

        // email
        tilEmail_signup = (TextInputLayout) findViewById(R.id.tilEmail_signup);
        // Email uses both inline checks; its format is checked by Utility.validateEmail here and
        // by Patterns.EMAIL_ADDRESS at submit.
        etEmailRegisterAct = (EditText) findViewById(R.id.etEmail_signup);
        etEmailRegisterAct.setTypeface(openSansRegular);
        etEmailRegisterAct.setOnFocusChangeListener(this);
        etEmailRegisterAct.addTextChangedListener(new MyTextWatcher(etEmailRegisterAct));

        // contact number
        tilContactNo_signup = (TextInputLayout) findViewById(R.id.tilContactNo_signup);
        // The phone number goes to phoneVerification without the country code; the code is sent
        // separately in the sign-up body.
        etContactNoRegisterAct = (EditText) findViewById(R.id.etContactNo_signup);
        etContactNoRegisterAct.setTypeface(openSansRegular);
        etContactNoRegisterAct.setOnFocusChangeListener(this);
        etContactNoRegisterAct.addTextChangedListener(new MyTextWatcher(etContactNoRegisterAct));

        // password
        tilPassword_signup = (TextInputLayout) findViewById(R.id.tilPassword_signup);
        // Both password fields get focus and text validation; the confirm field is compared
        // against this one.
        etPasswordRegisterAct = (EditText) findViewById(R.id.etPassword_signup);
        etPasswordRegisterAct.setOnFocusChangeListener(this);
        etPasswordRegisterAct.addTextChangedListener(new MyTextWatcher(etPasswordRegisterAct));

        tilConfrmPswd_signup = (TextInputLayout) findViewById(R.id.tilConfrmPswd_signup);
        etConfrmPswdRegisterAct = (EditText) findViewById(R.id.etConfrmPswd_signup);
        etConfrmPswdRegisterAct.setOnFocusChangeListener(this);
        etConfrmPswdRegisterAct.addTextChangedListener(new MyTextWatcher(etConfrmPswdRegisterAct));

        // checkboxes
        cbTermsConds = (CheckBox) findViewById(R.id.cbTermsConds_signup);

        final CountryCodePicker ccp;
        ccp = (CountryCodePicker) findViewById(R.id.ccp);
        // Asks the picker to preselect a detected country; countryCode itself changes only when
        // the listener below fires.
        ccp.setAutoDetectedCountry(true);
        ccp.setOnCountryChangeListener(new CountryCodePicker.OnCountryChangeListener() {
            @Override
            public void onCountrySelected() {
                // Stores the selected dialing code with its leading plus sign, which is the form
                // sent as countryCode.
                countryCode = ccp.getSelectedCountryCodeWithPlus();
                Log.d(TAG, "onCountrySelected: "+countryCode);
            }
        });
    }

    /**
     * Builds a Locale from the language code, for example "ar", sets it on the resources'
     * configuration and pushes it back with the current display metrics. Any exception is only
     * logged, and the previous locale stays in effect.
     */
    public static void setLocale(String lang, Context context) {
        try {
            Locale myLocale = new Locale(lang);
            Resources res = context.getResources();
            DisplayMetrics dm = res.getDisplayMetrics();
            Configuration conf = res.getConfiguration();
            conf.locale = myLocale;
            res.updateConfiguration(conf, dm);

        }catch (Exception e)
        {
            Utility.printLog("select_language inside Exception" + e.toString());
        }
    }

    // For edit text field validation onFOcusChanged() method is used with View.OnFocusChangeListener interface
    @Override
    public void onFocusChange(View v, boolean hasFocus) {

        // Each validator runs only when its field loses focus; last name is not registered, so it
        // has no case here.
        switch (v.getId()) {
            case R.id.etFirstName_signup:
                if (!hasFocus)
                    validateName();
                break;
            case R.id.etEmail_signup:
                if (!hasFocus)
                    validateEmail();
                break;
            case R.id.etContactNo_signup:
                if (!hasFocus)
                    validatePhoneNo();
                break;
            case R.id.etPassword_signup:
                if (!hasFocus)
                    validatePassword();
                break;
            case R.id.etConfrmPswd_signup:
                if (!hasFocus)
                    validateConfirmPassword();
                break;
        }
    }

    private void validateName() {

        // Input is trimmed first, so a name of only spaces counts as empty and shows the error.
        String name = etFirstNameRegisterAct.getText().toString().trim();
        if (name.length() <= 0) {
            tilFirstName_signup.setError(getResources().getString(R.string.validate_fName));
            isFieldsValidArray[0] = false;
        } else {
            tilFirstName_signup.setErrorEnabled(false);
            isFieldsValidArray[0] = true;
        }
    }

    /**
     * Empty input shows the "enter email" message; non-empty input gets a format check, and only a
     * passing check clears the error.
     */
    private void validateEmail() {
        String email = etEmailRegisterAct.getText().toString().trim();
        if (email.length() > 0) {
            if (!Utility.validateEmail(etEmailRegisterAct.getText().toString())) {
                tilEmail_signup.setError(getResources().getString(R.string.invalidemail));
                isFieldsValidArray[1] = false;
            } else {
                tilEmail_signup.setErrorEnabled(false);
                isFieldsValidArray[1] = true;
            }
        } else {
            tilEmail_signup.setError(getResources().getString(R.string.validate_email));
            isFieldsValidArray[1] = false;
        }
    }

    /**
     * Only checks that the number is non-empty after trimming; its digits and length are not
     * checked.
     */
    private void validatePhoneNo() {
        String phNo = etContactNoRegisterAct.getText().toString().trim();
        if (phNo.length() < 1) {
            tilContactNo_signup.setError(getResources().getString(R.string.validate_contactNo));
            isFieldsValidArray[2] = false;
        } else {
            tilContactNo_signup.setErrorEnabled(false);
            isFieldsValidArray[2] = true;
        }
    }

    /**
     * Trimmed length 0 shows the empty-password message, 1 to 4 shows the low-strength message and
     * 5 or more clears the error. For example, "abcd" is flagged and "abcde" passes. This minimum
     * is only shown inline; validateValues requires just a non-empty password.
     */
    private void validatePassword() {
        String pswd = etPasswordRegisterAct.getText().toString().trim();
        if (pswd.length() < 1) {
            tilPassword_signup.setError(getResources().getString(R.string.validate_password));
            isFieldsValidArray[3] = false;
        } else if (pswd.length() < 5) {
            tilPassword_signup.setError(getResources().getString(R.string.passwordstrengthlow));
            isFieldsValidArray[3] = false;
        } else {
            tilPassword_signup.setErrorEnabled(false);
            isFieldsValidArray[3] = true;
        }
    }

    private void validateConfirmPassword() {
        // Compares trimmed text, so a trailing space in either field does not cause a mismatch.
        if (!etPasswordRegisterAct.getText().toString().trim().equals(etConfrmPswdRegisterAct.getText().toString().trim())) {
            tilConfrmPswd_signup.setError(getString(R.string.passwrdnotmatch));
        } else {
            tilConfrmPswd_signup.setErrorEnabled(false);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tvBack_signup:
                // Closes the screen and then sets the exit animation.
                finish();
                overridePendingTransition(R.anim.activity_open_scale, R.anim.activity_close_translate);
                break;
            case R.id.tvDone_signUp:
                // validateValues both checks the form and stores the trimmed values the later
                // calls use, so it must run first.
                if (validateValues()) {
                    // Device id and GMT timestamp are taken at tap time and checked by
                    // isValuesFetched before anything is sent.
                    deviceId = Utility.getDeviceId(this);
                    currentDate = Utility.getCurrentGmtTime();
                    // check if network is on or not
                    if (Utility.isNetworkAvailable(RegisterActivity.this)) {
                        // If values are there the only move to signup
                        if (isValuesFetched()) {
                            // show progress dialog
                            MyProgressDialog.showProgressDialog(this, getString(R.string.signupmassege));
                            // Starts the chain. The dialog shown just above stays up until some
                            // step fails or sign-up completes.
                            emailVerification();
                        }
                    } else
                        myAlertDialogs.adNotificationAlert(this, getResources().getString(R.string.oops), getResources().getString(R.string.noNetwork), false);
                }

                break;
            case R.id.ivProfileImage_signup:
                // Runtime permissions apply from API 23. The list is cleared and rebuilt so
                // repeated taps don't add duplicates. When checkPermission returns true the sheet
                // opens at once; otherwise the sheet is opened from onRequestPermissionsResult.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    myPermissionConstantsArrayList.clear();
                    myPermissionConstantsArrayList.add(PermissionsChecker.MyPermissionConstants.PERMISSION_READ_PHONE_STATE);
                    myPermissionConstantsArrayList.add(PermissionsChecker.MyPermissionConstants.PERMISSION_CAMERA);
                    myPermissionConstantsArrayList.add(PermissionsChecker.MyPermissionConstants.PERMISSION_WRITE_EXTERNAL_STORAGE);
                    myPermissionConstantsArrayList.add(PermissionsChecker.MyPermissionConstants.PERMISSION_READ_EXTERNAL_STORAGE);
                    if (PermissionsChecker.checkPermission(this, myPermissionConstantsArrayList, REQUEST_CODE_PERMISSION_MULTIPLE)) {
                        actionSheetToChoosePic();
                    }
                } else actionSheetToChoosePic();
                break;
            case R.id.tvTermsConds:
                // Both legal links open WebviewActivity with the page address in the "web_url"
                // extra.
                Intent termsCondsIntent = new Intent(this, WebviewActivity.class);
                termsCondsIntent.putExtra("web_url", ServiceUrls.TERMS_CONDITIONS_URL);
                startActivity(termsCondsIntent);
                overridePendingTransition(R.anim.activity_open_translate, R.anim.activity_close_scale);
                break;
            case R.id.tvPrivacyPolicy:
                Intent privacyPolicyIntent = new Intent(this, WebviewActivity.class);
                privacyPolicyIntent.putExtra("web_url", ServiceUrls.PRIVACY_POLICY_URL);
                startActivity(privacyPolicyIntent);
                overridePendingTransition(R.anim.activity_open_translate, R.anim.activity_close_scale);
                break;
        }
    }


    /**
     * Sends the email as the last path segment of the verification URL, with an empty JSON body.
     * Success goes to respondEmailVerification; on error the dialog closes and the error text is
     * toasted.
     */
    private void emailVerification() {
        JSONObject jsonObject = new JSONObject();
        OkHttp3Connection.doOkHttp3Connection(ServiceUrls.EMAIL_VERIFICATION + "/"+ email, "",
                OkHttp3Connection.Request_type.URl, jsonObject, new OkHttp3Connection.OkHttp3RequestCallback() {
                    @Override
                    public void onSuccess(String result) {
                        Log.d("mura", "onSuccess: EmailVerification " + result);
                        respondEmailVerification(result);
                    }

                    @Override
                    public void onError(String error) {
                        MyProgressDialog.dismissProgressDialog();
                        Toast.makeText(RegisterActivity.this.getApplicationContext(), error, Toast.LENGTH_SHORT).show();
                    }
                });
    }
    /**
     * errFlag 0 means the email is free and the chain moves on to the phone check. 1 means it is
     * taken, and any other value shows a generic alert. errFlag, errNum and errMsg must all be
     * present as numeric-string flags; a missing key or a non-numeric flag throws, which is
     * caught, closes the dialog and is only logged.
     */
    private void respondEmailVerification(String response) {
        if (response != null && !"".equals(response)) {
            try {
                JSONObject jsnResponse = new JSONObject(response);
                int errorFlag = Integer.parseInt(jsnResponse.getString("errFlag"));
                int errorNum = Integer.parseInt(jsnResponse.getString("errNum"));
                String errorMsg = jsnResponse.getString("errMsg");
                if (errorFlag == 0) {
                    phoneVerification();
                } else if (errorFlag == 1) {
                    MyProgressDialog.dismissProgressDialog();
                    Toast.makeText(RegisterActivity.this.getApplicationContext(), "Email id already exist", Toast.LENGTH_SHORT).show();
                } else {
                    MyProgressDialog.dismissProgressDialog();
                    myAlertDialogs.adNotificationAlert(this, getString(R.string.oops), getString(R.string.smthWentWrong), false);
                }
            } catch (Exception e) {
                MyProgressDialog.dismissProgressDialog();
                Utility.printLog("RegistrationAct signupResponseHandler exception : " + e);
            }
        } else {
            MyProgressDialog.dismissProgressDialog();
            Utility.printLog("RegistrationAct signupResponseHandler rcvdJsonResponse == null or empty");
        }
    }

    /**
     * Same request pattern as emailVerification, with the phone number as the path segment. On
     * error the dialog closes and the error is only logged, with no toast.
     */
    private void phoneVerification() {
        JSONObject jsonObject = new JSONObject();
        OkHttp3Connection.doOkHttp3Connection(ServiceUrls.PHONE_VERIFICATION + "/"+ contactNo, "",
                OkHttp3Connection.Request_type.URl, jsonObject, new OkHttp3Connection.OkHttp3RequestCallback() {
                    @Override
                    public void onSuccess(String result) {
                        Log.d("REgistration", "onSuccess: Phone Verification " + result);
                        respondPhoneVerification(result);
                    }

                    @Override
                    public void onError(String error) {
                        MyProgressDialog.dismissProgressDialog();
                        Utility.printLog("RegistrationAct loginRequest onError JSON DATA Error" + error);
                    }
                });
    }

    private void respondPhoneVerification(String response) {
        if (response != null && !"".equals(response)) {
            try {
                JSONObject jsnResponse = new JSONObject(response);
                int errorFlag = Integer.parseInt(jsnResponse.getString("errFlag"));
                int errorNum = Integer.parseInt(jsnResponse.getString("errNum"));
                String errorMsg = jsnResponse.getString("errMsg");
                if (errorFlag == 0) {
                    // A taken picture is uploaded first, and sign-up then runs from the upload
                    // callback; without a picture, sign-up runs now with an empty picture URL.
                    if (isPictureTaken) {
                        uploadToAmazon();
                    } else {
                        signupRequest("");
                    }
                } else if (errorFlag == 1) {
                    MyProgressDialog.dismissProgressDialog();
                    // errFlag 1 means the number is already registered; the chain stops here.
                    Toast.makeText(RegisterActivity.this.getApplicationContext(), "Phone Number already exist", Toast.LENGTH_SHORT).show();
                } else {
                    MyProgressDialog.dismissProgressDialog();
                    myAlertDialogs.adNotificationAlert(this, getString(R.string.oops), getString(R.string.smthWentWrong), false);
                }
            } catch (Exception e) {
                MyProgressDialog.dismissProgressDialog();
                Utility.printLog("RegistrationAct signupResponseHandler exception : " + e);
            }
        } else {
            MyProgressDialog.dismissProgressDialog();
            Utility.printLog("RegistrationAct signupResponseHandler rcvdJsonResponse == null or empty");
        }
    }

    /**
     * Relies on newFile and fileName from a completed crop, which is guaranteed because
     * isPictureTaken is only set in the CROP_IMAGE branch.
     */
    private void uploadToAmazon() {
        Log.i("RegistrationAct", "uploadToAmazon fileName: " + fileName + "   newFile: " + newFile.getPath());
        // The object key is profilePics/ plus the file name, for example
        // profilePics/Soltaren123.png.
        final String folderFileName = "profilePics/" + fileName;
        amazonS3.UploadFile("appanan", "profilePics/" + fileName, newFile, new MyAmazonS3.AmazonS3UploadCallBack() {
                    @Override
                    public void success(String url) {
                        Log.i("RegistrationAct", "uploadToAmazon success: " + url);
                        // The picture URL is built from ServiceUrls.S3_URL, the bucket and the
                        // same key, and the url passed to success is only logged. For the key
                        // above it ends in appanan/profilePics/Soltaren123.png.
                        signupRequest(ServiceUrls.S3_URL + "appanan/" + folderFileName);
                    }

                    @Override
                    public void error(String errorMsg) {
                        // A failed upload ends the chain and shows the upload error; no sign-up
                        // request is sent.
                        MyProgressDialog.dismissProgressDialog();
                        Log.i("RegistrationAct", "uploadToAmazon errormsg: " + errorMsg);
                        Toast.makeText(RegisterActivity.this, errorMsg, Toast.LENGTH_LONG).show();
                    }
                });
    }


    private void signupRequest(String profilePicUrl) {
        // Checks the device values again before building the body, since this also runs from the
        // upload callback.
        if (isValuesFetched()) {
            MyProgressDialog.showProgressDialog(this, "loading........");
            JSONObject jsonObject = new JSONObject();
            try {
                // Keys are added one by one. If getPackageInfo throws, the keys after AppVersion
                // are skipped, but the request is still sent with what was added.
                jsonObject.put("First_name",fName);
                jsonObject.put("Last_name",lName);
                jsonObject.put("Email",email);
                // The password sent is the trimmed text from validateValues.
                jsonObject.put("Password",password);
                jsonObject.put("Phone",contactNo);
                jsonObject.put("DeviceId", deviceId);
                jsonObject.put("DeviceToken", pushToken);
                jsonObject.put("Created_dt",currentDate);
                // Os is the numeric API level as a string, for example "28" on Android 9.
                jsonObject.put("Os", String.valueOf(Build.VERSION.SDK_INT));
                jsonObject.put("profilePic",profilePicUrl);
                jsonObject.put("AppVersion", this.getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
                jsonObject.put("DeviceMake", Utility.getDeviceName());
                jsonObject.put("DeviceModel", Utility.getDeviceModel());
                jsonObject.put("DeviceType","2");
                jsonObject.put("countryCode", countryCode);
                Log.d("Registe", "signupRequest: "+email);
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            // Posts the body to the registration URL; the dialog is closed in both callbacks
            // before the response is handled.
            OkHttp3Connection.doOkHttp3Connection(ServiceUrls.REGISTRATION_URL, "",
                    OkHttp3Connection.Request_type.POST, jsonObject, new OkHttp3Connection.OkHttp3RequestCallback() {
                        @Override
                        public void onSuccess(String result) {
                            Log.d("mura", "onSucess: loginRequest " + result);
                            MyProgressDialog.dismissProgressDialog();
                            signupResponseHandler(result);
                        }

                        @Override
                        public void onError(String error) {
                            MyProgressDialog.dismissProgressDialog();
                            Toast.makeText(RegisterActivity.this.getApplicationContext(), error, Toast.LENGTH_SHORT).show();
                            Utility.printLog("RegistrationAct loginRequest onError JSON DATA Error" + error);
                        }
                    });
        }
    }



    private void signupResponseHandler(String rcvdJsonResponse) {
        // The dialog is closed first, so every branch below, including parse failures, leaves no
        // dialog showing.
        MyProgressDialog.dismissProgressDialog();
        if (rcvdJsonResponse != null && !"".equals(rcvdJsonResponse)) {
            int errorFlag = 0;
            int errorNum = 0;
            String errorMsg = "";
            try {
                JSONObject jsnResponse = new JSONObject(rcvdJsonResponse);
                errorFlag = Integer.parseInt(jsnResponse.getString("errFlag"));
                errorNum = Integer.parseInt(jsnResponse.getString("errNum"));
                errorMsg = jsnResponse.getString("errMsg");
                // errFlag 0 shows the server's message in an alert that finishes this activity.
                if (errorFlag == 0) {
                    MyProgressDialog.dismissProgressDialog();
                    myAlertDialogs.adFinishCrntActivity(this, getString(R.string.yay), errorMsg);
                } else if (errorFlag == 1) {
                    // errFlag 1 passes errNum and errMsg to the shared API error handler.
                    Utility.apiErrorResponseHandler(this, errorNum, errorMsg, false);
                } else {
                    myAlertDialogs.adNotificationAlert(this, getString(R.string.oops), getString(R.string.smthWentWrong), false);
                }
            } catch (Exception e) {
                // A missing key or non-numeric flag is only logged, and the user sees no message.
                Utility.printLog("RegistrationAct signupResponseHandler exception : " + e);
            }
        } else {
            Utility.printLog("RegistrationAct signupResponseHandler rcvdJsonResponse == null or empty");
        }
    }

    //  onRequestPermissionsResult check the result if user has clicked or not permitted for runtime permissions
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Any single denied permission marks the whole request denied.
        boolean isDenied = false;
        if (requestCode == REQUEST_CODE_PERMISSION_MULTIPLE) {
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    // permission denied
                    isDenied = true;
                }
            }
            // A denial asks again with the same list; only an all-granted result opens the sheet.
            // An empty result array skips the loop and also opens it.
            if (isDenied) PermissionsChecker.checkPermission(this, myPermissionConstantsArrayList, REQUEST_CODE_PERMISSION_MULTIPLE);
            else actionSheetToChoosePic();
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    public void actionSheetToChoosePic() {
        // Gallery is index 0 and Camera is index 1 in both sheets; Remove is added as index 2 only
        // when a picture is already set.
        if (!isPictureTaken) {
            actionSheet = ActionSheet.createBuilder(this, getFragmentManager())
                    .setCancelButtonTitle(getResources().getString(R.string.cancel))
                    .setOtherButtonTitles(getResources().getString(R.string.gallery), getResources().getString(R.string.camera))
                    .setCancelableOnTouchOutside(true).
                            setListener(this).show();
        } else {
            actionSheet = ActionSheet.createBuilder(this, getFragmentManager())
                    .setCancelButtonTitle(getResources().getString(R.string.cancel))
                    .setOtherButtonTitles(getResources().getString(R.string.gallery), getResources().getString(R.string.camera), getResources().getString(R.string.remove))
                    .setCancelableOnTouchOutside(true)
                    .setListener(this).show();
        }
    }

    /**
     * No cleanup here; the actionSheet field is cleared only in onBackPressed.
     */
    @Override
    public void onDismiss(ActionSheet actionSheet, boolean isCancel) {
    }

    //  0 -> Gallery
    //  1 -> Camera
    //  2 -> Remove
    @Override
    public void onOtherButtonClick(ActionSheet actionSheet, int index) {
        // Remove is offered only when a picture is set, so this resets the placeholder and the
        // flag. signupRequest then sends an empty picture URL, and the earlier file is left in
        // place. Index 2 has no case in the switch below.
        if (isPictureTaken && index == 2) {
            ivProfileImage.setImageResource(R.drawable.signup_image_frame);
            isPictureTaken = false;
        }
        switch (index) {
            case 0:
                // from gallery
                Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
                photoPickerIntent.setType("image/*");
                startActivityForResult(photoPickerIntent, GALLERY_PIC);
                overridePendingTransition(R.anim.activity_open_translate, R.anim.activity_close_scale);
                break;
            case 1:
                // from camera
                takePicFromCamera();
                break;
        }
    }

    private void takePicFromCamera() {
        Utility.printLog("RegistrationAct Inside takePicFromCamera():");
        try {
            // createNewFile sets newFile and a file Uri; on API 24 and up that Uri is swapped for
            // a FileProvider content Uri. The authority string must match a provider declared for
            // the app.
            createNewFile();
            Utility.printLog("RegistrationAct FilePAth in takePicFromCamera() : " + newFile.getPath());

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                newProfileImageUri = FileProvider.getUriForFile(this, "com.soltaren.driver.provider", newFile);
            }

            // Intent to take picture from camera
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The camera writes the full image to this Uri, so the CAMERA_PIC result can go
            // straight to cropping from newFile.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, newProfileImageUri);
            intent.putExtra("return-data", true);
            // start the image capture Intent
            startActivityForResult(intent, CAMERA_PIC);
        } catch (ActivityNotFoundException e) {
            // Only a missing camera app is caught here, and it is only logged.
            Utility.printLog("RegistrationAct cannot take picture: " + e);
        }
    }

    private void createNewFile() {
        // Called before every capture or gallery copy, so each image gets its own file.
        takenNewImage = "Soltaren" + System.nanoTime() + ".png";
        //created folder to save the cropped images in 'Soltaren/Media/Images/CropedPics'
        cropImageDir = myImageHandler.getAlbumStorageDir(this, "Soltaren/Media/Images/CropedPics", true);
        // newFile and its Uri are updated only when the directory exists; otherwise the previous
        // values remain.
        if (cropImageDir.exists()) {
            newFile = new File(cropImageDir, takenNewImage);
            newProfileImageUri = Uri.fromFile(newFile);
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Utility.printLog("RegistrationAct ON ACTIVITY RESULT: rqstCode" + requestCode + " rsltCode " + resultCode + " Intent data " + data);
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored silently, because only RESULT_OK is handled.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case RESULT_OK:
                    Toast.makeText(this, getResources().getString(R.string.oops) + " " + getResources().getString(R.string.smthWentWrong), Toast.LENGTH_LONG).show();
                    break;
                // The camera already wrote into newFile, so cropping starts directly from that
                // path.
                case CAMERA_PIC:
                    startCropImage();
                    break;
                case GALLERY_PIC:
                    try {
                        // The picked image is reachable only through a content Uri, so it is
                        // copied into a fresh local file to give the cropper a file path. Any
                        // failure is logged and cropping is skipped.
                        createNewFile();
                        InputStream inputStream = getContentResolver().openInputStream(data.getData());
                        FileOutputStream fileOutputStream = new FileOutputStream(newFile);
                        // copy the contents from one stream to another
                        Utility.copyStream(inputStream, fileOutputStream);
                        fileOutputStream.close();
                        inputStream.close();
                        startCropImage();
                    } catch (Exception e) {
                        Utility.printLog("RegistrationAct in GALLERY_PIC Error while creating newfile:" + e);
                    }
                    break;
                case CROP_IMAGE:
                    // The file name is cleared first and set again only when the cropper returns a
                    // path, so a crop result without a path leaves no name behind.
                    fileName = "";
                    String path = data.getStringExtra("image-path");
                    if (path != null) {
                        // This is the only place isPictureTaken becomes true, which later turns on
                        // the Remove button and the S3 upload.
                        isPictureTaken = true;
                        fileName = newFile.getName();
                        try {
                            Bitmap bMap = BitmapFactory.decodeFile(path);
                            Bitmap.createScaledBitmap(bMap, 50, 50, true);
                            // The decoded crop is cut to a circle for display; a decode failure is
                            // only logged, but the flag and file name set above stay.
                            Bitmap circle_bMap = myImageHandler.getCircleCroppedBitmap(bMap);
                            ivProfileImage.setImageBitmap(circle_bMap);
                        } catch (Exception e) {
                            Utility.printLog("RegistrationAct in CROP_IMAGE exception while copying file = " + e.toString());
                        }
                    }
                    break;
                default:
                    Toast.makeText(this, getResources().getString(R.string.oops) + " " + getResources().getString(R.string.smthWentWrong), Toast.LENGTH_LONG).show();
                    break;
            }
        }
    }

    /**
     * Sends newFile's path to the cropper with scaling enabled and a 4 by 4 aspect ratio, which
     * gives a square crop; the result returns under CROP_IMAGE.
     */
    private void startCropImage() {
        Utility.printLog("RegistrationAct CROP IMAGE CALLED: " + newFile.getPath());
        Intent intent = new Intent(this, CropImage.class);
        intent.putExtra("image-path", newFile.getPath());
        intent.putExtra("scale", true);
        intent.putExtra("aspectX", 4);
        intent.putExtra("aspectY", 4);
        startActivityForResult(intent, CROP_IMAGE);
    }

    /**
     * The first failing check, in field order, shows its toast and leaves valid false. For
     * example, a filled name with an empty email stops at the email message. The trimmed values
     * are stored in the fields even when validation fails.
     */
    private boolean validateValues() {
        boolean valid = false;
        Pattern emailPattern = Patterns.EMAIL_ADDRESS;

        Utility.hideSoftKeyboard(this);
        fName = etFirstNameRegisterAct.getText().toString().trim();
        lName = etLastNameRegisterAct.getText().toString().trim();
        email = etEmailRegisterAct.getText().toString().trim();
        contactNo = etContactNoRegisterAct.getText().toString().trim();
        password = etPasswordRegisterAct.getText().toString().trim();
        if (fName.length() <= 0) {
            Toast.makeText(this, R.string.validate_fName, Toast.LENGTH_SHORT).show();
        } else if (email.length() <=0) {
            Toast.makeText(this, R.string.validate_email, Toast.LENGTH_SHORT).show();
        } else if (!emailPattern.matcher(email).matches()) {
            Toast.makeText(this, R.string.validate_invalidemail, Toast.LENGTH_SHORT).show();
        } else if (contactNo.length() <= 0) {
            Toast.makeText(this, R.string.validate_contactNo, Toast.LENGTH_SHORT).show();
        } else if (password.length() <= 0) {
            Toast.makeText(this, R.string.validate_password, Toast.LENGTH_SHORT).show();
        } else if (etConfrmPswdRegisterAct.getText().toString().trim().length() <=0) {
            Toast.makeText(this, R.string.validate_Cpassword, Toast.LENGTH_SHORT).show();
        } else if (!password.equals(etConfrmPswdRegisterAct.getText().toString().trim())) {
            Toast.makeText(this, R.string.validate_match_pswd, Toast.LENGTH_SHORT).show();
        } else if (!cbTermsConds.isChecked()) {
            Toast.makeText(this, R.string.validate_terms_conds, Toast.LENGTH_SHORT).show();
        } else {
            valid = true;
        }
        return valid;
    }


    private boolean isValuesFetched() {
        // Device id, push token and date must each be non-null and non-empty. A null device id is
        // turned into an empty string. Only a missing date shows a toast; the other two failures
        // are only logged, so Done then does nothing visible.
        boolean valid = true;
        if (deviceId == null || "".equals(deviceId)) {
            deviceId = "";
            Utility.printLog("RegistrationAct isValuesFetched not found DeviceId: " + deviceId);
            valid = false;
        } else if (pushToken == null || "".equals(pushToken)) {
            Utility.printLog("RegistrationAct isValuesFetched not found DeviceId: " + deviceId);
            valid = false;
        } else if (currentDate == null || "".equals(currentDate)) {
            Toast.makeText(this, R.string.NoRegIdMsg, Toast.LENGTH_LONG).show();
            Utility.printLog("RegistrationAct isValuesFetched not found currentDate: " + currentDate);
            valid = false;
        }
        return valid;
    }

    @Override
    public void onBackPressed() {
        // The field is cleared only here, so once a sheet has been shown, the next back press
        // takes this branch instead of leaving the screen.
        if (actionSheet != null) {
            actionSheet.dismiss();
            actionSheet = null;
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onStop() {
        // Only calls the superclass; the activity holds nothing that needs releasing when it
        // stops.
        super.onStop();
    }

    // This is the custom text watcher to manage validation for each EditText while typing on it and this way we can validate in realtime if field is compulsury or not
    private class MyTextWatcher implements TextWatcher {
        /**
         * The field this watcher was attached to; its id picks the validator in afterTextChanged.
         */
        private View view;

        private MyTextWatcher(View view) {
            this.view = view;
        }

        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        /**
         * Runs the field's validator after every edit, so errors update while typing, not only on
         * focus loss. For example, a password error stays until the fifth character is typed.
         */
        public void afterTextChanged(Editable editable) {
            switch (view.getId()) {
                case R.id.etFirstName_signup:
                    validateName();
                    break;
                case R.id.etEmail_signup:
                    validateEmail();
                    break;
                case R.id.etContactNo_signup:
                    validatePhoneNo();
                    break;
                case R.id.etPassword_signup:
                    validatePassword();
                    break;
                case R.id.etConfrmPswd_signup:
                    validateConfirmPassword();
                    break;
            }
        }
    }
}
