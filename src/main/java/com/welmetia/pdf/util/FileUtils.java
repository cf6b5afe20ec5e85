/*
 * Static helpers used by the screens: the default folder, size formatting, the app version, URL
 * extraction, keyboard and font setup, access to the private "settings" preferences, and renaming
 * a PDF. getStringPref and renamePdfFile read the same folder key, so the folder stored there
 * decides where a rename takes place.
 */
package com.welmetia.pdf.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Environment;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import java.io.File;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FileUtils {

	public static String getDefaultFolder() {
		return Environment.getExternalStorageDirectory() + "/webtopdf";
	}

	public static String formatFileSize(long bytes, boolean si) {
		// For example, 1536 bytes with si false gives exp 1, prefix "Ki" and "1.5 KiB"; with si
		// true it gives "1.5 kB". The decimal separator follows the default locale.
		int unit = si ? 1000 : 1024;
		if (bytes < unit)
			return bytes + " B";
		// exp is the largest power of unit that does not exceed bytes; exp - 1 then picks the
		// prefix letter.
		int exp = (int) (Math.log(bytes) / Math.log(unit));
		String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1)
				+ (si ? "" : "i");
		return String.format(Locale.getDefault(), "%.1f %sB", bytes
				/ Math.pow(unit, exp), pre);
	}

	public static String getAppVersion(Context context) {
		// Returned unchanged when the package lookup fails.
		String version = "1.0";
		try {
			version = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return version;
	}

	public static String extractUrl(String input) {
		String URL_REGEX = "\\(?\\b(http|https://|www[.])[-A-Za-z0-9+&@#/%?=~_()|!:,.;]*[-A-Za-z0-9+&@#/%=~_()|]";
		String result = input;
		Pattern pattern = Pattern.compile(URL_REGEX, Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(input);
		while (matcher.find()) {
			result = matcher.group();
			if (result.startsWith("(") && result.endsWith(")")) {
				result = result.substring(1, result.length() - 1);
			}
		}
		return result;
	}

	public static void setKeyboardVisible(final Context context,
			final View view, boolean visible) {
		// Both branches request focus and then show or hide the keyboard 100 ms later through the
		// view's message queue.
		if (visible) {
			view.requestFocus();
			view.postDelayed(new Runnable() {
				public void run() {
					InputMethodManager imm = (InputMethodManager) context
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(view, 0);
				}
			}, 100);

		} else {
			view.requestFocus();
			view.postDelayed(new Runnable() {
				public void run() {
					InputMethodManager imm = (InputMethodManager) context
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(view.getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);
				}
			}, 100);
		}
	}

	public static void setFontFromAsset(Context context, TextView textView,
			String assetPath) {
		Typeface typeface = Typeface.createFromAsset(context.getAssets(),
				assetPath);
		textView.setTypeface(typeface);
	}

	/**
	 * Return boolean value from attribute name, or false if the name is null
	 * 
	 * @param context
	 * @param propName
	 */
	public static boolean getBooleanPref(Context context, String propName) {
		SharedPreferences pref = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
		if (propName != null) {
			return pref.getBoolean(propName, false);
		} else {
			return false;
		}
	}

	/**
	 * Save string value to name attribute
	 * 
	 * @param context
	 * @param propName
	 * @param text
	 */
	public static boolean putStringPref(Context context, String propName, String text) {
		SharedPreferences pref = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(propName, text);
		// commit writes synchronously and returns whether the write succeeded.
		return editor.commit();
	}

	/**
	 * Return String value from attribute name
	 * 
	 * @param context
	 * @param propName
	 */
	public static String getStringPref(Context context, String propName) {
		SharedPreferences pref = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
		// The folder key defaults to getDefaultFolder and any other key to "1000"; a null propName
		// throws here, unlike in getBooleanPref.
		if (propName.equals("pdf_key_prefs_name_folder_save_data")) {
			return pref.getString(propName, FileUtils.getDefaultFolder());
		} else {
			return pref.getString(propName, "1000");
		}

	}

	/**
	 * Rename PDF file real name
	 * 
	 * @param fileName
	 * @param newName
	 */
	public static void renamePdfFile(Context context, String fileName, String newName) {
		// Both names are resolved inside the stored folder. Nothing happens when the source file
		// is missing, and the caller gets no signal of success.
		String path = getStringPref(context, "pdf_key_prefs_name_folder_save_data");
		File file = new File(path, fileName);
		File newFile = new File(path, newName);
		if (file.exists()) {
			file.renameTo(newFile);
		}
	}
}
