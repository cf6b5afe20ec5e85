/*
 * Puts the convert screen and the saved-PDF list in one layout, and offers the rate prompt on
 * every creation. It adds one options entry that opens Settings; any other menu item goes to the
 * superclass.
 */
package com.welmetia.pdf.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.welmetia.pdf.controller.RateDialog;

/**
 * Launcher: the convert screen above the list of saved PDFs; the options menu opens Settings.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Id of the only options entry; MainActivityTest clicks item 1, so changing this value breaks
     * that test.
     */
    private static final int MENU_SETTINGS = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.convertweb_main);
        // Runs on every creation, including re-creation after rotation; MainActivityTest shows
        // each call counts a launch and shows the prompt only past its thresholds.
        RateDialog.maybeShowRateDialog(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_SETTINGS, Menu.NONE, R.string.convertweb_action_settings);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_SETTINGS) {
            startActivity(new Intent(this, SettingActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
