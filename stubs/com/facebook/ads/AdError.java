package com.facebook.ads;

// Stand-in for Facebook Audience Network's AdError (the code also names it c).
public class AdError {
}
