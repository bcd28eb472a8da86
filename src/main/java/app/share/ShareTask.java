/*
 * Runs one of two jobs on an AsyncTask, chosen by TaskType. One job lists installed packages as
 * new AppInfo objects. The other copies the APK of each app handed in through setApps to a file
 * named after its package. For GENERATE_APK, setApps must be called before execute, because the
 * background thread reads the list. Both jobs return a List<AppInfo> typed as Object, which the
 * caller casts back.
 */
package app.share;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.model.AppInfo;

/**
 * Reads the installed apps, or copies the APKs of the given apps into ShareUtils.shareDir, off
 * the main thread. The callback gets the result on the main thread, after the dialog is dismissed.
 */
public class ShareTask extends AsyncTask<Void, Void, Object> {

    public enum TaskType {
        GET_INSTALLED_APPS, GENERATE_APK
    }

    public interface TaskCallback {
        void onResult(Object result);
    }

    private final Activity activity;
    private final String message;
    private final TaskType type;
    private final boolean showDialog;
    private final TaskCallback callback;
    /**
     * Empty by default, so GENERATE_APK without setApps copies nothing and returns an empty list.
     */
    private List<AppInfo> apps = new ArrayList<>();
    private ProgressDialog dialog;

    public ShareTask(Activity activity, String message, TaskType type, boolean showDialog, TaskCallback callback) {
        this.activity = activity;
        this.message = message;
        this.type = type;
        this.showDialog = showDialog;
        this.callback = callback;
    }

    public void setApps(List<AppInfo> apps) {
        this.apps = apps;
    }

    @Override
    protected void onPreExecute() {
        if (showDialog) {
            // Indeterminate and not cancelable, so the user can't dismiss it before onPostExecute
            // does.
            dialog = ProgressDialog.show(activity, null, message, true, false);
        }
    }

    @Override
    protected Object doInBackground(Void... params) {
        return type == TaskType.GET_INSTALLED_APPS ? installedApps() : copyApks();
    }

    @Override
    protected void onPostExecute(Object result) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        callback.onResult(result);
    }

    private List<AppInfo> installedApps() {
        PackageManager packageManager = activity.getPackageManager();
        DateFormat dateFormat = DateFormat.getDateInstance();
        List<AppInfo> installed = new ArrayList<>();
        for (PackageInfo info : packageManager.getInstalledPackages(0)) {
            ApplicationInfo application = info.applicationInfo;
            // Packages without application info are skipped rather than listed with no label or
            // icon.
            if (application == null) {
                continue;
            }
            installed.add(new AppInfo(packageManager.getApplicationLabel(application).toString(),
                    info.packageName,
                    packageManager.getApplicationIcon(application),
                    dateFormat.format(new Date(info.firstInstallTime)),
                    application.sourceDir));
        }
        return installed;
    }

    /**
     * An app whose APK can't be read keeps a null uri.
     */
    private List<AppInfo> copyApks() {
        ShareUtils.shareDir.mkdirs();
        for (AppInfo app : apps) {
            // Named by package, for example org.sample.notes.apk, so sharing the same app again
            // overwrites the earlier copy.
            File copy = new File(ShareUtils.shareDir, app.getPackageName() + ".apk");
            try (InputStream in = new FileInputStream(app.getSourceDir());
                 OutputStream out = new FileOutputStream(copy)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                // Reached only after every byte was written without an IOException.
                app.setApkUri(Uri.fromFile(copy));
            } catch (IOException e) {
                // Removes a partial copy; the app's uri is left as it was.
                copy.delete();
            }
        }
        // The same list that was passed in, now updated in place.
        return apps;
    }
}
