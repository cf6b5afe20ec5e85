/*
 * Lets the user browse external storage for PDF files, or for folders only in folder mode, and
 * optionally choose the shown folder as the save folder. Browsing starts in the folder stored
 * under "pdf_key_prefs_name_folder_save_data", and every change of currentDir reloads the list.
 * FileScanTask lists and sorts the folder off the UI thread, stores the result in items, and hands
 * it to a FileScanListener, which rebuilds FileAdapter and the path text on the UI thread. Tapping
 * a folder enters it, and tapping the "..." marker row moves to the parent.
 */
package com.welmetia.pdf.controller;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.welmetia.pdf.activity.R;
import com.welmetia.pdf.util.FileUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

public class FileExplore extends android.support.v7.app.AppCompatActivity implements AdapterView.OnItemClickListener {

    /**
     * Caches a row's views in the row's tag, so recycled rows skip findViewById.
     */
    static class ItemViewHolder {
        TextView nameView;
        TextView timeView;
        TextView sizeView;
        ImageView thumbnail;
    }

    FileAdapter adapter;
    private final String extension = ".pdf";
    private final String parentMarker = "...";
    private String selectedName;
    private File currentDir = new File(Environment.getExternalStorageDirectory() + File.separator + "webtopdf");
    /**
     * Written by the background scan and cleared by onItemClick before each reload; the adapter
     * gets the array that is passed to the listener.
     */
    private FileItem[] items;
    private ListView listView;
    private TextView pathView;
    private Context context;
    private Button useFolderButton;
    /**
     * When false, the use-this-folder button keeps whatever visibility the layout gives it.
     */
    private boolean showSetFolder;
    /**
     * Mode 0 lists folders and .pdf files; mode 1 lists folders only.
     */
    private int mode = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = FileExplore.this;
        setContentView(R.layout.convertweb_file_explore);
        getSupportActionBar().setTitle(getString(R.string.convertweb_choose_path));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // define ui control
        listView = (ListView) findViewById(R.id.file_explore_ls_file);
        pathView = (TextView) findViewById(R.id.file_explore_txt_path);
        useFolderButton = (Button) findViewById(R.id.file_explore_btn_use_this_folder);
        initFolderFromIntent(context);
        // set event for file list
        listView.setOnItemClickListener(this);
        // Saves the folder now shown as the save folder, which DownloadService writes into and
        // which this screen opens on next time, then closes the screen.
        useFolderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FileUtils.putStringPref(context, "pdf_key_prefs_name_folder_save_data", currentDir.getAbsolutePath());
                finish();
            }
        });
    }

    /**
     * init name for browse folder or file.
     */
    private void initFolderFromIntent(Context context) {
        // check mode. 0- file mode or 1-folder mode
        Bundle extra = getIntent().getExtras();
        if (extra != null) {
            mode = extra.getInt("file_explore");
            showSetFolder = extra.getBoolean("is_show_set_folder");
        }
        // The start folder is always the stored save folder, replacing the default set on the
        // field.
        currentDir = new File(FileUtils.getStringPref(context, "pdf_key_prefs_name_folder_save_data"));
        pathView.setText(currentDir.getAbsolutePath());
        if (showSetFolder) {
            useFolderButton.setVisibility(View.VISIBLE);
        }

        reloadFileList();
    }

    /**
     * Row model for this screen only, separate from the model package's FileItem; it holds a
     * folder path, an entry name and an icon resource. Ordering uses the name alone and is
     * case-sensitive, so "Zeta" sorts before "alpha".
     */
    private class FileItem implements Comparable<FileItem> {

        public int iconRes;
        public String name;
        public String directory;

        public FileItem(String directory, String name, Integer iconRes) {
            this.name = name;
            this.iconRes = iconRes;
            this.directory = directory;
        }

        public int compareName(FileItem another) {
            // This item sorts before a null one.
            if (another == null) return -1;
            return name.compareTo(another.name);
        }

        public String getDirectory() {
            return directory;
        }

        public String getName() {
            return name;
        }

        @Override
        public int compareTo(FileItem another) {
            return compareName(another);
        }

        @Override
        public String toString() {
            return name;
        }
    }

    private class FileAdapter extends ArrayAdapter<FileItem> {

        public FileAdapter(Context context, int textViewResourceId, FileItem[] objects) {
            super(context, textViewResourceId, objects);
        }

        /**
         * Formats the file's last-modified time using the device locale and the default time zone.
         */
        private String formatLastModified(File file) {
            String pattern = "MMM dd,yyyy HH:mm:ss aa";
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
            Calendar cl = Calendar.getInstance();
            cl.setTimeInMillis(file.lastModified());
            return format.format(cl.getTime());
        }

        /**
         * Method used to return size of a file in human readable format
         *
         * @param size input value of file size
         * @param si   si = true then unit=1000 else unit=1024
         * @return size of the file with units in custom format
         */
        public String formatFileSize(long size, boolean si) {
            // Picks the largest unit that does not exceed size. For example, 1500000 with si gives
            // unit 1000 and exp 2, since log(1500000)/log(1000) is about 2.06, so the prefix is
            // "M" and the result "1.5 MB". 2048 without si gives exp 1, prefix "Ki" and "2.0 KiB".
            // Sizes under one unit print as bytes, for example "999 B".
            int unit = si ? 1000 : 1024;
            if (size < unit) return size + " B";
            int exp = (int) (Math.log(size) / Math.log(unit));
            String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
            return String.format(Locale.getDefault(), "%.1f %sB", size / Math.pow(unit, exp), pre);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ItemViewHolder holder;
            FileItem item = getItem(position);
            // Fonts are applied only when a row is inflated; recycled rows keep the fonts they
            // already have.
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                convertView = inflater.inflate(R.layout.convertweb_item_view, null);
                // create holder
                holder = new ItemViewHolder();
                holder.thumbnail = (ImageView) convertView.findViewById(R.id.itemfile_img_thumbnail);
                holder.nameView = (TextView) convertView.findViewById(R.id.itemfile_txt_name);
                holder.timeView = (TextView) convertView.findViewById(R.id.itemfile_txt_time);
                holder.sizeView = (TextView) convertView.findViewById(R.id.itemfile_txt_size);
                FileUtils.setFontFromAsset(context, holder.nameView, "fonts/Roboto-Light.ttf");
                FileUtils.setFontFromAsset(context, holder.timeView, "fonts/Roboto-Light.ttf");
                FileUtils.setFontFromAsset(context, holder.sizeView, "fonts/Roboto-Light.ttf");
                convertView.setTag(holder);

            } else {
                holder = (ItemViewHolder) convertView.getTag();
            }

            if (item != null) {
                // Visibility of the time and size views is reset on every bind, because a recycled
                // row may come from the marker row, which hides both.
                final File file = new File(item.getDirectory() + "/" + item.getName());
                // Set name of item
                holder.nameView.setText(item.name);
                // Set thumbnail
                holder.thumbnail.setImageResource(item.iconRes);
                // set last modified for item
                holder.timeView.setVisibility(View.VISIBLE);
                holder.timeView.setText(formatLastModified(file));
                // set size for item. not display .. and folder
                if (!file.isDirectory()) {
                    holder.sizeView.setVisibility(View.VISIBLE);
                    holder.sizeView.setText(formatFileSize(file.length(), true));

                } else {
                    // hide this textview if this is folder
                    holder.sizeView.setVisibility(View.GONE);
                }
                // The marker row shows only its name and icon, because it stands for the parent
                // folder rather than for a file.
                if (item.name.equalsIgnoreCase(parentMarker)) {
                    holder.timeView.setVisibility(View.GONE);
                    holder.sizeView.setVisibility(View.GONE);
                }

            }
            return convertView;
        }
    }

    /**
     * Receives a scan's items on the UI thread, from onPostExecute.
     */
    public interface FileScanListener {
        void onFilesLoaded(FileItem[] items);
    }

    /**
     * No marker row is added at the external storage root itself, so the list offers no step above
     * it.
     */
    private boolean isStorageRoot(File file) {
        return Environment.getExternalStorageDirectory().equals(file);
    }

    private void reloadFileList() {
        startFileScan(new FileScanListener() {

            @Override
            public void onFilesLoaded(FileItem[] items) {
                adapter = new FileAdapter(context, R.layout.convertweb_item_view, items);
                listView.setAdapter(adapter);
                pathView.setText(currentDir.getAbsolutePath());
            }
        });
    }

    /**
     * Each reload needs a new task, because an AsyncTask can be executed only once.
     */
    private void startFileScan(FileScanListener listener) {
        FileScanTask task = new FileScanTask();
        task.setListener(listener);
        task.execute();
    }

    private class FileScanTask extends AsyncTask<Void, Void, FileItem[]> {

        private FileScanListener listener;

        public void setListener(FileScanListener listener) {
            this.listener = listener;
        }

        /**
         * Called from onPostExecute on the UI thread; it passes the result to the listener set
         * before execute.
         */
        protected void showResult(FileItem[] result) {
            super.onPostExecute(result);
            // update listview
            listener.onFilesLoaded(result);

        }

        @Override
        protected FileItem[] doInBackground(Void... params) {
            // Creates the folder and any missing parents first. A refused creation is ignored and
            // is handled by the exists check that follows.
            try {
                currentDir.mkdirs();
            } catch (SecurityException e) {
            }

            if (currentDir.exists()) {
                FilenameFilter filter = new FilenameFilter() {

                    public boolean accept(File dir, String filename) {
                        File sel = new File(dir, filename);
                        // Lower-casing with Locale.US makes the match case-insensitive, so
                        // report.PDF passes; hidden entries never pass.
                        boolean isFilterFile = filename.toLowerCase(Locale.US).endsWith(extension);
                        if (mode == 1) {
                            return (sel.isDirectory() && !sel.isHidden());

                        } else {
                            return ((sel.isDirectory() || isFilterFile) && !sel.isHidden());
                        }

                    }

                };

                String[] fileList = currentDir.list(filter);
                if (fileList != null) {
                    items = new FileItem[fileList.length];
                    for (int i = 0; i < fileList.length; i++) {
                        // Every entry starts with the PDF icon, and folders switch to the folder
                        // icon.
                        items[i] = new FileItem(currentDir.getAbsolutePath(), fileList[i], R.drawable.ic_pdf);
                        File file = new File(currentDir, fileList[i]);
                        if (file.isDirectory()) {
                            items[i].iconRes = R.drawable.ic_folder;
                        }
                    }
                    // Sorting happens before the marker is inserted, so "..." is always first when
                    // it is present.
                    Arrays.sort(items);
                    if (!isStorageRoot(currentDir)) {
                        // insert marker for parent
                        FileItem[] temp = new FileItem[items.length + 1];
                        for (int i = 0; i < items.length; i++) {
                            temp[i + 1] = items[i];
                        }
                        temp[0] = new FileItem(currentDir.getAbsolutePath(), parentMarker, R.drawable.ic_folder);
                        items = temp;
                    }
                } else {
                    // A null listing, which File.list returns on an I/O error, leaves only the
                    // marker row.
                    items = new FileItem[1];
                    items[0] = new FileItem(currentDir.getAbsolutePath(), parentMarker, R.drawable.ic_folder);
                }
            } else {
                // a folder that can't be made lists only the way up
                items = new FileItem[]{new FileItem(currentDir.getAbsolutePath(), parentMarker, R.drawable.ic_folder)};
            }

            return items;
        }

        @Override
        protected void onPostExecute(FileItem[] result) {
            showResult(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

    }

    /**
     * Paths are built from currentDir and the row name. Tapping a folder enters it. The "..." row
     * names no existing file, so tapping it moves currentDir to the parent. A tap on a PDF file
     * does nothing here.
     */
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        selectedName = adapter.getItem(position).name;
        File sel = new File(currentDir + "/" + selectedName);
        if (sel.isDirectory()) {
            items = null;
            currentDir = sel;
            reloadFileList();
        } else {
            if (selectedName.equalsIgnoreCase(parentMarker) && !sel.exists()) {
                currentDir = new File(currentDir.getParentFile().getAbsolutePath());
                items = null;
                reloadFileList();
            }
        }
    }

    /**
     * The action-bar home button closes the screen without saving a folder.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
