/*
 * Holds a user's name, phone number and photo URL as read from the database; each private field is
 * reached only through its getter and setter pair.
 */
package com.alvifen.messagingapp;

import android.support.annotation.Keep;

/**
 * The part of a Users/<uid> node that MainActivity reads. The database fills it through the
 * no-argument constructor and the setters; other children of the node are not mapped.
 */
@Keep
public class User {
    private String name;
    private String phoneNumber;
    private String photoURL;

    /**
     * Must stay public and take no arguments; a field stays null when the node has no child of
     * that name.
     */
    public User() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getPhotoURL() {
        return photoURL;
    }

    public void setPhotoURL(String photoURL) {
        this.photoURL = photoURL;
    }
}
