/*
 * Declares private fields for login details, including realtime keys and channels, name, contact,
 * token, expiry texts and an int status; the class declares nothing else.
 */
package com.soltaren.driver.pojo;

public class LoginResponseDetails {
    private String PubnubSubscribeKey;
    private String PubnubPublishKey;
    private String flag;
    private String PresenceChn;
    private String fname;
    private String lname;
    private String mobile;
    private String profilePic;
    private String email;
    private String token;
    private String listner;
    private String chn;
    private String joined;
    private String apiKey;
    private String expiryGMT;
    private String vehTypeId;
    private String expiryLocal;
    private String susbChn;
    private int status;
}
