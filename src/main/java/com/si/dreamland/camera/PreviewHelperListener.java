/*
 * Callbacks receiving preview frames, the started preview view, and errors.
 */
package com.si.dreamland.camera;

import android.view.View;

public interface PreviewHelperListener {
    void onPreviewImageReady(byte[] dataBuffer, int width, int height, String format);
    void onPreviewStarted(View previewView);
    void onError(PreviewError error);
}
