/*
 * Error kinds that a preview helper reports to its listener.
 */
package com.si.dreamland.camera;

public enum PreviewError {
    CameraNotOpened,
    AutoFocusFailed
}
