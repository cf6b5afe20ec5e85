/*
 * Renders every page of one PDF into a bitmap as wide as the screen and stacks the bitmaps in a
 * vertical layout inside a scroll view. The file path comes from the launching intent. Any failure
 * while opening or rendering keeps the pages already added and appends one error text below them.
 */
package com.welmetia.pdf.activity;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;

/**
 * Built-in reader: shows every page of the PDF at the extra "path_file_pdf", one under another.
 */
public class PdfReaderActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra gives null, and new File(null) throws NullPointerException before any
        // view is set, so a caller must always pass the path.
        File file = new File(getIntent().getStringExtra("path_file_pdf"));
        setTitle(file.getName());
        LinearLayout pages = new LinearLayout(this);
        pages.setOrientation(LinearLayout.VERTICAL);
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(pages);
        setContentView(scrollView);
        int width = getResources().getDisplayMetrics().widthPixels;
        try (ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
             PdfRenderer renderer = new PdfRenderer(descriptor)) {
            for (int i = 0; i < renderer.getPageCount(); i++) {
                // Each page is closed before the next one opens, because PdfRenderer allows only
                // one open page at a time.
                try (PdfRenderer.Page page = renderer.openPage(i)) {
                    // Height keeps the page's aspect ratio using integer math: a 612x792 page on a
                    // 1080-pixel-wide screen gives 1080*792/612 = 1397 pixels.
                    Bitmap bitmap = Bitmap.createBitmap(width, width * page.getHeight() / page.getWidth(), Bitmap.Config.ARGB_8888);
                    // The renderer draws only the page content, so without this white fill the
                    // unpainted parts of the page would stay transparent.
                    bitmap.eraseColor(Color.WHITE);
                    page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                    ImageView pageView = new ImageView(this);
                    pageView.setAdjustViewBounds(true);
                    pageView.setImageBitmap(bitmap);
                    pages.addView(pageView);
                }
            }
        } catch (Exception e) {
            // Catches every failure, including a file that is not a PDF. The message goes into the
            // same pages layout, after any pages that rendered.
            e.printStackTrace();
            TextView message = new TextView(this);
            message.setText(R.string.convertweb_reader_error);
            pages.addView(message);
        }
    }
}
