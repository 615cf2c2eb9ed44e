/*
 * A SurfaceView that opens the back-facing camera, starts a preview inside a caller-supplied
 * container and passes every preview frame to a PreviewHelperListener. startPreview picks a focus
 * strategy. It uses continuous picture focus when the device supports it, the model is not in a
 * built-in list and the stored camera mode is not a failure. Otherwise a loop of manual autofocus
 * calls is used: surfaceChanged starts it, and QrAutoFocusCallback reposts doAutoFocus every
 * AUTOFOCUS_PERIOD while mPreviewing holds. The owner must call stopPreview to release the camera,
 * because surfaceDestroyed releases nothing.
 */
package com.si.dreamland.camera;

import android.content.Context;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.Toast;

import com.si.dreamland.R;
import com.si.dreamland.utils.Preferences;

import java.util.ArrayList;
import java.util.List;

public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback, PreviewHelper {

    /**
     * Delay between manual autofocus cycles, used only when mCallAutofocus is on.
     */
    private static final long AUTOFOCUS_PERIOD = 2000; //in ms

    private static final String TAG = CameraPreview.class.getSimpleName();

    private SurfaceHolder mHolder;
    private Camera mCamera;
    private Context mContext;
    /**
     * Sensor orientation in degrees of the back camera, set by getCameraInstance and applied in
     * surfaceCreated; stays 0 if no back-facing camera is found.
     */
    private int mDefRotation;
    private ViewGroup mPreviewContainer;
    private PreviewHelperListener mListener;
    private Camera.PreviewCallback mPreviewCallback = new QrPreviewCallback();
    private Camera.AutoFocusCallback mAutoFocusCallback = new QrAutoFocusCallback();
    private Handler mAutoFocusHandler;

    /**
     * Set by startPreview; when true, surfaceChanged starts the first manual autofocus and the
     * callback chain keeps it going.
     */
    private boolean mCallAutofocus = false;
    /**
     * True only after startPreview succeeds and until stopPreview; the autofocus loop checks it to
     * stop itself.
     */
    private boolean mPreviewing = false;

    public void enableAutoFocusCall(boolean enable){
        mCallAutofocus = enable;
    }
    private Runnable doAutoFocus = new Runnable() {
        public void run() {
            // stopPreview clears mPreviewing, so a run already posted to the handler does nothing
            // after the stop.
            if (mPreviewing)
            {
                try {
                    mCamera.autoFocus(mAutoFocusCallback);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    };

    /**
     * Runs after startPreview has added this view to the container, so mCamera is already open and
     * previewing here. If attaching the surface fails, the preview is restarted once and
     * CameraNotOpened is reported if that also throws.
     */
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            mCamera.setPreviewDisplay(holder);
            tryToSetDisplayOrientation();
        } catch (Exception e) {
            try {
                mCamera.stopPreview();
                tryToSetDisplayOrientation();
                mCamera.startPreview();
            } catch (Exception ex) {
                mListener.onError(PreviewError.CameraNotOpened);
            }
            e.printStackTrace();
        }
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        // empty. Take care of releasing the Camera preview in your activity.
    }

    /**
     * In manual-focus mode this triggers the first autoFocus; each later cycle is scheduled from
     * QrAutoFocusCallback.
     */
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        if(mCallAutofocus) {
            try {
                mCamera.autoFocus( mAutoFocusCallback );
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("DBG", "Error starting manual autofocus: " + e.getMessage());
            }
        }
    }

    private List<String> mNoAutoFocusModels;

    public CameraPreview(Context context) {
        super(context);
        mContext = context;
        mAutoFocusHandler = new Handler();
        mHolder = getHolder();
        mHolder.addCallback(this);
        mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        initNoAutoFocusModels();
    }

    /**
     * Names are lowercased so they match Build.MODEL without regard to case, but the match is
     * exact: a model "SM-G925F" is not matched by "sm-g925".
     */
    private void initNoAutoFocusModels() {
        String[] models = new String[]{"Fonepad 7", "Galaxy Tab2 10.1", "MeMO Pad 7", "Nexus 7", "Galaxy Tab2 7.0", "Transformer Pad", "MeMo Pad 10",
                "SM-G925", "SM-G900"
        };
        mNoAutoFocusModels = new ArrayList<String>();
        for (int i = 0; i < models.length; ++i) {
            mNoAutoFocusModels.add(models[i].toLowerCase());
        }
    }

    /**
     * Opens the camera, chooses the focus mode, starts the preview and only then adds this view to
     * the container and reports onPreviewStarted. The stored camera mode moves from NOT_CHECKED to
     * FAIL before the attempt and to OK after it succeeds. If the process ends mid-attempt, the
     * next start therefore reads FAIL and uses manual focus.
     */
    @Override
    public void startPreview(PreviewHelperListener listener, ViewGroup previewContainer) {
        mListener = listener;
        mPreviewContainer = previewContainer;
        mCamera = getCameraInstance();
        if (mCamera == null) {
            mListener.onError(PreviewError.CameraNotOpened);
        } else {
            int cameraMode = Preferences.getCameraMode(mContext);
            boolean success = false;
            Log.d(TAG, "CAMDBG: camera mode:" + cameraMode);

            if(cameraMode == Preferences.MODE_NOT_CHECKED) {
                //unknown mode. first try autofocus mode
                Preferences.setCameraMode(mContext, Preferences.MODE_AUTOFOCUS_FAIL); //store no-autofocus mode until this attempt succeeds
            }

            mCamera.setPreviewCallback(mPreviewCallback);
            try {
                // Any autofocus still running is cancelled before the parameters are read and
                // changed.
                mCamera.cancelAutoFocus();
                Camera.Parameters params = mCamera.getParameters();
                List<String> focusModes = params.getSupportedFocusModes();
                // Continuous focus needs all three conditions; failing any one puts the camera in
                // manual autofocus-call mode instead.
                if (null != focusModes
                        && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)
                        && mNoAutoFocusModels.contains(Build.MODEL.toLowerCase()) == false && cameraMode != Preferences.MODE_AUTOFOCUS_FAIL) {
                    params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                    enableAutoFocusCall(false); //turn off "autofocus call mode"
                    mCamera.setParameters(params);
                    Log.d(TAG, "CAMDBG: used normal mode");
                } else {
                    enableAutoFocusCall(true); //turn on "autofocus call mode"
                    Log.d(TAG, "CAMDBG: used no-autofocus mode");
                }
                mCamera.startPreview();
                mPreviewing = true;
                success = true;
            } catch (Throwable ex) {
                ex.printStackTrace();
                Toast.makeText(mContext, mContext.getText(R.string.camera_open_failed_c), Toast.LENGTH_SHORT).show();
            }

            if(success) {
                //preview works. If the mode was unknown, mark it as a working mode.
                if(cameraMode == Preferences.MODE_NOT_CHECKED) {
                    Preferences.setCameraMode(mContext, Preferences.MODE_AUTOFOCUS_OK);
                }

                // Adding the view creates its surface, which leads to surfaceCreated attaching the
                // running preview.
                mPreviewContainer.addView(CameraPreview.this);
                mListener.onPreviewStarted(CameraPreview.this);
            } else {
                // A failure from NOT_CHECKED or OK stores FAIL, so the next start skips continuous
                // focus; a failure while already in FAIL mode stores nothing.
                if(cameraMode != Preferences.MODE_AUTOFOCUS_FAIL) {
                    //fallback to no-auto mode
                    Preferences.setCameraMode(mContext, Preferences.MODE_AUTOFOCUS_FAIL);
                }

                mListener.onError(PreviewError.CameraNotOpened);
            }
        }
    }

    /**
     * The callback is cleared before release so no further frames reach the listener. The view is
     * removed only if the preview had started, since a failed start never added it.
     */
    @Override
    public void stopPreview() {
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.setPreviewCallback(null);
            mCamera.release();
            mCamera = null;
        }

        if(mPreviewing && mPreviewContainer != null)
            mPreviewContainer.removeView(CameraPreview.this);

        mPreviewing = false;
    }

    /**
     * Returns true only when a camera is open, torch mode is in the supported flash modes and the
     * parameters were applied; returns false before startPreview or after stopPreview.
     */
    @Override
    public boolean setFlashTorch(boolean turnOn) {
        boolean success = false;
        Camera camera = mCamera;
        try {
            if (camera != null) {
                Camera.Parameters p = camera.getParameters();
                List<String> supportedFlashModes = p.getSupportedFlashModes();
                if(supportedFlashModes != null && supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                    if (turnOn) {
                        p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                    } else {
                        p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                    }
                    camera.setParameters(p);
                    success = true;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return success;
    }

    /**
     * Takes the first back-facing camera; if none exists, camera 0 is opened. Returns null when
     * opening throws.
     */
    private Camera getCameraInstance(){
        Camera camera = null;
        try {
            int cameraId = 0;
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            int camerasCount = Camera.getNumberOfCameras();
            for (int camIdx = 0; camIdx < camerasCount; camIdx++) {
                Camera.getCameraInfo(camIdx, cameraInfo);
                if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    cameraId = camIdx;
                    mDefRotation = cameraInfo.orientation;
                    break;
                }
            }
            camera = Camera.open(cameraId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return camera;
    }

    private void tryToSetDisplayOrientation() {
        mCamera.setDisplayOrientation(mDefRotation);
    }

    /**
     * The preview size is read once, on the first frame, and reused for every later frame; "Y800"
     * is always passed as the format label.
     */
    private class QrPreviewCallback implements Camera.PreviewCallback {
        private Camera.Size mPreviewImgSize;

        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            if (mPreviewImgSize == null) {
                mPreviewImgSize = camera.getParameters().getPreviewSize();
            }

            mListener.onPreviewImageReady(data, mPreviewImgSize.width, mPreviewImgSize.height, "Y800");
        }
    }

    /**
     * Reposts the next cycle whether or not focusing succeeded. The handler was created on the
     * thread that constructed this view, so doAutoFocus runs there.
     */
    private class QrAutoFocusCallback implements Camera.AutoFocusCallback {
        public void onAutoFocus(boolean success, Camera camera) {

            Log.d(TAG, "AutoFocusCB runNext:" + mPreviewing);

            if(mPreviewing)
                mAutoFocusHandler.postDelayed(doAutoFocus, AUTOFOCUS_PERIOD);
        }
    }
}
