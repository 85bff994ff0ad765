/*
 * Holds one named group of apps; the public list starts empty or with the single app given.
 */
package com.selsarix.i7launcher.model;

import java.util.ArrayList;

public class AppCategory {

    public ArrayList<AppInfo> apps = new ArrayList<>();

    private String name;

    public AppCategory(AppInfo app) {
        apps.add(app);
    }

    public AppCategory() {
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
