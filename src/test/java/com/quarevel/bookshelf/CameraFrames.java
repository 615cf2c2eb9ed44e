/*
 * Makes a real ImageReader's preview listener receive QR-code frames. Registering a listener
 * records that reader, listener and handler in static fields guarded by the class lock. post
 * renders a luminance frame of the reader's size, stores it and posts the listener's
 * onImageAvailable on the handler's thread. The listener's acquireLatestImage then wraps the
 * stored frame in a Frame. reset clears all of this shared state.
 */
package com.quarevel.bookshelf;

import android.graphics.ImageFormat;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowImageReader;

import java.nio.ByteBuffer;

/**
 * The host's camera frames: the preview's ImageReader gets, as from a camera, frames that show a
 * QR code made with ZXing's encoder. Install with @Config(shadows = CameraFrames.class).
 */
@Implements(ImageReader.class)
public class CameraFrames extends ShadowImageReader {

    /**
     * These fields are static so that post, which has no instance, can reach the last registered
     * reader. The static synchronized methods take the same CameraFrames class lock as the blocks
     * below.
     */
    private static ImageReader sReader;
    private static ImageReader.OnImageAvailableListener sListener;
    private static Handler sHandler;
    private static byte[] sFrame;

    @RealObject
    private ImageReader mReal;

    /**
     * Only the latest registration is kept, whichever reader makes it. Registering a null listener
     * makes post return false.
     */
    @Implementation
    protected void setOnImageAvailableListener(ImageReader.OnImageAvailableListener listener, Handler handler) {
        synchronized (CameraFrames.class) {
            sReader = mReal;
            sListener = listener;
            sHandler = handler;
        }
    }

    /**
     * Returns null until a post has stored a frame. After that, each call builds a new Frame over
     * the same bytes until the next post.
     */
    @Implementation
    protected Image acquireLatestImage() {
        synchronized (CameraFrames.class) {
            return sFrame == null ? null : new Frame(sFrame, mReal.getWidth(), mReal.getHeight());
        }
    }

    /**
     * Hands one frame showing the code to the preview that listens; false while no preview listens.
     */
    public static synchronized boolean post(String code) {
        // A handler whose looper thread has ended could never run the callback, so post reports
        // false.
        if (sListener == null || sHandler == null || !sHandler.getLooper().getThread().isAlive()) {
            return false;
        }
        // The frame is stored before the callback is posted, so the listener's acquireLatestImage
        // finds it.
        sFrame = qrFrame(code, sReader.getWidth(), sReader.getHeight());
        // Copied to locals so the posted lambda keeps these values even if reset clears the fields
        // before it runs.
        final ImageReader reader = sReader;
        final ImageReader.OnImageAvailableListener listener = sListener;
        return sHandler.post(() -> listener.onImageAvailable(reader));
    }

    /**
     * Host.startApp calls this before each start, so a listener left from an earlier activity is
     * not called.
     */
    public static synchronized void reset() {
        sReader = null;
        sListener = null;
        sHandler = null;
        sFrame = null;
    }

    /** The luminance of a white frame with the code in black at its centre. */
    private static byte[] qrFrame(String code, int width, int height) {
        byte[] y = new byte[width * height];
        java.util.Arrays.fill(y, (byte) 0xff);
        try {
            // The code takes three quarters of the shorter side and is centred. For example,
            // 640x480 gives a side of 360, a left offset of 140 and a top offset of 60.
            int side = Math.min(width, height) * 3 / 4;
            BitMatrix matrix = new QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, side, side);
            int left = (width - side) / 2;
            int top = (height - side) / 2;
            for (int row = 0; row < side; row++) {
                for (int col = 0; col < side; col++) {
                    // BitMatrix.get takes the column first. Set modules become black (0) at the
                    // row-major index into the width-wide buffer.
                    if (matrix.get(col, row)) {
                        y[(top + row) * width + left + col] = 0;
                    }
                }
            }
        } catch (WriterException e) {
            // An encoding failure surfaces as a bad argument to the caller of post.
            throw new IllegalArgumentException(e);
        }
        return y;
    }

    /** A YUV_420_888 frame of which the preview reads the luminance plane. */
    private static class Frame extends Image {
        private final byte[] mLuminance;
        private final int mWidth;
        private final int mHeight;

        Frame(byte[] luminance, int width, int height) {
            mLuminance = luminance;
            mWidth = width;
            mHeight = height;
        }

        @Override
        public int getFormat() {
            return ImageFormat.YUV_420_888;
        }

        @Override
        public int getWidth() {
            return mWidth;
        }

        @Override
        public int getHeight() {
            return mHeight;
        }

        @Override
        public long getTimestamp() {
            // Each call reads the clock anew, so repeated calls on one frame give different times.
            return System.nanoTime();
        }

        @Override
        public int getTransform() {
            return 0;
        }

        @Override
        public int getScalingMode() {
            return 0;
        }

        /**
         * A single plane holds the packed luminance, matching qrFrame's layout: its row stride
         * equals the width and its pixel stride is 1.
         */
        @Override
        public Plane[] getPlanes() {
            return new Plane[]{new Plane() {
                @Override
                public int getRowStride() {
                    return mWidth;
                }

                @Override
                public int getPixelStride() {
                    return 1;
                }

                @Override
                public ByteBuffer getBuffer() {
                    // Each call wraps the same array as the stored frame at acquire time. A later
                    // post assigns a new array and leaves this one as it was.
                    return ByteBuffer.wrap(mLuminance);
                }
            }};
        }

        /**
         * There is nothing to release, since the data is a plain array.
         */
        @Override
        public void close() {
        }
    }
}
