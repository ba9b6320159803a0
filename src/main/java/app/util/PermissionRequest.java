/*
 * Pairs a request code with the callback to run when the system answers that request;
 * LocationUtils creates these and keeps them in its pending list.
 */
package app.util;

/**
 * A runtime permission request waiting for its result in NetworkActivity.onRequestPermissionsResult.
 */
public class PermissionRequest {
    public int requestCode;
    public PermissionCallback callback;

    public PermissionRequest(int requestCode, PermissionCallback callback) {
        this.requestCode = requestCode;
        this.callback = callback;
    }

    public interface PermissionCallback {
        void onGranted();

        void onDenied();
    }
}
