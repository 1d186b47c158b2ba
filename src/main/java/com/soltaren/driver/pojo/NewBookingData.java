package com.soltaren.driver.pojo;

import java.io.Serializable;

/**
 * Message that arrives by PubNub or push: a new booking, a cancel, an approval, a chat...
 * "a" is the action code the handlers switch on.
 */
public class NewBookingData implements Serializable {

    /**
     * Gson fills fields by their names, so renaming any field here stops it from being read. A
     * message without this key reads as 0.
     */
    private int a;
    private String bid;
    private String orderid;
    private String storeName;
    private String storeAddress;
    private String address;
    /**
     * Kept as the string that was sent; convert it before doing arithmetic.
     */
    private String totalAmount;
    private String userId;

    public int getA() {
        return a;
    }

    public String getBid() {
        return bid;
    }

    public String getOrderid() {
        return orderid;
    }

    public String getStoreName() {
        return storeName;
    }

    public String getStoreAddress() {
        return storeAddress;
    }

    public String getAddress() {
        return address;
    }

    public String getTotalAmount() {
        return totalAmount;
    }

    public String getUserId() {
        return userId;
    }
}
