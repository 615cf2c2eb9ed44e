/*
 * Stand-in for the ZBar Android binding (net.sourceforge.zbar): a camera frame. Y800 is 8-bit
 * grey, one byte a pixel; the YUV frame formats of the camera (NV21, YV12, YUV420P, ...) start with
 * that luminance plane, which convert("Y800") keeps.
 */
package net.sourceforge.zbar;

import java.util.Arrays;

public class Image {
    private final int mWidth;
    private final int mHeight;
    private final String mFormat;
    private byte[] mData;

    public Image(int width, int height, String format) {
        mWidth = width;
        mHeight = height;
        mFormat = format;
    }

    public void setData(byte[] data) {
        mData = data;
    }

    public byte[] getData() {
        return mData;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public Image convert(String format) {
        if (!"Y800".equals(format)) {
            throw new UnsupportedOperationException("unsupported conversion " + mFormat + " -> " + format);
        }
        Image grey = new Image(mWidth, mHeight, format);
        grey.setData(Arrays.copyOf(mData, mWidth * mHeight));
        return grey;
    }
}
