/*
 * Opens the reader on a real PDF written with PDFBox and on a file that is not a PDF. It checks
 * the title, the number of page views and the error text. The pages layout is reached from the
 * content root, through the scroll view, to its single child.
 */
package com.welmetia.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.welmetia.pdf.activity.PdfReaderActivity;
import com.welmetia.pdf.activity.R;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/** The built-in reader. */
@RunWith(RobolectricTestRunner.class)
public class PdfReaderTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private ViewGroup open(File file) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PdfReaderActivity.class)
                .putExtra("path_file_pdf", file.getAbsolutePath());
        PdfReaderActivity activity = Robolectric.buildActivity(PdfReaderActivity.class, intent).setup().get();
        assertEquals(file.getName(), activity.getTitle().toString());
        ViewGroup scroll = activity.findViewById(android.R.id.content);
        // The content root holds the scroll view, and the scroll view holds the vertical pages
        // layout.
        return (ViewGroup) ((ViewGroup) scroll.getChildAt(0)).getChildAt(0);
    }

    @Test
    public void showsEveryPage() throws Exception {
        File file = temp.newFile("three.pdf");
        try (PDDocument document = new PDDocument()) {
            for (int i = 0; i < 3; i++) {
                // Blank pages are enough, since only the number of page views is checked.
                document.addPage(new PDPage());
            }
            document.save(file);
        }
        ViewGroup pages = open(file);
        assertEquals(3, pages.getChildCount());
        assertTrue(pages.getChildAt(2) instanceof ImageView);
    }

    @Test
    public void unreadableFileShowsAMessage() throws Exception {
        File file = temp.newFile("broken.pdf");
        // Plain text is not a PDF, so the renderer throws and the reader's error text becomes the
        // first and only child.
        Files.write(file.toPath(), "not a pdf".getBytes());
        ViewGroup pages = open(file);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.convertweb_reader_error),
                ((TextView) pages.getChildAt(0)).getText().toString());
    }
}
