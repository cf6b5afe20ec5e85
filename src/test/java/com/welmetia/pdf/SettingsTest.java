package com.welmetia.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;

import com.welmetia.pdf.activity.SettingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void serverChoiceEnablesOrDisablesOptions() {
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertNotNull(activity.getSupportActionBar());
        ListPreference server = (ListPreference) activity.findPreference("key_server_convert");
        server.getOnPreferenceChangeListener().onPreferenceChange(server, "1001");
        assertFalse(activity.findPreference("pdf_key_prefs_toc").isEnabled());
        assertTrue(activity.findPreference("pdf_key_prefs_highquality").isEnabled());
        server.getOnPreferenceChangeListener().onPreferenceChange(server, "1000");
        assertTrue(activity.findPreference("pdf_key_prefs_toc").isEnabled());
    }
}
