package com.veldazo.mobile.leaderboards.domain;

/**
 * A player as the leaderboards server knows it (updateUser), also saved as JSON in the
 * preferences.
 */
public class Player {

    private String id;
    private String name;
    private String pictureUrl;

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

    public String getPictureUrl() {
        return pictureUrl;
    }

    public void setPictureUrl(String pictureUrl) {
        this.pictureUrl = pictureUrl;
    }
}
