/*
 * Asks the user to rate the app once it has seen enough use, keeping its state in the "apprater"
 * preferences. maybeShowRateDialog counts each call as a launch and records the time of the first
 * launch. From the tenth call onward, once five days have passed, it shows the dialog, and it
 * keeps doing so until a choice sets dontshowagain. Rate now opens the store page and No thanks
 * stops further prompts; Remind later only closes the dialog, so the next qualifying call shows it
 * again.
 */
package com.welmetia.pdf.controller;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.welmetia.pdf.activity.R;
import com.welmetia.pdf.util.FileUtils;

public class RateDialog {

    public static void maybeShowRateDialog(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences("apprater", 0);
        if (prefs.getBoolean("dontshowagain", false))
            return;

        SharedPreferences.Editor editor = prefs.edit();
        long launchCount = prefs.getLong("launch_count", 0) + 1;// increase first
        editor.putLong("launch_count", launchCount);
        long firstLaunchDate = prefs.getLong("date_firstlaunch", 0);
        if (firstLaunchDate == 0) {
            firstLaunchDate = System.currentTimeMillis();
            editor.putLong("date_firstlaunch", firstLaunchDate);
        }

        // Wait at least 5 days before opening
        if (launchCount >= 10) {
            // 5*24*60*60*1000 is 432000000 ms, which fits in an int; a first launch at time t
            // allows the dialog from t + 432000000 onward.
            if (System.currentTimeMillis() >= firstLaunchDate + (5 * 24 * 60 * 60 * 1000)) {
                showRateDialog(context, editor);
            }
        }
        // apply runs after showRateDialog returns, so the launch count and first-launch time are
        // saved while the dialog is still open. The buttons later commit dontshowagain through
        // this same editor.
        editor.apply();
    }

    public static void showRateDialog(final Context context, final SharedPreferences.Editor editor) {
        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.convertweb_rate_dialog);
        dialog.setTitle(context.getString(R.string.convertweb_rate_dialog_txt_title) + " " + context.getString(R.string.convertweb_app_name));

        TextView infoText = (TextView) dialog.findViewById(R.id.convertweb_rate_dialog_txt_information);
        FileUtils.setFontFromAsset(context, infoText, "fonts/Roboto-Light.ttf");

        Button btnRateNow = (Button) dialog.findViewById(R.id.convertweb_rate_dialog_btn_rate_now);
        btnRateNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The market: URI opens the store app's page for this package.
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName())));
                if (editor != null) {
                    editor.putBoolean("dontshowagain", true);
                    editor.commit();
                }
                dialog.dismiss();
            }
        });

        Button btnRemindLater = (Button) dialog.findViewById(R.id.convertweb_rate_dialog_btn_remind_late);
        btnRemindLater.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog.dismiss();
            }
        });

        Button btnNoThanks = (Button) dialog.findViewById(R.id.convertweb_rate_dialog_btn_no_thank);
        btnNoThanks.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (editor != null) {
                    editor.putBoolean("dontshowagain", true);
                    editor.commit();
                }
                dialog.dismiss();
            }
        });
        dialog.show();
    }
}
