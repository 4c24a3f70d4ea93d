/*
 * An order, made Parcelable so it can be passed between screens. It holds the order's ids, total,
 * status and date split into several display parts, plus the payment fields filled by a status
 * query. Every field except the product list is a string. writeToParcel writes twenty-one strings
 * in a fixed order and the Parcel constructor reads them in that order; products are not part of
 * the parcel, so an order rebuilt from an Intent has products null.
 */
package com.garnezo.burgerking.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * An order of the user's history, with the payment data of its last status query.
 */
public class Orden implements Parcelable {
    private String id;
    private String orderNumber;
    /**
     * Kept apart from products, so it is not derived from the list's size.
     */
    private String productCount;
    /**
     * Has a setter only and is left out of the parcel.
     */
    private ArrayList<Productos> products;
    private String total;
    private String status;
    private String date;
    private String time;
    private String tag;
    private String dayLetter;
    private String dayNumber;
    private String day;
    private String foodTime;
    // Payment data stays "" for orders that were never queried.
    private String reference = "";
    private String authorization = "";
    private String message = "";
    private String cardNumber = "";
    private String paymentMethod = "";
    private String affiliationNumber = "";
    private String auditNumber = "";
    private String dateTime = "";
    private String amount = "";

    public Orden() {
    }

    /**
     * The twenty-one reads follow writeToParcel one for one; adding a field means inserting it at
     * the same position in both methods.
     */
    protected Orden(Parcel in) {
        id = in.readString();
        orderNumber = in.readString();
        productCount = in.readString();
        total = in.readString();
        status = in.readString();
        date = in.readString();
        time = in.readString();
        tag = in.readString();
        dayLetter = in.readString();
        dayNumber = in.readString();
        day = in.readString();
        foodTime = in.readString();
        reference = in.readString();
        authorization = in.readString();
        message = in.readString();
        cardNumber = in.readString();
        paymentMethod = in.readString();
        affiliationNumber = in.readString();
        auditNumber = in.readString();
        dateTime = in.readString();
        amount = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order is the parcel format; products is not written.
        dest.writeString(id);
        dest.writeString(orderNumber);
        dest.writeString(productCount);
        dest.writeString(total);
        dest.writeString(status);
        dest.writeString(date);
        dest.writeString(time);
        dest.writeString(tag);
        dest.writeString(dayLetter);
        dest.writeString(dayNumber);
        dest.writeString(day);
        dest.writeString(foodTime);
        dest.writeString(reference);
        dest.writeString(authorization);
        dest.writeString(message);
        dest.writeString(cardNumber);
        dest.writeString(paymentMethod);
        dest.writeString(affiliationNumber);
        dest.writeString(auditNumber);
        dest.writeString(dateTime);
        dest.writeString(amount);
    }

    @Override
    public int describeContents() {
        // 0, because no file descriptors are written.
        return 0;
    }

    /**
     * Parcel finds this public static CREATOR field to rebuild orders and arrays.
     */
    public static final Creator<Orden> CREATOR = new Creator<Orden>() {
        @Override
        public Orden createFromParcel(Parcel in) {
            return new Orden(in);
        }

        @Override
        public Orden[] newArray(int size) {
            return new Orden[size];
        }
    };

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getOrderNumber() {
        return orderNumber;
    }

    public void setOrderNumber(String orderNumber) {
        this.orderNumber = orderNumber;
    }

    public void setProductCount(String productCount) {
        this.productCount = productCount;
    }

    public void setProducts(ArrayList<Productos> products) {
        this.products = products;
    }

    public String getTotal() {
        return total;
    }

    public void setTotal(String total) {
        this.total = total;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    /**
     * Has a setter but no getter, yet still travels through the parcel.
     */
    public void setTime(String time) {
        this.time = time;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getDayLetter() {
        return dayLetter;
    }

    public void setDayLetter(String dayLetter) {
        this.dayLetter = dayLetter;
    }

    public String getDayNumber() {
        return dayNumber;
    }

    public void setDayNumber(String dayNumber) {
        this.dayNumber = dayNumber;
    }

    public String getDay() {
        return day;
    }

    public void setDay(String day) {
        this.day = day;
    }

    public String getFoodTime() {
        return foodTime;
    }

    public void setFoodTime(String foodTime) {
        this.foodTime = foodTime;
    }

    /**
     * Returns "" for an order whose payment was never queried, not null, unless null was set or
     * parceled in.
     */
    public String getReference() {
        return reference;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public String getAuthorization() {
        return authorization;
    }

    public void setAuthorization(String authorization) {
        this.authorization = authorization;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    public String getPaymentMethod() {
        return paymentMethod;
    }

    public void setPaymentMethod(String paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

    public String getAffiliationNumber() {
        return affiliationNumber;
    }

    public void setAffiliationNumber(String affiliationNumber) {
        this.affiliationNumber = affiliationNumber;
    }

    public String getAuditNumber() {
        return auditNumber;
    }

    public void setAuditNumber(String auditNumber) {
        this.auditNumber = auditNumber;
    }

    /**
     * dateTime and amount have setters only, yet both are written to and read from the parcel.
     */
    public void setDateTime(String dateTime) {
        this.dateTime = dateTime;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }
}
