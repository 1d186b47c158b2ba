/*
 * Holds one order as the driver sees it. It covers customer and store names, addresses and
 * coordinates, distances, order, due, start and delivery times as text, and payment type and
 * dispatch as ints. It also holds the money amounts as strings, a list of Menu items, a status, a
 * signature, edit flags, item details and comments. The class is Serializable and so is Menu, so
 * an order with its items can be serialized as a whole. Each accessor reads or writes one field
 * with no validation or conversion. Fields declared between accessors are still ordinary instance
 * fields.
 */
package com.soltaren.driver.pojo;

import java.io.Serializable;
import java.util.ArrayList;

public class Orderdata implements Serializable {
    /**
     * Distances are doubles and read 0.0 when never set; no unit is defined here.
     */
    private double storetocusdistance;
    private double storetodriverdistance;
    private String orderseqId;
    private String userId;
    private String order_datetime;
    private String due_datetime;
    private String address1;
    private String address2;
    /**
     * An int that reads 0 when never set; this class assigns no meaning to its values.
     */
    private int paymentType;
    private ArrayList<Menu> menu;
    /**
     * The subtotal defaults to "0", while tax, tip, total, service and delivery charges default to
     * null. All amounts are text that callers must parse.
     */
    private String subtotal_amount = "0";
    private String tax_amount;
    private String tip_amount;
    private String total_amount;
    private String servicecharge;
    private String deliverycharge;
    /**
     * Kept as text, like the status strings sent by UpdateOrderStatus.
     */
    private String status;
    private String customerSign;
    /**
     * These flags and the store address default to "", so their getters return "" rather than null
     * when unset.
     */
    private String storeaddress ="";
    private String editapprove ="";
    private String editfromdriver ="";
    private String freeDeliveryflag ="";

    /**
     * Reads orderType, which is declared further down; Java lets a method use a field declared
     * later in the class body.
     */
    public String getOrderType() {
        return orderType;
    }

    public void setOrderType(String orderType) {
        this.orderType = orderType;
    }

    /**
     * orderType, item name, description, image and comments all default to "".
     */
    private String orderType ="";
    private String ItemName ="";
    private String ItemDescription ="";
    private String ItemImage ="";
    private String comments ="";

    public String getStoreName() {
        return storeName;
    }

    public void setStoreName(String storeName) {
        this.storeName = storeName;
    }

    /**
     * Unlike storeaddress, storeName has no default and reads null until set.
     */
    private String storeName;

    public String getStoreaddress() {
        return storeaddress;
    }

    public void setStoreaddress(String storeaddress) {
        this.storeaddress = storeaddress;
    }

    public String getCustomerName() {
        return CustomerName;
    }

    public void setCustomerName(String customerName) {
        CustomerName = customerName;
    }

    public String getPhone() {
        return Phone;
    }

    public void setPhone(String phone) {
        Phone = phone;
    }

    /**
     * CustomerName and Phone have capitalized names, so their setters assign them without "this".
     */
    private String CustomerName;
    private String Phone;
    private String orderId;
    /**
     * Coordinates are doubles that read 0.0 when unset, the same value as a real zero coordinate.
     */
    private double customerlat;
    private double customerlng;
    private double storelat;
    private double storelng;
    /**
     * An int that reads 0 when never set.
     */
    private int dispatch;
    /**
     * Start and delivery dates are free text; this class enforces no format.
     */
    private String startedDate;
    private String deliveredDate;

    public double getStoretocusdistance() {
        return storetocusdistance;
    }

    public void setStoretocusdistance(double storetocusdistance) {
        this.storetocusdistance = storetocusdistance;
    }

    public double getStoretodriverdistance() {
        return storetodriverdistance;
    }

    public void setStoretodriverdistance(double storetodriverdistance) {
        this.storetodriverdistance = storetodriverdistance;
    }

    public String getStartedDate() {
        return startedDate;
    }

    public void setStartedDate(String startedDate) {
        this.startedDate = startedDate;
    }

    public String getDeliveredDate() {
        return deliveredDate;
    }

