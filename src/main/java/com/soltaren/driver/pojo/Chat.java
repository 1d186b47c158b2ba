package com.soltaren.driver.pojo;

import java.io.Serializable;

/**
 * One chat message; uType "2" is the driver's own.
 */
public class Chat implements Serializable {

    /**
     * bid, msgType and email have no getters; they travel only through serialization.
     */
    private String bid;
    private String msg;
    private int msgType;
    private String email;
    private String uType;

    public String getMsg() {
        return msg;
    }

    public String getuType() {
        return uType;
    }
}
