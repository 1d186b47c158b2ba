/*
 * Stores the driver's session, booking progress, timers and messaging settings as key/value pairs
 * in a private SharedPreferences file. Each setter writes one key and applies it at once; each
 * getter reads that key with a default used when it was never written or was cleared. A key's name
 * is written out in both its getter and setter, so the two must be changed together.
 */
package com.soltaren.driver.utility;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.soltaren.driver.pojo.NewBookingData;

/**
 * Keeps the driver's session in one SharedPreferences file, so the values survive a process
 * restart. Every instance reads and writes the same file.
 */
public class SessionManager {

    /**
     * Changing this name points every instance at a new, empty file, so existing installs would
     * start again from the defaults.
     */
    private static final String PREF_NAME = "SoltarenDriverSession";
    private SharedPreferences pref;
    /**
     * One editor is kept per instance; each setter calls apply, which updates the in-memory values
     * at once and writes to disk in the background.
     */
    private SharedPreferences.Editor editor;

    public SessionManager(Context context) {
        pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        editor = pref.edit();
    }

    /**
     * Wipes every stored value, so each getter gives its default again.
     */
    public void clearSharedPrefs() {
        // Utility.logOut calls this when the driver is logged out, and afterwards isDriverLoggedIn
        // reads false again.
        editor.clear().apply();
    }

    /**
     * The position is stored as the String the callers pass and read back as a double; 0 means
     * not known yet.
     */
    public double getDriverCurrentLat() {
        // The stored string must be a decimal number such as "12.5"; an empty string would make
        // parseDouble throw NumberFormatException.
        return Double.parseDouble(pref.getString("driverCurrentLat", "0"));
    }

    public void setDriverCurrentLat(String driverCurrentLat) {
        // Passing null removes the key, so the getter falls back to "0" and returns 0.
        editor.putString("driverCurrentLat", driverCurrentLat).apply();
    }

    public double getDriverCurrentLng() {
        return Double.parseDouble(pref.getString("driverCurrentLng", "0"));
    }

    public void setDriverCurrentLng(String driverCurrentLng) {
        editor.putString("driverCurrentLng", driverCurrentLng).apply();
    }

    /**
     * The last new-booking message, kept as Gson JSON; null when none was stored.
     */
    public NewBookingData getNewBookingData() {
        return new Gson().fromJson(pref.getString("newBookingData", null), NewBookingData.class);
    }

    /**
     * Storing null saves the text "null", which Gson reads back as null, so the getter behaves as
     * if nothing had been stored.
     */
    public void setNewBookingData(NewBookingData newBookingData) {
        editor.putString("newBookingData", new Gson().toJson(newBookingData)).apply();
    }

    public String getChatChannel() {
        return pref.getString("chatChannel", "");
    }

    public void setChatChannel(String chatChannel) {
        editor.putString("chatChannel", chatChannel).apply();
    }

    public String getDeviceId() {
        return pref.getString("deviceId", "");
    }

    public void setDeviceId(String deviceId) {
        editor.putString("deviceId", deviceId).apply();
    }

    public String getDriverChannel() {
        return pref.getString("driverChannel", "");
    }

    public String getDriverEmailId() {
        return pref.getString("driverEmailId", "");
    }

    public void setDriverEmailId(String driverEmailId) {
        editor.putString("driverEmailId", driverEmailId).apply();
    }

    public String getDriverFirstName() {
        return pref.getString("driverFirstName", "");
    }

    public void setDriverFirstName(String driverFirstName) {
        editor.putString("driverFirstName", driverFirstName).apply();
    }

    public String getDriverLastName() {
        return pref.getString("driverLastName", "");
    }

    public String getDriverId() {
        return pref.getString("driverId", "");
    }

    public void setDriverId(String driverId) {
        editor.putString("driverId", driverId).apply();
    }

    public String getDriverPhoneNo() {
        return pref.getString("driverPhoneNo", "");
    }

    public void setDriverPhoneNo(String driverPhoneNo) {
        editor.putString("driverPhoneNo", driverPhoneNo).apply();
    }

    public String getDriverProfilePicPath() {
        return pref.getString("driverProfilePicPath", "");
    }

    public void setDriverProfilePicPath(String driverProfilePicPath) {
        editor.putString("driverProfilePicPath", driverProfilePicPath).apply();
    }

    public String getDriverProfilePicUrl() {
        return pref.getString("driverProfilePicUrl", "");
    }

    public void setDriverProfilePicUrl(String driverProfilePicUrl) {
        editor.putString("driverProfilePicUrl", driverProfilePicUrl).apply();
    }

    public String getDriverStatusOnBooking() {
        return pref.getString("driverStatusOnBooking", "");
    }

    public void setDriverStatusOnBooking(String driverStatusOnBooking) {
        editor.putString("driverStatusOnBooking", driverStatusOnBooking).apply();
    }

