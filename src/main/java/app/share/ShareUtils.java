/*
 * Builds and starts the app's outgoing intents. Static helpers send APK copies through a chooser,
 * show the update dialog and open a feedback mail. Instance helpers open, inspect or uninstall one
 * package by name, and hide the soft keyboard. shareDir is also the folder ShareTask.copyApks
 * writes its copies into.
 */
package app.share;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import labs.kibzorg.apksharev2.R;

/**
 * Sharing of APK copies, the dialogs and intents of the app's menus, and the actions on one
 * installed app.
 */
public class ShareUtils {

    private static final String APK_TYPE = "application/vnd.android.package-archive";

    /**
     * The folder on external storage that the APK copies go to.
     */
    public static File shareDir = new File(Environment.getExternalStorageDirectory(), "SharedApks");

    /**
     * One path is sent with ACTION_SEND, several with ACTION_SEND_MULTIPLE, through a chooser.
     */
    public static void shareApks(Activity activity, List<String> paths) {
        ArrayList<Uri> uris = new ArrayList<>();
        for (String path : paths) {
            // Each path becomes a file: uri; nothing here checks that the file exists.
            uris.add(Uri.fromFile(new File(path)));
        }
        Intent intent;
        // One path gives ACTION_SEND with a single stream; two or more, or an empty list, give
        // ACTION_SEND_MULTIPLE with the whole list.
        if (uris.size() == 1) {
            intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
        } else {
            intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        }
        intent.setType(APK_TYPE);
        activity.startActivity(Intent.createChooser(intent, "Share via"));
    }

    public static void showUpdateDialog(final Activity activity, String title, String message,
                                        final String url, String buttonText) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(buttonText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The url is parsed only when the button is pressed; the dialog offers no
                        // other button.
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    }
                })
                .show();
    }

    public static void sendFeedbackEmail(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_SENDTO,
                Uri.parse("mailto:" + activity.getString(R.string.feedback_email)));
        intent.putExtra(Intent.EXTRA_SUBJECT, "Feedback on " + activity.getString(R.string.app_name));
        activity.startActivity(Intent.createChooser(intent, "Send feedback"));
    }

    public void openApp(Context context, String packageName) {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(packageName);
        // Null when the package has no launchable activity; a toast then replaces the launch.
        if (launch == null) {
            Toast.makeText(context, "This app can't be opened", Toast.LENGTH_SHORT).show();
        } else {
            context.startActivity(launch);
        }
    }

    public void openAppSettings(Context context, String packageName) {
        // Builds a package: uri such as package:org.sample.notes, which the settings screen uses
        // to pick the app.
        context.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", packageName, null)));
    }

    public void uninstallApp(Context context, String packageName) {
        // The same package: uri asks the system to uninstall; no result is reported back here.
        context.startActivity(new Intent(Intent.ACTION_DELETE,
                Uri.fromParts("package", packageName, null)));
    }

    public void hideKeyboard(Context context, View view) {
        InputMethodManager manager =
                (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
