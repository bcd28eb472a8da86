/*
 * Holds what the app list shows and shares for one installed app: five values fixed when
 * ShareTask.installedApps builds it, plus two mutable ones, the selection flag and the APK uri
 * that ShareTask.copyApks sets once a copy is complete. copyApks is handed these same instances,
 * so those two fields change in place.
 */
package app.model;

import android.graphics.drawable.Drawable;
import android.net.Uri;

/**
 * One installed app. The APK uri stays null until the app's APK was copied for sharing.
 */
public class AppInfo {

    private final String appName;
    private final String packageName;
    private final Drawable icon;
    private final String installDate;
    /**
     * The file copyApks reads the APK bytes from, taken from ApplicationInfo.sourceDir.
     */
    private final String sourceDir;
    private boolean selected;
    private Uri apkUri;

    public AppInfo(String appName, String packageName, Drawable icon, String installDate, String sourceDir) {
        this.appName = appName;
        this.packageName = packageName;
        this.icon = icon;
        this.installDate = installDate;
        this.sourceDir = sourceDir;
    }

    public String getAppName() {
        return appName;
    }

    public String getPackageName() {
        return packageName;
    }

    public Drawable getIcon() {
        return icon;
    }

    public String getInstallDate() {
        return installDate;
    }

    /**
     * Where the installed APK lies.
     */
    public String getSourceDir() {
        return sourceDir;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public Uri getApkUri() {
        return apkUri;
    }

    public void setApkUri(Uri apkUri) {
        this.apkUri = apkUri;
    }
}
