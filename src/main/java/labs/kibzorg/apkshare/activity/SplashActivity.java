/*
 * Shows a full-screen splash whose progress bar fills over three seconds, then opens HomeActivity
 * and finishes. onCreate sets up the view and handler, and startCountdown creates the share
 * directory and posts the timer start one second later. Back press or destruction removes the
 * pending post and cancels the timer so home is not opened afterwards.
 */
package labs.kibzorg.apkshare.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import app.share.ShareUtils;

import labs.kibzorg.apksharev2.R;

public class SplashActivity extends Activity {
    private ProgressBar progressBar;
    private Runnable launchRunnable = new Runnable() {
        @Override
        public void run() {
            launchHome();
        }
    };
    private Handler handler;
    private CountDownTimer countDownTimer;

    private void launchHome() {
        startActivity(new Intent(SplashActivity.this, HomeActivity.class));
        this.finish();
    }

    private void startCountdown() {
        // Creates the share directory, when one is defined, before home needs it.
        if (ShareUtils.shareDir != null)
            ShareUtils.shareDir.mkdirs();

        progressBar.setMax(100);
        progressBar.setProgress(0);
        // Ticks every 5 ms over 3000 ms; with 1500 ms left, onTick sets (3000 - 1500) * 100 / 3000
        // = 50.
        countDownTimer = new CountDownTimer(3000, 5) {
            @Override
            public void onFinish() {
                progressBar.setProgress(99);
                launchHome();
            }

            @Override
            public void onTick(long millisUntilFinished) {
                int progress =
                        (int) ((3000 - millisUntilFinished) * 100 / 3000);
                progressBar.setProgress(progress);
                progressBar.setVisibility(View.VISIBLE);
            }
        };
        //Start the countdown after a short delay
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                countDownTimer.start();
            }
        }, 1000);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (null != handler) {
            // Drops the pending start of the countdown too.
            handler.removeCallbacksAndMessages(null);
        }
        if (null != countDownTimer) {
            countDownTimer.cancel();
        }
    }

    @Override
    protected void onDestroy() {
        // A recreated splash starts its own countdown, so this one's must not open home too.
        handler.removeCallbacksAndMessages(null);
        countDownTimer.cancel();
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Hides the status and navigation bars before the layout is set; the layout flags keep
        // content sized as if the bars were absent.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LOW_PROFILE
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
        );
        super.onCreate(savedInstanceState);
        //attach the layout to this activity
        setContentView(R.layout.activity_splash);
        progressBar = findViewById(R.id.activeProgress);
        ImageView imageView = findViewById(R.id.title);
        imageView.setImageResource(R.drawable.aspro_title);
        handler = new Handler();
        startCountdown();
    }
}
