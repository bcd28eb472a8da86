/*
 * Checks and requests WRITE_EXTERNAL_STORAGE through one process-wide instance. That instance
 * remembers which activity asked, so the result that activity later passes in can raise a denial
 * toast on it. requestStoragePermission has to come first. Results with another request code, or
 * with no request pending, are dropped.
 */
package app.share;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Asks for write access to external storage, and tells the user of a denial through the activity
 * that asked.
 */
public class PermissionHelper {

    private static final int STORAGE_REQUEST = 101;
    private static PermissionHelper instance;

    /**
     * Set only when a request is really sent, and cleared after its result, so a repeated result
     * with the same code does nothing.
     */
    private Activity requester;

    private PermissionHelper() {
    }

    public static synchronized PermissionHelper getInstance() {
        if (instance == null) {
            instance = new PermissionHelper();
        }
        return instance;
    }

    public boolean hasStoragePermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    public void requestStoragePermission(Activity activity) {
        if (!hasStoragePermission(activity)) {
            requester = activity;
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, STORAGE_REQUEST);
        }
    }

    public void handlePermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != STORAGE_REQUEST || requester == null) {
            return;
        }
        // An empty grant array counts as a denial, just like an explicit refusal.
        if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(requester, "Storage permission denied: APKs can't be saved",
                    Toast.LENGTH_LONG).show();
        }
        requester = null;
    }
}
