/*
 * Checks the main screen's launch: the convert and list views, the launch counter, the Settings
 * entry, a shared text filling the URL field, and the rate prompt's thresholds and buttons. The
 * prompt's state lives in the apprater preferences, and each test presets them to reach its case.
 * ShadowDialog's latest dialog shows whether a launch put the prompt up.
 */
package com.welmetia.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.welmetia.pdf.activity.MainActivity;
import com.welmetia.pdf.activity.R;
import com.welmetia.pdf.activity.SettingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The launcher, a shared URL and the rate prompt. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * One day in milliseconds, used to set the first-launch time back.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    private SharedPreferences rater() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("apprater", 0);
    }

    @Test
    public void launcherShowsBothScreensAndOpensSettings() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.convert_manager_edt_url).getVisibility());
        assertEquals("Convert", ((TextView) activity.findViewById(R.id.convert_manager_btn_convert)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.convertweb_file_manager_txt_inform).getVisibility());
        // A first launch on empty preferences stores a count of 1.
        assertEquals(1, rater().getLong("launch_count", 0));
        // Menu item 1 is the Settings entry and starts SettingActivity.
        assertTrue(shadowOf(activity).clickMenuItem(1));
        assertEquals(SettingActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void sharedTextFillsTheFieldWithItsUrl() {
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "Look at this: https://example.com/a?b=1 today");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, send).setup().get();
        assertEquals("https://example.com/a?b=1", ((TextView) activity.findViewById(R.id.convert_manager_edt_url)).getText().toString());
    }

    @Test
    public void ratePromptFromTenthLaunchAfterFiveDays() {
        // Starting from 8, this launch makes 9: enough days have passed, but there are too few
        // launches.
        rater().edit().putLong("launch_count", 8).putLong("date_firstlaunch", System.currentTimeMillis() - 6 * DAY).commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(ShadowDialog.getLatestDialog());
        // The tenth launch, but only four days after the first, so it is still too early.
        rater().edit().putLong("date_firstlaunch", System.currentTimeMillis() - 4 * DAY).commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(ShadowDialog.getLatestDialog());

        // The eleventh launch, six days on, so the prompt appears.
        rater().edit().putLong("date_firstlaunch", System.currentTimeMillis() - 6 * DAY).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Rate now opens the store page for this package, closes the dialog and sets
        // dontshowagain.
        dialog.findViewById(R.id.convertweb_rate_dialog_btn_rate_now).performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Uri.parse("market://details?id=" + activity.getPackageName()), store.getData());
        assertFalse(dialog.isShowing());
        assertTrue(rater().getBoolean("dontshowagain", false));
    }

    @Test
    public void noThanksStopsThePromptForGood() {
        // Far past both thresholds: 20 launches and a first-launch time of 1.
        rater().edit().putLong("launch_count", 20).putLong("date_firstlaunch", 1).commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        ShadowDialog.getLatestDialog().findViewById(R.id.convertweb_rate_dialog_btn_no_thank).performClick();
        // Clears the first dialog, so that a null below means the second launch showed no prompt.
        ShadowDialog.reset();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(ShadowDialog.getLatestDialog());
    }
}
