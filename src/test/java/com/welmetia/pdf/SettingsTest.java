/*
 * Robolectric tests for SettingActivity and the FileExplore folder picker. The first test picks
 * conversion server "1001" and then "1000" through the server list's change listener. It checks
 * that three options are disabled and then enabled again, that a checkbox is saved, and that a new
 * activity reads the stored choice. The second test starts the picker from the folder preference,
 * browses, and saves a subfolder, which the settings summary then shows. The third test taps
 * during scans that have not finished and saves a folder path that cannot be created. All list
 * contents are read through names().
 */
package com.welmetia.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.widget.ListView;

import com.welmetia.pdf.activity.R;
import com.welmetia.pdf.activity.SettingActivity;
import com.welmetia.pdf.util.FileUtils;
import com.welmetia.pdf.controller.FileExplore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Settings and the folder picker. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * These are the keys that server "1001" disables; assertLimited also requires
     * pdf_key_prefs_highquality to stay enabled in both states.
     */
    private static final String[] LIMITED = {"pdf_key_prefs_toc", "pdf_key_prefs_grayscale", "pdf_key_prefs_cleanpage"};

    @Before
    public void setUp() {
        // Each test starts with AsyncTask work running inline on the calling thread, so a list is
        // already filled when setup() returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private void assertLimited(SettingActivity activity, boolean limited) {
        for (String key : LIMITED) {
            // The key is the assertion message, so a failure names the preference that is in the
            // wrong state.
            assertEquals(key, !limited, activity.findPreference(key).isEnabled());
        }
        assertTrue(activity.findPreference("pdf_key_prefs_highquality").isEnabled());
    }

    @Test
    public void serverChoiceEnablesOrDisablesOptionsAndOptionsAreSaved() {
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertNotNull(activity.getSupportActionBar());
        assertLimited(activity, false);
        ListPreference server = (ListPreference) activity.findPreference("key_server_convert");
        // Calling the listener does not store the value, so setValue follows; the listener must
        // return true so that a real change would be accepted.
        assertTrue(server.getOnPreferenceChangeListener().onPreferenceChange(server, "1001"));
        server.setValue("1001");
        assertLimited(activity, true);
        // Only the listener sees "1000"; the stored value stays "1001", while the screen must
        // already be unlimited.
        server.getOnPreferenceChangeListener().onPreferenceChange(server, "1000");
        assertLimited(activity, false);
        ((CheckBoxPreference) activity.findPreference("pdf_key_prefs_external_reader")).setChecked(true);
        assertTrue(FileUtils.getBooleanPref(activity, "pdf_key_prefs_external_reader"));

        // A new activity is limited because it starts from the stored "1001", not from the last
        // listener call.
        assertLimited(Robolectric.buildActivity(SettingActivity.class).setup().get(), true);
    }

    @Test
    public void folderPickerBrowsesAndSavesTheFolder() throws Exception {
        File root = new File(FileUtils.getDefaultFolder());
        new File(root, "sub").mkdirs();
        new File(root, "a.pdf").createNewFile();
        // b.txt must never be listed: only folders, PDFs and the "..." entry appear.
        new File(root, "b.txt").createNewFile();
        ActivityController<SettingActivity> settings = Robolectric.buildActivity(SettingActivity.class).setup();
        Preference folderPref = settings.get().findPreference("pdf_key_prefs_name_folder_save_data");
        folderPref.getOnPreferenceClickListener().onPreferenceClick(folderPref);
        // Robolectric records the started intent without launching anything, so the test builds
        // FileExplore from that intent itself.
        Intent explore = shadowOf(settings.get()).getNextStartedActivity();
        FileExplore picker = Robolectric.buildActivity(FileExplore.class, explore).setup().get();
        ListView list = picker.findViewById(R.id.file_explore_ls_file);
        // Position 0 is "...", 1 is a.pdf, 2 is sub; a click at position 2 therefore opens sub.
        assertEquals("[..., a.pdf, sub]", names(list));
        list.performItemClick(null, 2, 2);
        // Idling the main looper delivers the posted result so the list is updated before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[...]", names(list));
        // Tapping "..." at position 0 leads back to the root listing checked next.
        list.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[..., a.pdf, sub]", names(list));
        list.performItemClick(null, 2, 2);
        shadowOf(Looper.getMainLooper()).idle();
        picker.findViewById(R.id.file_explore_btn_use_this_folder).performClick();
        assertTrue(picker.isFinishing());

        String sub = new File(root, "sub").getAbsolutePath();
        assertEquals(sub, FileUtils.getStringPref(picker, "pdf_key_prefs_name_folder_save_data"));
        // The summary is read after a pause and resume, and it must end with a space and then the
        // saved path.
        settings.pause().resume();
        assertTrue(folderPref.getSummary().toString().endsWith(" " + sub));
    }

    @Test
    public void pickerBearsATapDuringAScanAndAFolderItCannotMake() throws Exception {
        File root = new File(FileUtils.getDefaultFolder());
        new File(root, "sub").mkdirs();
        List<Runnable> scans = new ArrayList<>();
        // Scans are now queued instead of run, so taps can arrive while a scan is still pending.
        ShadowPausedAsyncTask.overrideExecutor(scans::add);
        FileExplore picker = Robolectric.buildActivity(FileExplore.class).setup().get();
        ListView list = picker.findViewById(R.id.file_explore_ls_file);
        // This runs only the scan queued by setup(); after idling, the root listing is shown.
        scans.remove(0).run();
        shadowOf(Looper.getMainLooper()).idle();
        // The two taps each queue a scan before either one runs; after both run in order, the list
        // must show the root again.
        list.performItemClick(null, 1, 1);
        list.performItemClick(null, 0, 0);
        scans.forEach(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[..., sub]", names(list));

        // Because a regular file named "file" exists, the saved folder file/missing can never be
        // created.
        File blocker = new File(root, "file");
        blocker.createNewFile();
        FileUtils.putStringPref(picker, "pdf_key_prefs_name_folder_save_data", new File(blocker, "missing").getAbsolutePath());
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        picker = Robolectric.buildActivity(FileExplore.class).setup().get();
        // The picker must still open and show only the "..." entry.
        assertEquals("[...]", names(picker.findViewById(R.id.file_explore_ls_file)));
    }

    private static String names(ListView list) {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.getCount(); i++) {
            // The items are joined with ", " inside brackets, e.g. "...", "a.pdf", "sub" gives
            // "[..., a.pdf, sub]"; an empty list gives "[]".
            names.append(i == 0 ? "" : ", ").append(list.getItemAtPosition(i));
        }
        return "[" + names + "]";
    }
}