    /**
     * -1 means the timer has not started; Utility.clearLastBookingDtls puts it back to -1 when a
     * booking ends.
     */
    public int getElapsedTimeJobAcptd() {
        return pref.getInt("elapsedTimeJobAcptd", -1);
    }

    public void setElapsedTimeJobAcptd(int elapsedTimeJobAcptd) {
        editor.putInt("elapsedTimeJobAcptd", elapsedTimeJobAcptd).apply();
    }

    public int getElapsedTimeShopToDeliver() {
        return pref.getInt("elapsedTimeShopToDeliver", -1);
    }

    public void setElapsedTimeShopToDeliver(int elapsedTimeShopToDeliver) {
        editor.putInt("elapsedTimeShopToDeliver", elapsedTimeShopToDeliver).apply();
    }

    public boolean getIsArvdAtShop() {
        return pref.getBoolean("isArvdAtShop", false);
    }

    public void setIsArvdAtShop(boolean isArvdAtShop) {
        editor.putBoolean("isArvdAtShop", isArvdAtShop).apply();
    }

    public boolean getIsDriverLoggedIn() {
        return pref.getBoolean("isDriverLoggedIn", false);
    }

    public void setIsDriverLoggedIn(boolean isDriverLoggedIn) {
        editor.putBoolean("isDriverLoggedIn", isDriverLoggedIn).apply();
    }

    public boolean getIsDriverOnJob() {
        return pref.getBoolean("isDriverOnJob", false);
    }

    public void setIsDriverOnJob(boolean isDriverOnJob) {
        editor.putBoolean("isDriverOnJob", isDriverOnJob).apply();
    }

    /**
     * Unlike most flags here this one defaults to true, so it reads as a first time until
     * something sets it to false.
     */
    public boolean getIsFirstTimeTokenGenerated() {
        return pref.getBoolean("isFirstTimeTokenGenerated", true);
    }

    public void setIsFirstTimeTokenGenerated(boolean isFirstTimeTokenGenerated) {
        editor.putBoolean("isFirstTimeTokenGenerated", isFirstTimeTokenGenerated).apply();
    }

    public boolean getIsHomeFragIsOpend() {
        return pref.getBoolean("isHomeFragIsOpend", false);
    }

    public void setIsHomeFragIsOpend(boolean isHomeFragIsOpend) {
        editor.putBoolean("isHomeFragIsOpend", isHomeFragIsOpend).apply();
    }

    public boolean getIsJobAccepted() {
        return pref.getBoolean("isJobAccepted", false);
    }

    public void setIsJobAccepted(boolean isJobAccepted) {
        editor.putBoolean("isJobAccepted", isJobAccepted).apply();
    }

    public void setIsJobAcceptFromNotification(boolean isJobAcceptFromNotification) {
        editor.putBoolean("isJobAcceptFromNotification", isJobAcceptFromNotification).apply();
    }

    public void setIsJobRejectFromNotification(boolean isJobRejectFromNotification) {
        editor.putBoolean("isJobRejectFromNotification", isJobRejectFromNotification).apply();
    }

    public boolean getIsNewBooking() {
        return pref.getBoolean("isNewBooking", false);
    }

    public void setIsNewBooking(boolean isNewBooking) {
        editor.putBoolean("isNewBooking", isNewBooking).apply();
    }

    public boolean getIsNewFCMTokenGenerated() {
        return pref.getBoolean("isNewFCMTokenGenerated", false);
    }

    public void setIsNewFCMTokenGenerated(boolean isNewFCMTokenGenerated) {
        editor.putBoolean("isNewFCMTokenGenerated", isNewFCMTokenGenerated).apply();
    }

    public void setIsOffClicked(boolean isOffClicked) {
        editor.putBoolean("isOffClicked", isOffClicked).apply();
    }

    public void setIsOrderStarted(boolean isOrderStarted) {
        editor.putBoolean("isOrderStarted", isOrderStarted).apply();
    }

    public boolean getIsOrdrPickd() {
        return pref.getBoolean("isOrdrPickd", false);
    }

    public void setIsOrdrPickd(boolean isOrdrPickd) {
        editor.putBoolean("isOrdrPickd", isOrdrPickd).apply();
    }

    public boolean getIsPubnubSubscribed() {
        return pref.getBoolean("isPubnubSubscribed", false);
    }

    public void setIsPubnubSubscribed(boolean isPubnubSubscribed) {
        editor.putBoolean("isPubnubSubscribed", isPubnubSubscribed).apply();
    }

    public boolean getIsSignatureTaken() {
        return pref.getBoolean("isSignatureTaken", false);
    }

    public void setIsSignatureTaken(boolean isSignatureTaken) {
        editor.putBoolean("isSignatureTaken", isSignatureTaken).apply();
    }

    public String getJobAcceptedTime() {
        return pref.getString("jobAcceptedTime", "");
    }

