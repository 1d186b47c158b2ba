/*
 * Holds one ordered menu item: item, portion, cart and store ids, a name, a portion title,
 * quantity and price as text, an image URL and a list of AddOn entries. The fields are public and
 * also have plain getters and setters, so code can read or write them either way.
 */
package com.soltaren.driver.pojo;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Serializable so a Menu can travel inside a serialized Orderdata. Serializing a non-empty AddOns
 * list also requires AddOn to be serializable.
 */
public class Menu implements Serializable {

    public String ItemId;
    /**
     * The only field with a default: it starts as "", while the others start as null.
     */
    public String PortionTitle= "";
    public String PrtionId;
    public String ItemName;
    public String cartId;
    /**
     * Quantity and price are stored as strings, so callers must parse them before doing
     * arithmetic.
     */
    public String PortionQuantity;
    public String PortionPrice;
    public String storeId;
    public String ItemImageURL;

    /**
     * The getter and setter pass this list reference through directly, so changes made through
     * either one show up in the item.
     */
    public ArrayList<AddOn> AddOns;

    public String getItemId() {
        return ItemId;
    }

    public void setItemId(String itemId) {
        this.ItemId = itemId;
    }

    public String getPortionTitle() {
        return PortionTitle;
    }

    public void setPortionTitle(String portionTitle) {
        this.PortionTitle = portionTitle;
    }

    public String getItemName() {
        return ItemName;
    }

    public void setItemName(String itemName) {
        this.ItemName = itemName;
    }

    public String getCartId() {
        return cartId;
    }

    public void setCartId(String cartId) {
        this.cartId = cartId;
    }

    public String getPortionQuantity() {
        return PortionQuantity;
    }

    public void setPortionQuantity(String portionQuantity) {
        this.PortionQuantity = portionQuantity;
    }

    public String getPortionPrice() {
        return PortionPrice;
    }

    public void setPortionPrice(String portionPrice) {
        this.PortionPrice = portionPrice;
    }

    public String getStoreId() {
        return storeId;
    }

    public void setStoreId(String storeId) {
        this.storeId = storeId;
    }

    public String getItemImageURL() {
        return ItemImageURL;
    }

    public void setItemImageURL(String itemImageURL) {
        ItemImageURL = itemImageURL;
    }

    public String getPrtionId() {
        return PrtionId;
    }

    public void setPrtionId(String prtionId) {
        PrtionId = prtionId;
    }

    public ArrayList<AddOn> getAddOns() {
        return AddOns;
    }

    public void setAddOns(ArrayList<AddOn> addOns) {
        this.AddOns = addOns;
    }
}
