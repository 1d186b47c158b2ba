/*
 * One add-on of an order, with title, price and id all kept as strings; Serializable so it can be
 * put in Intent extras or a Bundle.
 */
package com.soltaren.driver.pojo;

import java.io.Serializable;

public class AddOn implements Serializable {

    private String Title;
    private String Price;
    private String id;

    public String getTitle() {
        return Title;
    }

    public String getPrice() {
        return Price;
    }

    public String getId() {
        return id;
    }
}
