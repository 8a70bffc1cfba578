/*
 * Camera helpers for video calls, reached through reflection on android.hardware.Camera. Each
 * method first asks the package manager for a rear or front camera feature and returns 0, -1 or
 * null when neither exists. getNumberOfCamerasMethod and getFrontFacingCameraId give a count and
 * an index. findFrontFacingCamera chooses an id and hands it to openCamera, which opens that
 * camera and sets its display orientation. Reflection errors are logged and turned into fallback
 * values, not thrown.
 */
package com.fenranex.aconyx.mcf.sip;

import android.content.pm.PackageManager;
import android.hardware.Camera;

import com.fenranex.aconyx.mcf.helper.MCF;
import com.fenranex.aconyx.mcf.logger.LogAdapter;
import com.beldanix.amsip.VideoOrientationCompatibility;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class SipUtils {

    private static final String TAG = "SipUtils";

    /**
     * Returns 0 when there is no camera feature, and otherwise the value of
     * Camera.getNumberOfCameras. If the reflective call throws, the error is logged and 1 is
     * returned.
     */
    public static int getNumberOfCamerasMethod() {
        PackageManager pm = MCF.getContext().getPackageManager();
        if (!pm.hasSystemFeature(PackageManager.FEATURE_CAMERA) && !pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)) {
            return 0;
        }
        try {
            Class<?> cameraClass = Class.forName("android.hardware.Camera");
            Method getCamera = cameraClass.getMethod("getNumberOfCameras");

            if (getCamera == null) {
                return 1;
            } else {
                return  ((Integer)getCamera.invoke(null, new Object[] { }));
            }
        } catch (ClassNotFoundException e) {
            LogAdapter.error(TAG, "ClassNotFoundException" + e.getLocalizedMessage());
        } catch (NoSuchMethodException e) {
            LogAdapter.error(TAG, "NoSuchMethodException" + e.getLocalizedMessage());
        } catch (IllegalAccessException e) {
            LogAdapter.error(TAG, "IllegalAccessException" + e.getLocalizedMessage());
        } catch (InvocationTargetException e) {
            LogAdapter.error(TAG, "GingerBread_getNumberOfCamerasMethod: InvocationTargetException" + e.getLocalizedMessage());
        } catch (SecurityException e) {
            LogAdapter.error(TAG, "SecurityException" + e.getLocalizedMessage());
        }
        // A camera feature is present but the count could not be read
        return 1;
    }

    /**
     * Opens cameraId reflectively, then sets its display orientation to
     * videoOrientationCompatibility.getDisplayRotation(rotation, isFront). Returns null when there
     * is no camera feature or open fails. If open succeeds but the orientation call throws, the
     * error is logged and the final return still hands back the opened camera, without its
     * orientation set.
     */
    private static Camera openCamera(int cameraId, boolean isFront, VideoOrientationCompatibility videoOrientationCompatibility, int rotation) {
        PackageManager pm = MCF.getContext().getPackageManager();
        if (!pm.hasSystemFeature(PackageManager.FEATURE_CAMERA) && !pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)) {
            return null;
        }
        Camera camera = null;
        try {
            Class<?> cameraClass = Class.forName("android.hardware.Camera");
            try {
                Method method = cameraClass.getMethod("open", Integer.TYPE);
                if (method != null) {
                    camera = (Camera) method.invoke(camera, new Object[] { cameraId });
                }
                if (camera != null) {
                    Method setDisplayOrientationMethod = cameraClass.getMethod("setDisplayOrientation", Integer.TYPE);

                    if (setDisplayOrientationMethod != null) {
                        setDisplayOrientationMethod.invoke(camera, new Object[] { videoOrientationCompatibility.getDisplayRotation(rotation, isFront) });
                    }
                }
                return camera;
            }

            catch (RuntimeException localRuntimeException)
            {
                LogAdapter.error(TAG, "Camera failed to open: " + localRuntimeException.getLocalizedMessage());
            }
        } catch (ClassNotFoundException e) {
            LogAdapter.error(TAG, "ClassNotFoundException" + e.getLocalizedMessage());
        } catch (NoSuchMethodException e) {
            LogAdapter.error(TAG, "NoSuchMethodException" + e.getLocalizedMessage());
        } catch (IllegalAccessException e) {
            LogAdapter.error(TAG, "IllegalAccessException" + e.getLocalizedMessage());
        } catch (InvocationTargetException e) {
            LogAdapter.error(TAG, "openCamera in SipUtils: InvocationTargetException" + e.getLocalizedMessage());
            e.printStackTrace();
        } catch (SecurityException e) {
            LogAdapter.error(TAG, "SecurityException" + e.getLocalizedMessage());
        }
        return camera;
    }

    /**
     * Walks ids 0 to numberOfCameras minus 1, filling one reused CameraInfo for each, and returns
     * the first id whose facing is CAMERA_FACING_FRONT. A lone camera gives 0 whichever way it
     * faces. With two cameras, id 0 rear and id 1 front, the result is 1. The lookup of open only
     * checks that the method exists; no camera is opened. Returns -1 when nothing matches or
     * reflection fails.
     */
    public static int getFrontFacingCameraId(int numberOfCameras) {
        PackageManager pm = MCF.getContext().getPackageManager();
        if (!pm.hasSystemFeature(PackageManager.FEATURE_CAMERA) && !pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)) {
            return -1;
        }
        try {
            Class<?> cameraClass = Class.forName("android.hardware.Camera");
            Class<?> cameraInfoClass = Class.forName("android.hardware.Camera$CameraInfo");

            Object cameraInfo = cameraInfoClass != null ? cameraInfoClass.newInstance() : null;
            Field facingField = cameraInfo != null ? cameraInfo.getClass().getField("facing") : null;
            Method getCameraInfo = cameraClass.getMethod("getCameraInfo", new Class[] { Integer.TYPE, cameraInfoClass });

            if ((getCameraInfo == null) || (cameraInfoClass == null) || (facingField == null)) {
                return -1;
            }
            for (int i = 0; i < numberOfCameras; i++) {
                getCameraInfo.invoke(null, new Object[] { i, cameraInfo });
                if ((facingField.getInt(cameraInfo) == Camera.CameraInfo.CAMERA_FACING_FRONT) || (numberOfCameras == 1)) {
                    try {
                        Method method = cameraClass.getMethod("open", Integer.TYPE);

                        if (method != null) {
                            return i;
                        }
                    } catch (RuntimeException localRuntimeException) {
                        LogAdapter.error(TAG, "Camera failed to open: " + localRuntimeException.getLocalizedMessage());
                    }
                }
            }
            return -1;
        } catch (ClassNotFoundException e) {
            LogAdapter.error(TAG, "ClassNotFoundException" + e.getLocalizedMessage());
        } catch (NoSuchMethodException e) {
            LogAdapter.error(TAG, "NoSuchMethodException" + e.getLocalizedMessage());
        } catch (NoSuchFieldException e) {
            LogAdapter.error(TAG, "NoSuchFieldException" + e.getLocalizedMessage());
        } catch (IllegalAccessException e) {
            LogAdapter.error(TAG, "IllegalAccessException" + e.getLocalizedMessage());
        } catch (InvocationTargetException e) {
            LogAdapter.error(TAG, "GingerBread_getFrontFacingCameraId: InvocationTargetException" + e.getLocalizedMessage());
        } catch (InstantiationException e) {
            LogAdapter.error(TAG, "InstantiationException" + e.getLocalizedMessage());
        } catch (SecurityException e) {
            LogAdapter.error(TAG, "SecurityException" + e.getLocalizedMessage());
        }
        return -1;
    }

    /**
     * Chooses by position, not by facing. With useCurrent it reopens currentCameraId with isFront
     * true; otherwise it opens the next id in cyclic order. Three cameras and current id 2 give
     * (2+1)%3 = 0, opened with isFront false. With one camera, id 0 maps back to 0, so isFront is
     * true. A count below 1 returns null before the modulo, which avoids dividing by zero.
     */
    public static Camera findFrontFacingCamera(int numberOfCameras, boolean useCurrent, int currentCameraId, VideoOrientationCompatibility videoOrientationCompatibility, int rotation) {
        PackageManager pm = MCF.getContext().getPackageManager();
        if (numberOfCameras < 1) {
            return null;
        }
        if (!pm.hasSystemFeature(PackageManager.FEATURE_CAMERA) && !pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)) {
            return null;
        }
        if(useCurrent){
            return openCamera(currentCameraId,true,videoOrientationCompatibility, rotation);
        }
        try {
            int cameraID = (currentCameraId + 1) % numberOfCameras;
            return openCamera(cameraID, currentCameraId == cameraID, videoOrientationCompatibility, rotation);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
