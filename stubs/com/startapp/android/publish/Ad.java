package com.startapp.android.publish;

// Stand-in for StartApp's Ad, the type its load listener receives.
public class Ad {
}
