/*
 * Checks SplashActivity's timed hand-off by advancing the paused main looper's clock rather than
 * waiting. After five seconds of that clock, the splash has filled its progress bar, started
 * HomeActivity and begun finishing. A back press at 0.5 s or at 2 s must leave no activity
 * started.
 */
package labs.kibzorg.apkshare.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import labs.kibzorg.apksharev2.R;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void fillsTheProgressThenOpensHomeAndFinishes() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertNotNull(((ImageView) splash.findViewById(R.id.title)).getDrawable());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        assertEquals(99, ((ProgressBar) splash.findViewById(R.id.activeProgress)).getProgress());
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void backKeepsHomeFromOpening() {
        // In the first second the countdown has not started yet; at two seconds it runs.
        for (long backAfter : new long[]{500, 2000}) {
            // Each pass builds a new splash, so the two delays are checked independently.
            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(backAfter));
            splash.onBackPressed();
            // Five more seconds of clock let any pending hand-off fire before the check.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

            // The message names the delay that failed.
            assertNull("Back after " + backAfter + " ms", shadowOf(splash).getNextStartedActivity());
        }
    }
}
