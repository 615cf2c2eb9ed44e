/*
 * setActivity must be called before startPreview, which picks a camera, a frame size and the flash
 * flag. startPreview then starts a camera thread, builds an ImageReader and a TextureView preview,
 * and opens the camera. Opening is asynchronous: onOpened calls createSession, and onConfigured
 * starts a repeating request whose targets are the preview surface and the reader. From then on,
 * every frame passes through the reader listener to onFrame. setFlashTorch reuses the same request
 * builder. stopPreview closes the session, camera, reader, thread, view and surface, then drops
 * the listener.
 */
package com.si.dreamland.camera;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;
import android.view.ViewGroup;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Camera preview on the android.hardware.camera2 API (API 23 and above). The back camera shows its
 * picture in a TextureView added to the given container, and each frame's luminance plane goes to
 * the listener as a "Y800" image, on the camera thread. onPreviewStarted and onError come on the
 * UI thread.
 */
@TargetApi(Build.VERSION_CODES.M)
public class Camera2APIPreviewFragment implements PreviewHelper {

    private static final String TAG = Camera2APIPreviewFragment.class.getSimpleName();
    /**
     * Width cap for chooseFrameSize; it also bounds the per-frame copy in onFrame.
     */
    private static final int MAX_FRAME_WIDTH = 1280;
    /**
     * acquireLatestImage needs room for at least two images to skip stale frames. Each frame is
     * closed in onFrame to free its slot.
     */
    private static final int MAX_IMAGES = 2;

    /**
     * Used for the camera service, to build the TextureView and to post callbacks to the UI
     * thread; a null here makes startPreview throw.
     */
    private Activity mActivity;
    private PreviewHelperListener mListener;
    private ViewGroup mContainer;
    private TextureView mPreviewView;
    private SurfaceTexture mPreviewTexture;
    private Surface mPreviewSurface;
    private HandlerThread mCameraThread;
    private Handler mCameraHandler;
    private ImageReader mImageReader;
    private CameraDevice mCamera;
    private CameraCaptureSession mSession;
    /**
     * Kept after the session starts, so setFlashTorch can change one key and resend with the same
     * targets and autofocus mode.
     */
    private CaptureRequest.Builder mRequest;
    private boolean mFlashAvailable;

    public void setActivity(Activity activity) {
        mActivity = activity;
    }

    @Override
    public void startPreview(PreviewHelperListener listener, ViewGroup previewContainer) {
        mListener = listener;
        mContainer = previewContainer;
        try {
            CameraManager manager = (CameraManager) mActivity.getSystemService(Context.CAMERA_SERVICE);
            String cameraId = findBackCamera(manager);
            if (cameraId == null) {
                notifyError();
                return;
            }
            CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
            // The key may be absent, and absent counts as no flash.
            Boolean flash = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
            mFlashAvailable = flash != null && flash;
            Size size = chooseFrameSize(characteristics);

            // Camera state, session callbacks, repeating requests and the image listener all run
            // on this thread's looper.
            mCameraThread = new HandlerThread("CameraPreview");
            mCameraThread.start();
            mCameraHandler = new Handler(mCameraThread.getLooper());

            // The reader uses the same size as the preview buffer, so both targets request one
            // supported YUV size.
            mImageReader = ImageReader.newInstance(size.getWidth(), size.getHeight(), ImageFormat.YUV_420_888, MAX_IMAGES);
            mImageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
                @Override
                public void onImageAvailable(ImageReader reader) {
                    Image image = reader.acquireLatestImage();
                    if (image != null) {
                        onFrame(image);
                    }
                }
            }, mCameraHandler);

