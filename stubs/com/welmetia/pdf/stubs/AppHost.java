package com.welmetia.pdf.stubs;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.welmetia.pdf.activity.MainActivity;
import com.welmetia.pdf.activity.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * STAND-IN for the device (the host's part only), run by the README's start command: starts the
 * conversion server stand-in and points the app's server settings at it, launches the launcher
 * activity under Robolectric, prints what its first screen shows, then stops the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    @Test
    public void launch() throws Exception {
        ConvertServer server = new ConvertServer();
        server.pointAppHere();
        // Like a device's, background tasks run to their end before the screen is read.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            System.out.println("== " + activity.getTitle() + " (conversion server stand-in at " + server.baseUrl() + ")");
            System.out.println("URL field: " + ((EditText) activity.findViewById(R.id.convert_manager_edt_url)).getHint());
            System.out.println("Button: " + ((Button) activity.findViewById(R.id.convert_manager_btn_convert)).getText());
            ListView list = activity.findViewById(R.id.convertweb_file_manager_listview);
            TextView empty = activity.findViewById(R.id.convertweb_file_manager_txt_inform);
            System.out.println("Saved PDFs: " + (empty.getVisibility() == View.VISIBLE ? empty.getText() : list.getCount() + " file(s)"));
            for (int i = 0; list.getAdapter() != null && i < list.getCount(); i++) {
                System.out.println("  " + list.getItemAtPosition(i));
            }
        } finally {
            server.stop();
        }
    }
}