    public void setDeliveredDate(String deliveredDate) {
        this.deliveredDate = deliveredDate;
    }

    public String getOrderseqId() {
        return orderseqId;
    }

    public void setOrderseqId(String orderseqId) {
        this.orderseqId = orderseqId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getOrder_datetime() {
        return order_datetime;
    }

    public void setOrder_datetime(String order_datetime) {
        this.order_datetime = order_datetime;
    }

    public String getDue_datetime() {
        return due_datetime;
    }

    public void setDue_datetime(String due_datetime) {
        this.due_datetime = due_datetime;
    }

    public String getAddress1() {
        return address1;
    }

    public void setAddress1(String address1) {
        this.address1 = address1;
    }

    public String getAddress2() {
        return address2;
    }

    public void setAddress2(String address2) {
        this.address2 = address2;
    }

    public int getPaymentType() {
        return paymentType;
    }

    public void setPaymentType(int paymentType) {
        this.paymentType = paymentType;
    }

    /**
     * Returns the stored list itself, so changes made to it by the caller change this order.
     */
    public ArrayList<Menu> getMenu() {
        return menu;
    }

    /**
     * Stores the given list reference as is, so later changes by the caller are seen here.
     */
    public void setMenu(ArrayList<Menu> menu) {
        this.menu = menu;
    }

    public String getSubtotal_amount() {
        return subtotal_amount;
    }

    public void setSubtotal_amount(String subtotal_amount) {
        this.subtotal_amount = subtotal_amount;
    }

    public String getTax_amount() {
        return tax_amount;
    }

    public void setTax_amount(String tax_amount) {
        this.tax_amount = tax_amount;
    }

    public String getTip_amount() {
        return tip_amount;
    }

    public void setTip_amount(String tip_amount) {
        this.tip_amount = tip_amount;
    }

    public String getTotal_amount() {
        return total_amount;
    }

    public void setTotal_amount(String total_amount) {
        this.total_amount = total_amount;
    }

    public String getServicecharge() {
        return servicecharge;
    }

    public void setServicecharge(String servicecharge) {
        this.servicecharge = servicecharge;
    }

    public String getDeliverycharge() {
        return deliverycharge;
    }

    public void setDeliverycharge(String deliverycharge) {
        this.deliverycharge = deliverycharge;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getCustomerSign() {
        return customerSign;
    }

    public void setCustomerSign(String customerSign) {
        this.customerSign = customerSign;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public double getCustomerlat() {
        return customerlat;
    }

    public void setCustomerlat(double customerlat) {
        this.customerlat = customerlat;
    }

    public double getCustomerlng() {
        return customerlng;
    }

    public void setCustomerlng(double customerlng) {
        this.customerlng = customerlng;
    }

    public double getStorelat() {
        return storelat;
    }

    public void setStorelat(double storelat) {
        this.storelat = storelat;
    }

    public double getStorelng() {
        return storelng;
    }

    public void setStorelng(double storelng) {
        this.storelng = storelng;
    }

    public int getDispatch() {
        return dispatch;
    }

    public void setDispatch(int dispatch) {
        this.dispatch = dispatch;
    }

    public String getEditapprove() {
        return editapprove;
    }

    public void setEditapprove(String editapprove) {
        this.editapprove = editapprove;
    }

    public String getEditfromdriver() {
        return editfromdriver;
    }

    public void setEditfromdriver(String editfromdriver) {
        this.editfromdriver = editfromdriver;
    }

    public String getFreeDeliveryflag() {
        return freeDeliveryflag;
    }

    public void setFreeDeliveryflag(String freeDeliveryflag) {
        this.freeDeliveryflag = freeDeliveryflag;
    }

    public String getItemName() {
        return ItemName;
    }

    public void setItemName(String itemName) {
        ItemName = itemName;
    }

    public String getItemDescription() {
        return ItemDescription;
    }

    public void setItemDescription(String itemDescription) {
        ItemDescription = itemDescription;
    }

    public String getItemImage() {
        return ItemImage;
    }

    public void setItemImage(String itemImage) {
        ItemImage = itemImage;
    }

    public String getComments() {
        return comments;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }
}
