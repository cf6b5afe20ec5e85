/*
 * Fills list rows from PdfFile items, showing each file's icon, name, modified time and current
 * size on disk. A row layout is inflated only when the list has no row to recycle. The light font
 * is set on its three text views at that point, and every later bind rewrites all four fields.
 */
package com.welmetia.pdf.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welmetia.pdf.activity.R;
import com.welmetia.pdf.model.PdfFile;
import com.welmetia.pdf.util.FileUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Rows of the saved-PDF list: icon, name, last-modified time and size of each PdfFile.
 */
public class FileListAdapter extends ArrayAdapter<PdfFile> {

    /**
     * Layout inflated for new rows; it must contain the thumbnail view and the three text view ids
     * used below.
     */
    private final int resource;

    public FileListAdapter(Context context, int resource, List<PdfFile> files) {
        super(context, resource, files);
        this.resource = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(resource, parent, false);
            // The font is applied only at inflation; recycled rows already have it, so it is not
            // set again on each bind.
            for (int id : new int[]{R.id.itemfile_txt_name, R.id.itemfile_txt_time, R.id.itemfile_txt_size}) {
                FileUtils.setFontFromAsset(getContext(), (TextView) convertView.findViewById(id), "fonts/Roboto-Light.ttf");
            }
        }
        // All fields are set on every call because a recycled convertView may still show another
        // file. The size comes from disk each time, and File.length gives 0 for a file that no
        // longer exists.
        PdfFile file = getItem(position);
        ((ImageView) convertView.findViewById(R.id.itemfile_img_thumbnail)).setImageResource(file.iconRes);
        ((TextView) convertView.findViewById(R.id.itemfile_txt_name)).setText(file.getName());
        ((TextView) convertView.findViewById(R.id.itemfile_txt_time)).setText(
                new SimpleDateFormat("MMM dd,yyyy HH:mm:ss aa", Locale.getDefault()).format(new Date(file.lastModified)));
        ((TextView) convertView.findViewById(R.id.itemfile_txt_size)).setText(
                FileUtils.formatFileSize(new File(file.getPath()).length(), true));
        return convertView;
    }
}
