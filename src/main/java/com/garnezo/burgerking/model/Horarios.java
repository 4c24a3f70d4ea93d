/*
 * A store's opening and closing times, made Parcelable and kept as the strings they were given;
 * nothing here parses or compares them.
 */
package com.garnezo.burgerking.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Opening and closing time of a store.
 */
public class Horarios implements Parcelable {
    private String openingTime;
    private String closingTime;

    public Horarios() {
    }

    /**
     * The opening time is read first and the closing time second, matching writeToParcel.
     */
    protected Horarios(Parcel in) {
        openingTime = in.readString();
        closingTime = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(openingTime);
        dest.writeString(closingTime);
    }

    @Override
    public int describeContents() {
        // 0, because no file descriptors are written.
        return 0;
    }

    /**
     * Parcel finds this public static CREATOR field to rebuild instances and arrays.
     */
    public static final Creator<Horarios> CREATOR = new Creator<Horarios>() {
        @Override
        public Horarios createFromParcel(Parcel in) {
            return new Horarios(in);
        }

        @Override
        public Horarios[] newArray(int size) {
            return new Horarios[size];
        }
    };

    public String getOpeningTime() {
        return openingTime;
    }

    public void setOpeningTime(String openingTime) {
        this.openingTime = openingTime;
    }

    public String getClosingTime() {
        return closingTime;
    }

    public void setClosingTime(String closingTime) {
        this.closingTime = closingTime;
    }
}
