package com.selsarix.i7launcher.data;

public class AppInfo {

    public final String packageName;
    public final String activityName;
    public final String label;
    public final String category;
    public final String[] permissions;

    /**
     * Arguments take permissions before category, unlike the field order. The array is stored as
     * passed, not copied.
     */
    public AppInfo(String packageName,
                   String activityName,
                   String label,
                   String[] permissions,
                   String category) {

        this.packageName = packageName;
        this.activityName = activityName;
        this.label = label;
        this.permissions = permissions;
        this.category = category;

    }
}
