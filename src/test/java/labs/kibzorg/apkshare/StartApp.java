/*
 * Drives the real launch path and prints what it finds instead of asserting. It finds the launcher
 * activity through the package manager and moves the main looper's clock past the splash. It then
 * builds the activity the splash started and polls the list until it has an adapter.
 * HomeActivityTest also calls install to register its fake packages.
 */
package labs.kibzorg.apkshare;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import app.model.AppInfo;
import labs.kibzorg.apksharev2.R;

/**
 * Starts the app in Robolectric, which stands in for the device: two sample apps are installed,
 * the launcher activity starts, the splash runs out, and what Home lists is printed.
 * Run it with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        install(context, "org.sample.notes", "Notes");
        install(context, "org.sample.calculator", "calculator");

        // Resolved from the manifest rather than a fixed class name, so a renamed launcher is
        // still found.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity splash = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                .setup().get();
        // Moves Robolectric's main-looper clock five seconds ahead at once, running every post
        // that falls due; no real time passes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        Intent next = shadowOf(splash).getNextStartedActivity();
        Activity home = Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                .setup().get();
        // The listing task runs off the main thread here, so this waits up to 100 tries of 20 ms.
        // Each try idles the looper so the task's result can reach the list.
        for (int i = 0; i < 100 && ((ListView) home.findViewById(R.id.appListView)).getAdapter() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        ListAdapter apps = ((ListView) home.findViewById(R.id.appListView)).getAdapter();
        System.out.println("Home lists " + apps.getCount() + " apps:");
        for (int i = 0; i < apps.getCount(); i++) {
            AppInfo app = (AppInfo) apps.getItem(i);
            System.out.println("  " + app.getAppName() + "  " + app.getPackageName()
                    + "  Installed on " + app.getInstallDate());
        }
    }

    public static void install(Context context, String packageName, String label) throws Exception {
        // The file holds only a short text; the copy code just moves bytes, so no real APK is
        // needed.
        File apk = File.createTempFile(packageName, ".apk");
        try (FileOutputStream out = new FileOutputStream(apk)) {
            out.write(("APK of " + packageName).getBytes("UTF-8"));
        }
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.firstInstallTime = System.currentTimeMillis();
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // getApplicationLabel returns nonLocalizedLabel, so this sets the name the list shows.
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.sourceDir = apk.getPath();
        shadowOf(context.getPackageManager()).installPackage(info);
    }
}
