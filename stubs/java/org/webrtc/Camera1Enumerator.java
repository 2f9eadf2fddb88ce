/*
 * Stand-in for WebRTC's org.webrtc Android API (the fork the SDK was built on), whose native engine
 * does not load here. Only the members the SDK calls; plain, with no media of its own.
 */
package org.webrtc;

import android.hardware.Camera;

/**
 * The cameras the legacy Camera API lists, named "Camera INDEX".
 */
public class Camera1Enumerator implements CameraEnumerator {

    @Override
    public String[] getDeviceNames() {
        String[] names = new String[Camera.getNumberOfCameras()];
        for (int i = 0; i < names.length; i++) {
            // Unlike WebRTC, whose names also give facing and orientation, a name is just "Camera
            // INDEX".
            names[i] = "Camera " + i;
        }
        return names;
    }

    @Override
    public boolean isFrontFacing(String deviceName) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        try {
            Camera.getCameraInfo(Integer.parseInt(deviceName.substring("Camera ".length())), info);
        } catch (RuntimeException e) {
            return false;
        }
        return Camera.CameraInfo.CAMERA_FACING_FRONT == info.facing;
    }

    @Override
    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        return new CameraCapturer(deviceName, this);
    }
}
