/*
 * Holds the app's fixed links and server endpoint addresses as constants. Each base address is
 * read once from a JVM system property when the class loads, with a built-in default. Endpoints
 * are then built by appending a path to `HOST_URL` or `CONFIG_URL`. Changing a property after
 * class loading has no effect.
 */
package com.soltaren.driver.utility;

public class ServiceUrls {
	public static final String APP_FB_URL = "https://www.facebook.com/exampledriverapp/";
	public static final String APP_TWITTER_URL = "https://twitter.com";
	public static final String APP_WEB_URL = "http://www.driverapp.example/";
	public static final String APP_WEB_URL_SHOWING = "www.driverapp.example";
	/**
	 * Endpoints are formed by simple string concatenation, so an override must end with "/": a
	 * base of "X/" gives "X/LatLng", while "X" would give "XLatLng".
	 */
	public static final String HOST_URL = System.getProperty("driver.host.url", "http://203.0.113.10:8088/driver/");
	public static final String CONFIG_URL = System.getProperty("driver.config.url", "http://203.0.113.10/driverapp/app_configs/");
	public static final String PUBNUB_ORIGIN = System.getProperty("driver.pubnub.origin", "https://ps.pndsn.com");
	public static final String S3_URL = System.getProperty("driver.s3.url", "https://s3.amazonaws.com/");
	public static final String MAPS_API_URL = System.getProperty("driver.maps.url", "https://maps.googleapis.com/maps/api/");

	public static final String MAKE_ONLINE_OFFLINE = HOST_URL + "onlinoffline";
	public static final String CHECK_TIME = HOST_URL + "bookingAck";
	public static final String UPDATE_ORDER_STATUS = HOST_URL + "orderstatus";
	public static final String GET_DRIVER_STATUS = HOST_URL + "status";
	/**
	 * This is the endpoint the location service posts to on each timer tick.
	 */
	public static final String CONTINUOUS_LATLNG = HOST_URL + "LatLng";
	public static final String ABORT_APT_URL = HOST_URL + "abortJourney";
	public static final String LOG_OUT_URL = HOST_URL + "logout";
	public static final String GET_BOOKING_HISTORY = HOST_URL + "history";
	public static final String EDIT_ORDER = HOST_URL + "order";
	public static final String CHAT_HISTORY = HOST_URL + "chatHistory";
	/**
	 * These pages are built from the config base rather than the host base, so overriding
	 * `driver.host.url` does not move them.
	 */
	public static final String TERMS_CONDITIONS_URL = CONFIG_URL + "Terms.html";
	public static final String PRIVACY_POLICY_URL = CONFIG_URL + "PrivacyPolicy.html";
	public static final String GET_MASTER_PROFILE = HOST_URL + "profile";
	public static final String FORGOT_PASSWORD_URL = HOST_URL + "forgotpassword";
	public static final String PHONE_VERIFICATION = HOST_URL + "phonenumber";
	public static final String EMAIL_VERIFICATION = HOST_URL + "email";
	public static final String REGISTRATION_URL = HOST_URL + "signup";
	public static final String LOGIN_URL = HOST_URL + "login";
	public static final String REFRESH_TOKEN = HOST_URL + "refreshtoken";

}
