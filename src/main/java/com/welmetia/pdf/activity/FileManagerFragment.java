/*
 * Lists the PDF files kept in a folder named in the "settings" preferences and lets the user open,
 * rename or delete them. onCreateView reads the folder and calls loadFiles, which runs
 * ScanFilesTask in the background and hands its result to a callback that replaces the files field
 * and switches between the list and the empty message on the UI thread. Clicks and context-menu
 * actions look up entries in files by list position, and rename and delete change that list in
 * place before calling refreshAdapter. Between onResume and onStop a receiver rescans on an update
 * broadcast, and onResume also rescans if the folder setting changed.
 */
package com.welmetia.pdf.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.welmetia.pdf.adapter.FileListAdapter;
import com.welmetia.pdf.model.PdfFile;
import com.welmetia.pdf.util.FileUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class FileManagerFragment extends Fragment implements OnItemClickListener {

	private Context context;
	private String logTag = "PdfFileManager";
	private final String pdfExtension = ".pdf";
	/**
	 * Stays null until the first scan finishes; each load replaces the whole list.
	 */
	private ArrayList<PdfFile> files;
	private TextView emptyView;
	private ListView listView;
	private FileListAdapter adapter;
	/**
	 * This default is replaced in onCreateView by the folder from preferences before any scan
	 * runs.
	 */
	private File saveFolder = new File(Environment.getExternalStorageDirectory() + File.separator + "webtopdf");
	/**
	 * Holds the folder that was last scanned; onResume compares it with the stored setting to
	 * detect a change.
	 */
	private String folderPath = "";
	private String lastFolderPath = "";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		context = getActivity();
		View rootView = inflater.inflate(R.layout.convertweb_file_manager,
				container, false);
		listView = (ListView) rootView.findViewById(R.id.convertweb_file_manager_listview);
		emptyView = (TextView) rootView.findViewById(R.id.convertweb_file_manager_txt_inform);
		// Falls back to "webtopdf" under external storage when the key has never been set.
		folderPath = FileUtils.getStringPref(context, "pdf_key_prefs_name_folder_save_data");
		saveFolder = new File(folderPath);
		
		listView.setOnItemClickListener(this);
		registerForContextMenu(listView);
		loadFiles();
		return rootView;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int id = item.getItemId();
		AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();
		int position = info.position;
		// Item ids are the indexes that onCreateContextMenu gave the string-array entries, so 0 is
		// the first entry and 1 the second.
		switch (id) {
		case 0: // rename
			String name = files.get(position).getName();
			// Cuts at the last dot, so "report.v2.pdf" becomes "report.v2"; pos > 0 keeps a name
			// that only starts with a dot whole.
			int pos = name.lastIndexOf(".");
			if (pos > 0) {
				name = name.substring(0, pos);
			}
			showRenameDialog(position, name);
			break;
		case 1: // delete
			// The entry leaves the list only if the file was really removed from disk; otherwise
			// the row stays and a toast is shown.
			boolean result = deleteFile(files.get(position).getPath());
			Log.d(logTag, "position delete : " + position);
			if (result) {
				files.remove(position);
				Log.d(logTag, "position delete : " + position);
				refreshAdapter();
			}else{
				Toast.makeText(context, getString(R.string.convertweb_delete_fail), Toast.LENGTH_SHORT).show();
			}
			break;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Returns false for a null path, a missing file or a failed delete; any exception is printed
	 * and also gives false.
	 */
	public boolean deleteFile(String filePath) {
		boolean result = false;
		try {
			if (filePath != null) {
				File file = new File(filePath);
				if (file.exists()) {
					result = file.delete();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (v.getId() == R.id.convertweb_file_manager_listview) {
			menu.setHeaderTitle(getString(R.string.convertweb_header_context_menu));
			String[] menuItems = getResources().getStringArray(R.array.convertweb_context_menu_item);
			for (int i = 0; i < menuItems.length; i++) {
				// Both the id and the order are the array index, which is what
				// onContextItemSelected switches on.
				menu.add(Menu.NONE, i, i, menuItems[i]);
			}
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		PdfFile file = files.get(position);
		// The preference defaults to false, so the in-app reader is used until the setting is
		// turned on.
		boolean useExternalReader = FileUtils.getBooleanPref(context, "pdf_key_prefs_external_reader");
		if (!useExternalReader) {
			Intent intent = new Intent(context, PdfReaderActivity.class);
			intent.putExtra("path_file_pdf", file.getPath());
			startActivity(intent);
		} else {
			// Open the file with an external reader
			PackageManager manager = context.getPackageManager();
			Intent viewPdfIntent = new Intent(Intent.ACTION_VIEW);
			viewPdfIntent.setType("application/pdf");
			// This lookup only decides whether any app can view PDFs; the intent that is launched
			// carries the file's URI.
			List<ResolveInfo> resolvedActivities = manager.queryIntentActivities(
					viewPdfIntent, PackageManager.MATCH_DEFAULT_ONLY);
			if (resolvedActivities.size() > 0) {
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				File pdf = new File(file.getPath());
				Uri uri = Uri.fromFile(pdf);
				// Android 7 and newer refuse a file URI handed to another app, so it goes through the provider.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					// The authority must match a FileProvider declared for the app, or
					// getUriForFile throws IllegalArgumentException.
					uri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".my.package.name.provider", pdf);
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				}
				intent.setDataAndType(uri, "application/pdf");
				startActivity(intent);
			} else {
				Toast toast = Toast
						.makeText(context,
								getString(R.string.warning_not_found_app),
								Toast.LENGTH_LONG);
				toast.show();
			}
		}
	}

	/**
	 * Any sender of this action makes the fragment rescan the folder while it is registered.
	 */
	private BroadcastReceiver folderReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action != null && action.equals("action_broadcast_update_list_file")) {
				loadFiles();
			}
		}
	};

	@Override
	public void onResume() {
		super.onResume();

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("action_broadcast_update_list_file");
		// Registered on every resume and unregistered in onStop.
		context.registerReceiver(folderReceiver, intentFilter);

		// Check folder location in settings
		lastFolderPath = FileUtils.getStringPref(context,"pdf_key_prefs_name_folder_save_data");
		// onCreateView has already set folderPath from the same key, so this rescans only when the
		// setting changed while the screen was away; for example, a new folder chosen in settings
		// gives a new saveFolder and a fresh scan.
		if (!folderPath.equals(lastFolderPath)) {
			folderPath = FileUtils.getStringPref(context,"pdf_key_prefs_name_folder_save_data");
			saveFolder = new File(folderPath);
			loadFiles();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		context.unregisterReceiver(folderReceiver);
	}

	/**
	 * The dialog opens with the name without its extension; OK adds ".pdf" back, so typing "memo"
	 * gives "memo.pdf".
	 */
	private void showRenameDialog(final int position, final String originalName) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
		final EditText input = new EditText(context);
		alertDialog.setMessage(getString(R.string.convertweb_dialog_enternamefile_message));
		alertDialog.setTitle(getString(R.string.convertweb_dialog_enternamefile_title));
		alertDialog.setView(input);
		input.setText(originalName);

		alertDialog.setPositiveButton(getString(R.string.convertweb_ok_string),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						FileUtils.setKeyboardVisible(context, input, false);
						String name = input.getText().toString();
						// The file on disk is renamed inside the folder from preferences, while
						// the new path is built from saveFolder; onResume keeps the two the same.
						FileUtils.renamePdfFile(context, files.get(position).getName(),name + pdfExtension);
						files.get(position).setName(name + pdfExtension);
						files.get(position).setPath(saveFolder.getAbsolutePath() + "/" + name + pdfExtension);
						refreshAdapter();

					}
				});

		alertDialog.setNegativeButton(getString(R.string.convertweb_cancel_string),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		alertDialog.show();
	}

	/**
	 * The listener must be set before execute, because onPreExecute calls it at once on the
	 * calling thread.
	 */
	private void startLoad(FileLoadCallback listener) {
		ScanFilesTask task = new ScanFilesTask();
		task.setListener(listener);
		task.execute();
	}
	
	/**
	 * Scans saveFolder off the UI thread and creates it if it is missing. Returns its PDF files
	 * sorted newest first. If the folder cannot be listed, the current files field is returned as
	 * it is. The field itself is replaced only on the UI thread, when the result arrives.
	 */
	private class ScanFilesTask extends AsyncTask<Void, Void, ArrayList<PdfFile>>{
		
		private FileLoadCallback listener;
		
		@Override
		protected ArrayList<PdfFile> doInBackground(Void... params) {
			ArrayList<PdfFile> scanned = files;
			try {
				// mkdirs also creates missing parent folders; a SecurityException is swallowed and
				// the exists check below decides what happens.
				saveFolder.mkdirs();
			} catch (SecurityException e) {
			}
			if (saveFolder.exists()) {
				FilenameFilter filter = new FilenameFilter() {
					public boolean accept(File dir, String name) {
						// The name is lower-cased first, so "SCAN.PDF" is listed as well.
						return name.toLowerCase(Locale.US).endsWith(pdfExtension);
					}
				};
				String[] fileNames = saveFolder.list(filter);
				if (fileNames != null) {
					PdfFile[] listFiles = new PdfFile[fileNames.length];
					for (int i = 0; i < fileNames.length; i++) {
						// File.lastModified returns 0 for a file that is gone, so such an entry
						// sorts as the oldest.
						long lastModified = new File(saveFolder.getAbsolutePath() + "/" + fileNames[i]).lastModified();
						listFiles[i] = new PdfFile(saveFolder.getAbsolutePath() + "/" + fileNames[i],
								fileNames[i],R.drawable.ic_pdf, lastModified);
					}
					// PdfFile orders by lastModified ascending, so the reversed order puts the
					// newest file first.
					Arrays.sort(listFiles, Collections.reverseOrder());
					scanned = new ArrayList<PdfFile>(Arrays.asList(listFiles));
				}
				
			}
			return scanned;
		}

		@Override
		protected void onPostExecute(ArrayList<PdfFile> files) {
			super.onPostExecute(files);
			// Runs on the UI thread, so the callback can touch views directly.
			listener.onLoadFinished(files);
		}
		
		public void setListener(FileLoadCallback listener){
			this.listener = listener;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			listener.onLoadStarted();
		}
		
	}


	private void loadFiles() {
		startLoad(new FileLoadCallback() {
			
			@Override
			public void onLoadStarted() {
				getActivity().setProgressBarIndeterminateVisibility(true);
			}
			
			@Override
			public void onLoadFinished(ArrayList<PdfFile> files) {
				// A scan that ends after the fragment left its activity has nothing to show.
				if (getActivity() == null) {
					return;
				}
				// From here on, positions in rename and delete refer to this new list.
				FileManagerFragment.this.files = files;
				getActivity().setProgressBarIndeterminateVisibility(false);
				if (files != null && files.size() > 0) {
					emptyView.setVisibility(View.GONE);
					listView.setVisibility(View.VISIBLE);
					// A new adapter is built on each load that finds files; when none are found
					// the old adapter stays attached to the hidden list.
					adapter = new FileListAdapter(context, R.layout.convertweb_item_view, files);
					listView.setAdapter(adapter);
				}else{
					emptyView.setVisibility(View.VISIBLE);
					listView.setVisibility(View.GONE);
				}
			}
		});
	}
	
	/**
	 * Posts to the UI thread so it also works when called from another thread; adapter is only set
	 * by a load that found files.
	 */
	private void refreshAdapter() {
		getActivity().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				adapter.notifyDataSetChanged();
			}
		});
		
	}
	
	/**
	 * onLoadStarted runs before the background scan and onLoadFinished receives its list once the
	 * scan is done.
	 */
	public interface FileLoadCallback{
		void onLoadStarted();
		void onLoadFinished(ArrayList<PdfFile> files);
	}
}