            // The buffer size is set before the Surface is made, so the camera draws at the chosen
            // size; the TextureView only displays this texture.
            mPreviewTexture = new SurfaceTexture(false);
            mPreviewTexture.setDefaultBufferSize(size.getWidth(), size.getHeight());
            mPreviewSurface = new Surface(mPreviewTexture);
            mPreviewView = new TextureView(mActivity);
            mPreviewView.setSurfaceTexture(mPreviewTexture);
            mContainer.addView(mPreviewView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));

            // The result arrives on mCameraHandler; nothing is reported to the listener until the
            // session is configured.
            manager.openCamera(cameraId, new CameraDevice.StateCallback() {
                @Override
                public void onOpened(CameraDevice camera) {
                    mCamera = camera;
                    createSession();
                }

                @Override
                public void onDisconnected(CameraDevice camera) {
                    // The device is closed and cleared, so a late onConfigured sees mCamera null
                    // and does not start the preview.
                    camera.close();
                    mCamera = null;
                    notifyError();
                }

                @Override
                public void onError(CameraDevice camera, int error) {
                    Log.e(TAG, "camera error " + error);
                    camera.close();
                    mCamera = null;
                    notifyError();
                }
            }, mCameraHandler);
        } catch (CameraAccessException | SecurityException | IllegalArgumentException e) {
            Log.e(TAG, "camera not opened", e);
            notifyError();
        }
    }

    @Override
    public void stopPreview() {
        // The session closes before its device, and the device before the reader that receives its
        // frames.
        if (mSession != null) {
            mSession.close();
            mSession = null;
        }
        if (mCamera != null) {
            mCamera.close();
            mCamera = null;
        }
        if (mImageReader != null) {
            mImageReader.close();
            mImageReader = null;
        }
        if (mCameraThread != null) {
            // quitSafely lets messages already due on the camera thread run before the looper
            // ends.
            mCameraThread.quitSafely();
            mCameraThread = null;
        }
        if (mPreviewView != null) {
            mContainer.removeView(mPreviewView);
            mPreviewView = null;
        }
        if (mPreviewSurface != null) {
            mPreviewSurface.release();
            mPreviewSurface = null;
        }
        // With the listener gone, a pending notify runnable or frame in onFrame is dropped.
        mListener = null;
    }

    @Override
    public boolean setFlashTorch(boolean turnOn) {
        // mSession is null before onConfigured and after stopPreview, so the torch fails then and
        // the call returns false.
        if (!mFlashAvailable || mSession == null) {
            return false;
        }
        // The builder is shared, so the torch setting stays in every later repeating request.
        mRequest.set(CaptureRequest.FLASH_MODE, turnOn ? CaptureRequest.FLASH_MODE_TORCH : CaptureRequest.FLASH_MODE_OFF);
        try {
            mSession.setRepeatingRequest(mRequest.build(), null, mCameraHandler);
            return true;
        } catch (CameraAccessException | IllegalStateException e) {
            Log.e(TAG, "torch not switched", e);
            return false;
        }
    }

    private void createSession() {
        try {
            // Both surfaces are targets, so each preview frame reaches the screen and the reader.
            mRequest = mCamera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            mRequest.addTarget(mPreviewSurface);
            mRequest.addTarget(mImageReader.getSurface());
            mRequest.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            // The session's surface list must contain every target the request uses.
            mCamera.createCaptureSession(Arrays.asList(mPreviewSurface, mImageReader.getSurface()),
                    new CameraCaptureSession.StateCallback() {
                        @Override
                        public void onConfigured(CameraCaptureSession session) {
                            // The camera was closed by a disconnect or an error before
                            // configuration finished, so the session is not used.
                            if (mCamera == null) {
                                return;
                            }
                            mSession = session;
                            try {
                                session.setRepeatingRequest(mRequest.build(), null, mCameraHandler);
                                notifyStarted();
                            } catch (CameraAccessException | IllegalStateException e) {
                                Log.e(TAG, "preview not started", e);
                                notifyError();
                            }
                        }

                        @Override
                        public void onConfigureFailed(CameraCaptureSession session) {
                            notifyError();
                        }
                    }, mCameraHandler);
        } catch (CameraAccessException | IllegalStateException e) {
            Log.e(TAG, "session not created", e);
            notifyError();
        }
    }

    /**
     * Packs the luminance plane of a YUV_420_888 frame into width * height bytes.
     */
    void onFrame(Image image) {
        try {
            // Read once into a local, because stopPreview may clear the field from another thread
            // mid-frame.
            PreviewHelperListener listener = mListener;
            if (listener == null) {
                return;
            }
            int width = image.getWidth();
            int height = image.getHeight();
            Image.Plane luminance = image.getPlanes()[0];
            ByteBuffer buffer = luminance.getBuffer();
            // Rows may be padded. For example, with width 640 and rowStride 704, pixel (row 2, col
            // 5) is read at 2*704+5 = 1413 and stored at 2*640+5 = 1285.
            int rowStride = luminance.getRowStride();
            int pixelStride = luminance.getPixelStride();
            byte[] data = new byte[width * height];
            for (int row = 0; row < height; row++) {
                for (int col = 0; col < width; col++) {
                    // The absolute get leaves the buffer position unchanged.
                    data[row * width + col] = buffer.get(row * rowStride + col * pixelStride);
                }
            }
            listener.onPreviewImageReady(data, width, height, "Y800");
        } finally {
            // Runs on every path, so the reader always gets its image slot back.
            image.close();
        }
    }

    private static String findBackCamera(CameraManager manager) throws CameraAccessException {
        String[] ids = manager.getCameraIdList();
        for (String id : ids) {
            Integer facing = manager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
            if (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK) {
                return id;
            }
        }
        // Without a back-facing lens, the first camera is used; with no cameras at all,
        // startPreview reports an error.
        return ids.length > 0 ? ids[0] : null;
    }

    /**
     * The largest frame size at most MAX_FRAME_WIDTH wide, or 640x480 when the camera lists none.
     */
    private static Size chooseFrameSize(CameraCharacteristics characteristics) {
        // Picks the largest area among sizes no wider than the cap. For example, 1920x1080,
        // 1280x720 and 640x480 give 1280x720: 1920 is too wide, and 921600 beats 307200.
        Size best = null;
        StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        Size[] sizes = map == null ? null : map.getOutputSizes(ImageFormat.YUV_420_888);
        if (sizes != null) {
            for (Size size : sizes) {
                if (size.getWidth() <= MAX_FRAME_WIDTH
                        && (best == null || size.getWidth() * size.getHeight() > best.getWidth() * best.getHeight())) {
                    best = size;
                }
            }
        }
        return best != null ? best : new Size(640, 480);
    }

    private void notifyStarted() {
        // The listener is read when the runnable runs, so a stopPreview in between drops the start
        // notice.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onPreviewStarted(mPreviewView);
                }
            }
        });
    }

    private void notifyError() {
        // Every failure path ends here with the same CameraNotOpened error.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onError(PreviewError.CameraNotOpened);
                }
            }
        });
    }
}
