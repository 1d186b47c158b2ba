/*
 * Holds one chat record: an id, an order id and a list of Chat entries, through plain getters and
 * setters.
 */
package com.soltaren.driver.pojo;

import java.util.ArrayList;

public class ChatData {

    private String _id;


    private String orderid;


    /**
     * The field shares its name with its type, so the accessors write the type with its full
     * package.
     */
    private ArrayList<Chat> Chat;

    public String getId() {
        return _id;
    }

    public void setId(String _id) {
        this._id = _id;
    }

    public ArrayList<com.soltaren.driver.pojo.Chat> getChat() {
        return Chat;
    }

    public void setChat(ArrayList<com.soltaren.driver.pojo.Chat> chat) {
        this.Chat = chat;
    }

    public String getOrderid() {
        return orderid;
    }

    public void setOrderid(String orderid) {
        this.orderid = orderid;
    }
}
