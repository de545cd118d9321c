package com.alvifen.messagingapp.users;

public class UserItem {
    private String name;
    private String photoPath;
    private String imageUrl;
    private String number;

    /**
     * May be null or the marker "invite". UsersAdapter shows a default icon for null and the
     * add-person icon for the marker.
     */
    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setNumber(String number){
        this.number =number;
    }
    public String getPhotoPath() {
        return photoPath;
    }

    public void setPhotoPath(String photoPath) {
        this.photoPath = photoPath;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
