package com.selsarix.i7launcher.data;

public class AppInfo {

    public final String appName;
    public final String appIcon;
    public final String folderName;
    public final String packageName;
    public final String[] folderIcons;

    /**
     * Arguments take folderIcons before packageName, unlike the field order. The array is stored as
     * passed, not copied.
     */
    public AppInfo(String appName,
                   String appIcon,
                   String folderName,
                   String[] folderIcons,
                   String packageName) {

        this.appName = appName;
        this.appIcon = appIcon;
        this.folderName = folderName;
        this.folderIcons = folderIcons;
        this.packageName = packageName;

    }
}
