/*
 * Holds one store's id, name, address, phone, image string, latitude and longitude text, its full
 * and today's schedule lists, and a list of services. It travels between screens as a Parcelable,
 * with both schedule lists written as typed lists of Horarios. A copy rebuilt from a Parcel has
 * services null until setServices runs.
 */
package com.garnezo.burgerking.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * A store location. The services are loaded on the detail screen and are not parcelled.
 */
public class Ubication implements Parcelable {
    private String id;
    private String name;
    private String address;
    private String phone;
    /**
     * Both schedule lists may be null: writeTypedList writes a null list as a marker and
     * createTypedArrayList turns it back into null.
     */
    private ArrayList<Horarios> schedules;
    private ArrayList<Horarios> todaySchedules;
    private String image;
    /**
     * Coordinates are kept as text exactly as set; nothing here parses or checks them.
     */
    private String latitude;
    private String longitude;
    private ArrayList<UbicationServicios> services;

    public Ubication() {
    }

    /**
     * Reads the nine parcelled values in the order writeToParcel writes them; the two lists sit
     * between phone and image, so moving either side breaks every following read.
     */
    protected Ubication(Parcel in) {
        id = in.readString();
        name = in.readString();
        address = in.readString();
        phone = in.readString();
        schedules = in.createTypedArrayList(Horarios.CREATOR);
        todaySchedules = in.createTypedArrayList(Horarios.CREATOR);
        image = in.readString();
        latitude = in.readString();
        longitude = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(address);
        dest.writeString(phone);
        dest.writeTypedList(schedules);
        dest.writeTypedList(todaySchedules);
        dest.writeString(image);
        dest.writeString(latitude);
        dest.writeString(longitude);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Rebuilds instances for Android from a Parcel; newArray only allocates the typed array.
     */
    public static final Creator<Ubication> CREATOR = new Creator<Ubication>() {
        @Override
        public Ubication createFromParcel(Parcel in) {
            return new Ubication(in);
        }

        @Override
        public Ubication[] newArray(int size) {
            return new Ubication[size];
        }
    };

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public ArrayList<Horarios> getSchedules() {
        return schedules;
    }

    public void setSchedules(ArrayList<Horarios> schedules) {
        this.schedules = schedules;
    }

    public void setTodaySchedules(ArrayList<Horarios> todaySchedules) {
        this.todaySchedules = todaySchedules;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public ArrayList<UbicationServicios> getServices() {
        return services;
    }

    public void setServices(ArrayList<UbicationServicios> services) {
        this.services = services;
    }
}
