package com.soltaren.driver.pojo;

/**
 * Driver status response: the order the driver is on, if any.
 */
public class AppointmentDetails {

    private int errFlag;
    private int errNum;
    private String errMsg;
    private int status;
    private Orderdata orderdata;

    public int getErrFlag() {
        return errFlag;
    }

    public int getErrNum() {
        return errNum;
    }

    public String getErrMsg() {
        return errMsg;
    }

    /**
     * Gson leaves an absent int at 0 and an absent orderdata at null.
     */
    public int getStatus() {
        return status;
    }

    public Orderdata getOrderdata() {
        return orderdata;
    }
}
