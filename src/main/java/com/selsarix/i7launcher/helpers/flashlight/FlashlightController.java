/*
 * Drives a camera flash as a torch through the old Camera API. enableFlash opens the back camera
 * once and picks a flash mode. startPreview runs a preview on a throwaway SurfaceTexture, which
 * lights the flash, and stopPreview stops it and releases the camera. toggle chains these steps,
 * and the camera field and the previewing and flashSupported flags are the shared state that
 * decides what each step does. Failures reach the optional listener as text and are not thrown.
 */
package com.selsarix.i7launcher.helpers.flashlight;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.Log;

import java.util.List;

public class FlashlightController
{

    /**
     * Replaced by the class name in the constructor; it is used only as the log tag.
     */
    private      String           tag;
    private      int              cameraId;
    private      int              altCameraId;
    private      CameraListener   listener;
    private      boolean          previewing;
    /**
     * Set by each enableFlash call and checked by startPreview, so a preview never starts without
     * a chosen flash mode.
     */
    private      boolean          flashSupported;
    private      Camera.Parameters parameters;
    private      Camera           camera;
    /**
     * A new texture is made for each preview start and released together with the camera.
     */
    private      SurfaceTexture   previewTexture;

    public FlashlightController(Context context)
    {
        tag = "ZAQ";
        cameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
        altCameraId = Camera.CameraInfo.CAMERA_FACING_FRONT;
        previewing = false;
        flashSupported = false;
        camera = null;

        tag = getClass().getName();
        Camera.getNumberOfCameras();
    }

    public void setListener(CameraListener listener)
    {
        this.listener = listener;
    }

    @android.annotation.SuppressLint({"NewApi"})
    public boolean enableFlash()
    {
        // The result is false only when opening throws or leaves camera null. A missing flash mode
        // still returns true, and toggle catches that case through previewing.
        boolean isSuccess = true;
        // A camera kept open from an earlier call is reused, not opened again.
        if (camera == null)
        {
            try
            {
                camera = Camera.open(cameraId);
            }
            catch (Exception e)
            {
                if (listener != null) listener.onError("Cannot connect with camera!");
                return false;
            }
        }

        if (camera != null)
        {
            try
            {
                // If this throws, parameters keeps whatever an earlier call left, possibly null.
                parameters = camera.getParameters();
            }
            catch (Exception xt)
            {
                if (listener != null) listener.onError("Camera is void!");
            }
            if (parameters != null)
            {
                List< String > flashModes = parameters.getSupportedFlashModes();
                if (flashModes != null)
                {
                    // Torch mode is preferred and FLASH_MODE_ON is the fallback; a list with
                    // neither leaves flashSupported false.
                    if (flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH))
                    {
                        flashSupported = true;
                        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                        Log.d(tag, "FLASH_MODE_TORCH");
                    }
                    else if (flashModes.contains(Camera.Parameters.FLASH_MODE_ON))
                    {
                        flashSupported = true;
                        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
                        Log.d(tag, "FLASH_MODE_ON");
                    }
                    else
                    {
                        flashSupported = false;
                    }
                }
                else
                {
                    flashSupported = false;
                }

                if (flashSupported)
                {
                    try
                    {
                        // A failure here is reported, but flashSupported stays true, so
                        // startPreview will still try.
                        camera.setParameters(parameters);
                    }
                    catch (Exception xt)
                    {
                        if (listener != null) listener.onError("Camera not found!");
                    }
                }
            }
        }
        else
        {
            isSuccess = false;
            if (listener != null) listener.onError("Camera is void!");
        }
        return isSuccess;
    }

    public void startPreview()
    {
        // Does nothing while already previewing, or when the last enableFlash found no usable
        // flash mode.
        if (!previewing && flashSupported)
        {
            if (camera != null)
            {
                try
                {
                    // The preview needs a target surface; a texture on name 0 gives it one without
                    // any visible view.
                    camera.setPreviewTexture(previewTexture = new SurfaceTexture(0));
                    camera.startPreview();
                    previewing = true;
                    if (listener != null) listener.onPreviewChanged(previewing);
                }
                catch (Exception io)
                {
                    Log.e(tag, "Exception occurred while starting Preview! Please report at support@mail.example!");
                    previewing = false;
                    if (listener != null) listener.onError("Camera Preview is causing problem");
                    // After a failed start the camera is released and cleared, so the next
                    // enableFlash opens it afresh.
                    if (camera != null)
                    {
                        try
                        {
                            camera.release();
                            camera = null;
                            previewTexture.release();
                        }
                        catch (Exception xt)
                        {
                        }
                    }
                }
            }
            else
            {
                if (listener != null) listener.onError("Camera is void!");
            }
        }
    }

    /**
     * Turns the torch off while it is lit, else on.
     */
    public void toggle()
    {
        if (previewing)
        {
            stopPreview();
        }
        else if (enableFlash())
        {
            startPreview();
            // Without a flash mode no preview starts, and the camera is let go at once.
            if (!previewing) stopPreview();
        }
    }

    public void stopPreview()
    {
        // Does nothing unless a camera is open; one opened without a preview is released too.
        if (camera != null)
        {
            try
            {
                camera.stopPreview();
                // The listener is told before previewing is cleared.
                if (listener != null) listener.onPreviewChanged(false);
                previewing = false;
            }
            catch (Exception e)
            {
                if (listener != null) listener.onError("Camera error while turning off!");
            }
            try
            {
                // Release is tried even when stopping the preview failed, and clearing camera
                // makes the next enableFlash open it again.
                camera.release();
                camera = null;
                previewing = false;
                // The texture is freed only after the camera that drew into it is released.
                if (previewTexture != null) previewTexture.release();
            }
            catch (Exception e)
            {
            }
        }
    }
}
