/*
 * Finishes itself in onCreate without setting a layout, so launching it opens and closes at once.
 */
package com.selsarix.i7launcher.ui.activities;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

public class Fake2Activity extends AppCompatActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // close activity immediately
        finish();
    }
}
