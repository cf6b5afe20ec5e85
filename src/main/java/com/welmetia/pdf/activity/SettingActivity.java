/*
 * Shows the app's settings, stored in the "settings" shared preferences file and built from
 * R.xml.settings, and adds an AppCompat action bar to a PreferenceActivity. It does this by
 * forwarding lifecycle and content-view calls to an AppCompatDelegate. The conversion-server
 * choice decides which of six option checkboxes are enabled: all six for the first server, and
 * with table of contents, grayscale and clean page turned off for the second. Tapping the
 * save-folder entry opens FileExplore, and onResume rewrites that entry's summary so it shows the
 * folder picked there.
 */
package com.welmetia.pdf.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatDelegate;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.welmetia.pdf.controller.FileExplore;
import com.welmetia.pdf.util.FileUtils;

public class SettingActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {

    /**
     * Its key is the same save-folder preference that ConvertFragment reads to find finished
     * files.
     */
    private Preference backupPathPref;
    /**
     * Null until the first getDelegate call creates it, and then the same delegate serves every
     * forwarded call.
     */
    private AppCompatDelegate delegate;
    private ListPreference serverPref;
    private CheckBoxPreference tocPref;
    private CheckBoxPreference noBackgroundPref;
    private CheckBoxPreference grayscalePref;
    private CheckBoxPreference highQualityPref;
    private CheckBoxPreference noImagePref;
    private CheckBoxPreference cleanPagePref;
    /**
     * Positions in the server list's entries. Because these fields are final with constant
     * initializers, they are constant expressions, which lets onPreferenceChange use them as case
     * labels.
     */
    private final int allFeaturesIndex = 0;
    private final int limitedFeaturesIndex = 1;

    /**
     * For example, with a stored folder of "/sdcard/PDF" the summary becomes the localized
     * description, a space, then "/sdcard/PDF".
     */
    private void updateBackupSummary() {
        backupPathPref.setSummary(getString(R.string.convertweb_backup_path_description) + " " + FileUtils.getStringPref(this, "pdf_key_prefs_name_folder_save_data"));
    }

    /**
     * Created lazily with a null callback, so whichever forwarded method runs first builds it.
     */
    private AppCompatDelegate getDelegate() {
        if (null == this.delegate) {
            this.delegate = AppCompatDelegate.create(this, null);
        }
        return this.delegate;
    }

    public ActionBar getSupportActionBar() {
        return this.getDelegate().getSupportActionBar();
    }

    /**
     * The content-view overloads and this method route through the delegate, so AppCompat's decor
     * and action bar wrap the content.
     */
    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params) {
        this.getDelegate().addContentView(view, params);
    }

    @Override
    public MenuInflater getMenuInflater() {
        return this.getDelegate().getMenuInflater();
    }

    @Override
    public void invalidateOptionsMenu() {
        this.getDelegate().invalidateOptionsMenu();
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        this.getDelegate().onConfigurationChanged(config);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // AppCompat needs installViewFactory and the delegate's onCreate to run before
        // super.onCreate; the action bar set up below depends on this.
        this.getDelegate().installViewFactory();
        this.getDelegate().onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
        // Has to come before addPreferencesFromResource, so that the preferences are read from and
        // saved to the "settings" file.
        getPreferenceManager().setSharedPreferencesName("settings");
        addPreferencesFromResource(R.xml.settings);
        this.getSupportActionBar().setTitle(getString(R.string.convertweb_action_settings));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        backupPathPref = findPreference("pdf_key_prefs_name_folder_save_data");
        serverPref = (ListPreference) findPreference("key_server_convert");
        tocPref = (CheckBoxPreference) findPreference("pdf_key_prefs_toc");
        noBackgroundPref = (CheckBoxPreference) findPreference("pdf_key_prefs_nobackground");
        grayscalePref = (CheckBoxPreference) findPreference("pdf_key_prefs_grayscale");
        highQualityPref = (CheckBoxPreference) findPreference("pdf_key_prefs_highquality");
        noImagePref = (CheckBoxPreference) findPreference("pdf_key_prefs_noimage");
        cleanPagePref = (CheckBoxPreference) findPreference("pdf_key_prefs_cleanpage");
        backupPathPref.setOnPreferenceClickListener(this);
        serverPref.setOnPreferenceChangeListener(this);
        // The initial state comes from the stored server value. "1000" enables all six options,
        // and any other stored value gives the limited set that onPreferenceChange uses for the
        // second entry.
        if (FileUtils.getStringPref(this, "key_server_convert").equals("1000")) {
            tocPref.setEnabled(true);
            noBackgroundPref.setEnabled(true);
            grayscalePref.setEnabled(true);
            highQualityPref.setEnabled(true);
            noImagePref.setEnabled(true);
            cleanPagePref.setEnabled(true);
        } else {
            tocPref.setEnabled(false);
            noBackgroundPref.setEnabled(true);
            grayscalePref.setEnabled(false);
            highQualityPref.setEnabled(true);
            noImagePref.setEnabled(true);
            cleanPagePref.setEnabled(false);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The delegate is told after the activity's own teardown, the same order used for onStop.
        this.getDelegate().onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            // The up arrow closes the screen, returning to whatever activity started it.
            case android.R.id.home:
                finish();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        this.getDelegate().onPostCreate(savedInstanceState);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        this.getDelegate().onPostResume();
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // findIndexOfValue returns -1 for a value not in the list, which matches no case, so the
        // checkboxes keep their state. For example, choosing the entry at position 1 disables
        // table of contents, grayscale and clean page and keeps no-background, high-quality and
        // no-image enabled.
        if (preference == serverPref) {
            String value = newValue.toString();
            int index = serverPref.findIndexOfValue(value);

            switch (index) {
                case allFeaturesIndex:
                    tocPref.setEnabled(true);
                    noBackgroundPref.setEnabled(true);
                    grayscalePref.setEnabled(true);
                    highQualityPref.setEnabled(true);
                    noImagePref.setEnabled(true);
                    cleanPagePref.setEnabled(true);
                    break;

                case limitedFeaturesIndex:
                    tocPref.setEnabled(false);
                    noBackgroundPref.setEnabled(true);
                    grayscalePref.setEnabled(false);
                    highQualityPref.setEnabled(true);
                    noImagePref.setEnabled(true);
                    cleanPagePref.setEnabled(false);
                    break;
            }
            // Returning true accepts the change, so the new server value is saved. Any other
            // preference with this listener is rejected.
            return true;
        }
        return false;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        boolean handled = true;
        // FileExplore is opened with its mode extra and a flag asking it to show a set-folder
        // action. The summary is refreshed in onResume when this screen returns.
        if (preference.equals(backupPathPref)) {
            Intent intentExplore = new Intent(this, FileExplore.class);
            intentExplore.putExtra("file_explore", 4);
            intentExplore.putExtra("is_show_set_folder", true);
            startActivity(intentExplore);
        } else {
            handled = false;
        }
        return handled;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on each return to the screen, so a folder chosen in FileExplore shows up without
        // reloading.
        updateBackupSummary();
    }

    @Override
    protected void onStop() {
        super.onStop();
        this.getDelegate().onStop();
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        this.getDelegate().setTitle(title);
    }

    @Override
    public void setContentView(int layoutResID) {
        this.getDelegate().setContentView(layoutResID);
    }

    @Override
    public void setContentView(View view) {
        this.getDelegate().setContentView(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        this.getDelegate().setContentView(view, params);
    }

}
