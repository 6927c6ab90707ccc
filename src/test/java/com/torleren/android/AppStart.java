/*
 * Launches the app from its package's launch intent under Robolectric and builds the resulting
 * MainActivity. It runs the main looper for about a second so startup work can post follow-ups,
 * then follows at most one activity that MainActivity started, building it from the recorded
 * intent. Finally it prints the resumed activity's class name and, through the recursive print,
 * every non-empty text shown in its window.
 */
package com.torleren.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The start command (tools/start.sh), not a test: Robolectric creates TutusApplication, launches the
 * manifest's launcher activity, follows the activity it starts, and prints the visible texts.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // Twenty rounds of idle plus a 50 ms sleep give about one second of wall time, so
        // background threads can post results that the next idle then runs.
        for (int i = 0; i < 20; i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50); }
        // Only the first started intent is followed, so a chain of two forwards ends on the
        // intermediate screen.
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (next != null) {
            ActivityController<? extends Activity> c = Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
            activity = c.setup().get();
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("== Resumed screen: " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView());
    }

    static void print(View v) {
        // isShown is false when this view or any ancestor is not visible, so a hidden subtree is
        // skipped whole.
        if (!v.isShown()) return;
        // Buttons and EditTexts are TextView subclasses and print too; empty texts are skipped.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            System.out.println("  [" + v.getClass().getSimpleName() + "] " + ((TextView) v).getText());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
    }
}
