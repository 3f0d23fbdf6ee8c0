/*
 * Stand-in for the scanning library's camera manager, which no package registry serves: own code,
 * written from this app's calls. It holds the android.hardware.Camera that the scanner opens while
 * it is shown; the device itself (under Robolectric, its camera) is not replaced.
 */
package jim.h.common.android.lib.zxing.camera;

import android.hardware.Camera;
import android.util.Log;

public final class CameraManager {
    private static final CameraManager cameraManager = new CameraManager();

    private Camera camera;

    public static CameraManager get() {
        return cameraManager;
    }

    /**
     * The open camera, or null while the scanner is not shown or the device has none.
     */
    public Camera getCamera() {
        return camera;
    }

    public void openDriver(boolean torch) {
        if (camera != null) {
            return;
        }
        try {
            camera = Camera.open();
        } catch (RuntimeException e) {
            Log.w(CameraManager.class.getName(), "no camera", e);
            return;
        }
        if (camera != null && torch) {
            Camera.Parameters parameters = camera.getParameters();
            if (parameters.getFlashMode() != null) {
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                camera.setParameters(parameters);
            }
        }
    }

    public void closeDriver() {
        if (camera != null) {
            camera.release();
            camera = null;
        }
    }
}
