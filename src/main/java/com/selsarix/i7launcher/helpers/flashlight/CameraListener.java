/*
 * Receives camera error messages, and notice when the torch preview starts or stops.
 */
package com.selsarix.i7launcher.helpers.flashlight;

public interface CameraListener
{

    void onError(String errorMessage);

    void onPreviewChanged(boolean isActive);
}
