/*
 * Carries one user's account, contact and status strings together with a response code and
 * message, and moves them between components as a Parcelable. Callers fill it through setters. The
 * Parcel constructor and writeToParcel keep the same field order, so a rebuilt copy matches the
 * original field for field.
 */
package com.garnezo.burgerking.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A user: the signed-in user, a friend or a search result.
 */
public class Usuario implements Parcelable {
    /**
     * All thirteen fields are strings and may stay null; Parcel.writeString and readString pass
     * null through, so an unset field survives parcelling as null.
     */
    private String userId;
    private String username;
    private String name;
    private String lastName;
    private String phone;
    private String phoneId;
    private String image;
    private String status;
    private String requestId;
    private String email;
    private String nit;
    private String responseCode;
    private String responseMessage;

    public Usuario() {
    }

    /**
     * Reads the values in the exact order writeToParcel writes them, userId first and
     * responseMessage last; since every value is a string, a mismatched order raises no error but
     * silently swaps fields, for example name and lastName.
     */
    protected Usuario(Parcel in) {
        userId = in.readString();
        username = in.readString();
        name = in.readString();
        lastName = in.readString();
        phone = in.readString();
        phoneId = in.readString();
        image = in.readString();
        status = in.readString();
        requestId = in.readString();
        email = in.readString();
        nit = in.readString();
        responseCode = in.readString();
        responseMessage = in.readString();
    }

    /**
     * flags is ignored; every field is written the same way whatever the write context.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(userId);
        dest.writeString(username);
        dest.writeString(name);
        dest.writeString(lastName);
        dest.writeString(phone);
        dest.writeString(phoneId);
        dest.writeString(image);
        dest.writeString(status);
        dest.writeString(requestId);
        dest.writeString(email);
        dest.writeString(nit);
        dest.writeString(responseCode);
        dest.writeString(responseMessage);
    }

    /**
     * Returns 0 because no field holds a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Lets Android rebuild a Usuario from a Parcel, for example one passed in Intent extras;
     * newArray only allocates the typed array.
     */
    public static final Creator<Usuario> CREATOR = new Creator<Usuario>() {
        @Override
        public Usuario createFromParcel(Parcel in) {
            return new Usuario(in);
        }

        @Override
        public Usuario[] newArray(int size) {
            return new Usuario[size];
        }
    };

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getPhoneId() {
        return phoneId;
    }

    public void setPhoneId(String phoneId) {
        this.phoneId = phoneId;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getNit() {
        return nit;
    }

    public void setNit(String nit) {
        this.nit = nit;
    }

    public void setResponseCode(String responseCode) {
        this.responseCode = responseCode;
    }

    public void setResponseMessage(String responseMessage) {
        this.responseMessage = responseMessage;
    }
}
