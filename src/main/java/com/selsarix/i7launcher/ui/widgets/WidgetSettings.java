/*
 * Holds shared widget constants and a per-instance visibility flag; the constructor reads the
 * context from the AppContext singleton, which must already be set up.
 */
package com.selsarix.i7launcher.ui.widgets;

import android.content.Context;

import com.selsarix.i7launcher.helpers.core.AppContext;

public class WidgetSettings {

    public static String placeholder = "?";

    public static int iconResource;

    private Context context;

    private boolean visible;

    public WidgetSettings() {
        this.context = AppContext.getInstance().getContext();
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