    public void setJobAcceptedTime(String jobAcceptedTime) {
        editor.putString("jobAcceptedTime", jobAcceptedTime).apply();
    }

    public String getLastBookingIDChannel() {
        return pref.getString("lastBookingIDChannel", "");
    }

    public void setLastBookingIDChannel(String lastBookingIDChannel) {
        editor.putString("lastBookingIDChannel", lastBookingIDChannel).apply();
    }

    public String getLastBookingId() {
        return pref.getString("lastBookingId", "");
    }

    public void setLastBookingId(String lastBookingId) {
        editor.putString("lastBookingId", lastBookingId).apply();
    }

    public String getListenerChannel() {
        return pref.getString("listenerChannel", "");
    }

    /**
     * Kept as text, so callers must parse it; "5" is returned until a value is set.
     */
    public String getLocationUpdateTime() {
        return pref.getString("locationUpdateTime", "5");
    }

    public void setLocationUpdateTime(String locationUpdateTime) {
        editor.putString("locationUpdateTime", locationUpdateTime).apply();
    }

    public String getOrderIdChannel() {
        return pref.getString("orderIdChannel", "");
    }

    public void setOrderIdChannel(String orderIdChannel) {
        editor.putString("orderIdChannel", orderIdChannel).apply();
    }

    /**
     * Unlike the other channel getters, this one returns null rather than "" when the key is
     * absent, so callers must check for null.
     */
    public String getPasChannel() {
        return pref.getString("pasChannel", null);
    }

    public String getPresenceChannel() {
        return pref.getString("presenceChannel", "");
    }

    public void setPresenceChannel(String presenceChannel) {
        editor.putString("presenceChannel", presenceChannel).apply();
    }

    public String getPubnubPublishKey() {
        return pref.getString("pubnubPublishKey", "");
    }

    public void setPubnubPublishKey(String pubnubPublishKey) {
        editor.putString("pubnubPublishKey", pubnubPublishKey).apply();
    }

    public String getPubnubSubscribeKey() {
        return pref.getString("pubnubSubscribeKey", "");
    }

    public void setPubnubSubscribeKey(String pubnubSubscribeKey) {
        editor.putString("pubnubSubscribeKey", pubnubSubscribeKey).apply();
    }

    /**
     * Returns 0 when no time has been stored yet, or after the prefs are cleared.
     */
    public long getRcvdSysMiliSec() {
        return pref.getLong("rcvdSysMiliSec", 0);
    }

    public void setRcvdSysMiliSec(long rcvdSysMiliSec) {
        editor.putLong("rcvdSysMiliSec", rcvdSysMiliSec).apply();
    }

    public String getRegId() {
        return pref.getString("regId", "");
    }

    public void setRegId(String regId) {
        editor.putString("regId", regId).apply();
    }

    public String getSelectedLanguage() {
        // Falls back to "en" until a language has been chosen, and again after the prefs are
        // cleared.
        return pref.getString("selectedLanguage", "en");
    }

    public void setSelectedLanguage(String selectedLanguage) {
        editor.putString("selectedLanguage", selectedLanguage).apply();
    }

    public String getServerChannel() {
        return pref.getString("serverChannel", "");
    }

    public void setServerChannel(String serverChannel) {
        editor.putString("serverChannel", serverChannel).apply();
    }

    /**
     * OkHttp3Connection leaves out the authorization header when this token is empty, which is the
     * case before login and after clearSharedPrefs.
     */
    public String getSessionToken() {
        return pref.getString("sessionToken", "");
    }

    public void setSessionToken(String sessionToken) {
        editor.putString("sessionToken", sessionToken).apply();
    }

    /**
     * "-1" is kept as text here and is the same value Utility.clearLastBookingDtls writes, marking
     * that no pause time was saved.
     */
    public String getTimeAtActPausedArvdAtShop() {
        return pref.getString("timeAtActPausedArvdAtShop", "-1");
    }

    public void setTimeAtActPausedArvdAtShop(String timeAtActPausedArvdAtShop) {
        editor.putString("timeAtActPausedArvdAtShop", timeAtActPausedArvdAtShop).apply();
    }

    public String getTimeAtActPausedJobAcptd() {
        return pref.getString("timeAtActPausedJobAcptd", "-1");
    }

    public void setTimeAtActPausedJobAcptd(String timeAtActPausedJobAcptd) {
        editor.putString("timeAtActPausedJobAcptd", timeAtActPausedJobAcptd).apply();
    }

    public String getTimeAtActPausedOrdrPickd() {
        return pref.getString("timeAtActPausedOrdrPickd", "-1");
    }

    public void setTimeAtActPausedOrdrPickd(String timeAtActPausedOrdrPickd) {
        editor.putString("timeAtActPausedOrdrPickd", timeAtActPausedOrdrPickd).apply();
    }

    /**
     * Returns "" when no vehicle type is stored.
     */
    public String getVehTypeId() {
        return pref.getString("vehTypeId", "");
    }
}
