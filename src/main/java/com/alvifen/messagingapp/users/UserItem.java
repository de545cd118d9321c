/*
 * Mutable holder for one user's name, ID, image path and image URL, filled through setters and
 * read by the list adapter.
 */
package com.alvifen.messagingapp.users;

public class UserItem {
    private String name;
    private String ID;
    /**
     * Either an image location for Glide or the marker "invite"; null makes the adapter show the
     * default icon.
     */
    private String imagePath;
    private String imageUrl;

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public void setImageUrl(String imageUrl){
        this.imageUrl =imageUrl;
    }
    public String getID() {
        return ID;
    }

    public void setID(String ID) {
        this.ID = ID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
