/*
 * Holds a login reply as plain strings, with no checks or conversion. It covers the error number,
 * flag and message, driver identity and contact details, session and refresh tokens, realtime
 * publish and subscribe keys, channel names and a timer. Each field has one getter and one setter,
 * and the getter returns the last value set or its default.
 */
package com.soltaren.driver.pojo;

public class LoginResponse {

    /**
     * Defaults to an empty string, so the getter gives "" rather than null when the value is never
     * set; chatChannel works the same way.
     */
    private String refreshtoken = "";
    /**
     * errNum and errFlag are kept as text here, so callers that compare them as numbers must parse
     * them first.
     */
    private String errNum;
    private String errFlag;
    private String errMsg;
    private String driverId;
    private String serverChannel;
    private String sessiontoken;
    /**
     * Fields without an initializer stay null until set. Setters for capitalized fields assign
     * without "this" because the parameter name differs in case.
     */
    private String PubnubPublishKey;
    private String PubnubSubscribeKey;
    private String driverName;
    private String profilePic;
    private String PresenceChn;
    private String phone;
    private String chatChannel ="";
    /**
     * Defaults to "5" when never set, and is stored as text that callers must parse before using
     * it as a number.
     */
    private String timer ="5";

    public String getRefreshtoken() {
        return refreshtoken;
    }

    public void setRefreshtoken(String refreshtoken) {
        this.refreshtoken = refreshtoken;
    }

    public String getErrNum() {
        return errNum;
    }

    public void setErrNum(String errNum) {
        this.errNum = errNum;
    }

    public String getErrFlag() {
        return errFlag;
    }

    public void setErrFlag(String errFlag) {
        this.errFlag = errFlag;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }

    public String getDriverId() {
        return driverId;
    }

    public void setDriverId(String driverId) {
        this.driverId = driverId;
    }

    public String getServerChannel() {
        return serverChannel;
    }

    public void setServerChannel(String serverChannel) {
        this.serverChannel = serverChannel;
    }

    public String getSessiontoken() {
        return sessiontoken;
    }

    public void setSessiontoken(String sessiontoken) {
        this.sessiontoken = sessiontoken;
    }

    public String getPubnubPublishKey() {
        return PubnubPublishKey;
    }

    public void setPubnubPublishKey(String pubnubPublishKey) {
        PubnubPublishKey = pubnubPublishKey;
    }

    public String getPubnubSubscribeKey() {
        return PubnubSubscribeKey;
    }

    public void setPubnubSubscribeKey(String pubnubSubscribeKey) {
        PubnubSubscribeKey = pubnubSubscribeKey;
    }

    public String getDriverName() {
        return driverName;
    }

    public void setDriverName(String driverName) {
        this.driverName = driverName;
    }

    public String getProfilePic() {
        return profilePic;
    }

    public void setProfilePic(String profilePic) {
        this.profilePic = profilePic;
    }

    public String getPresenceChn() {
        return PresenceChn;
    }

    public void setPresenceChn(String presenceChn) {
        PresenceChn = presenceChn;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getChatChannel() {
        return chatChannel;
    }

    public void setChatChannel(String chatChannel) {
        this.chatChannel = chatChannel;
    }

    public String getTimer() {
        return timer;
    }

    public void setTimer(String timer) {
        this.timer = timer;
    }
}
