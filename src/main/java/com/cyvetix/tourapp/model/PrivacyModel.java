package com.cyvetix.tourapp.model;

/**
 * One row of the permission panel: its icon, name, explanation and whether the user accepts it.
 */
public class PrivacyModel {

    private int icon;
    private String name;
    private String content;
    private boolean accept;

    public int getIcon() {
        return icon;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public boolean isAccept() {
        return accept;
    }

    public void setAccept(boolean accept) {
        this.accept = accept;
    }
}
