package com.soltaren.driver.utility;

/**
 * App-wide flags shared between the screens, PubNub and the push service.
 */
public class VariableConstants {

    /**
     * errNum the server answers with when the session token is invalid or has expired.
     */
    public static final int ERR_NUM_SESSION_EXPIRED = 101;

    /**
     * Only these boolean flags, being public and non-final, are reset to false by the test base
     * after each test. Any new flag of that kind is reset too.
     */
    public static boolean IS_APP_LIVE = false;
    public static boolean IS_JOB_CANCELLED_APPROVED_BY_PUB_PUSH = false;
    public static boolean IS_MESSAGE_RECEIVED_FROM_PUBNUB = false;
    public static boolean IS_MESSAGE_RECEIVED_FROM_FCM = false;
    public static boolean IS_BOOKING_STATE = false;
    public static boolean IS_LOCATION_FIND = false;

    /**
     * The driver's current bearing, in degrees.
     */
    public static float driverCurrentBearing;
}
