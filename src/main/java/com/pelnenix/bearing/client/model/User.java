/*
 * Keeps one process-wide User, created on first request, whose admin flag and display email stay
 * false and null until set.
 */
package com.pelnenix.bearing.client.model;

/**
 * The signed-in user. Sign-in is not part of this project: it sets these values.
 */
public class User {

    private static User instance;

    private boolean adminAtAppLevel;
    private String displayEmail;

    public static User getInstance() {
        // Created lazily and then reused, so every caller sees the same flag and email.
        if (instance == null) {
            instance = new User();
        }
        return instance;
    }

    public boolean isAdminAtAppLevel() {
        return adminAtAppLevel;
    }

    public void setAdminAtAppLevel(boolean adminAtAppLevel) {
        this.adminAtAppLevel = adminAtAppLevel;
    }

    public String getDisplayEmail() {
        return displayEmail;
    }

    public void setDisplayEmail(String displayEmail) {
        this.displayEmail = displayEmail;
    }
}
