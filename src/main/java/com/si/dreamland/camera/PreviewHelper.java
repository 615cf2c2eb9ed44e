/*
 * Interface to start and stop a camera preview and toggle torch.
 */
package com.si.dreamland.camera;

import android.view.ViewGroup;

public interface PreviewHelper {
    void startPreview(PreviewHelperListener listener, ViewGroup previewContainer);
    void stopPreview();
    boolean setFlashTorch(boolean turnOn);
}
