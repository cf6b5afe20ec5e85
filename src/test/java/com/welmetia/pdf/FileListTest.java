/*
 * Checks the saved-PDF list on the main screen: which files it lists and in what order, opening an
 * entry, the empty state, and renaming and deleting from the context menu. Each test writes files
 * into the default folder with modified times one minute apart, then builds the activity so its
 * first scan sees them. Context-menu actions go straight to the activity with a menu item that
 * reports a chosen list position, without a real long-press. Two tests hold back AsyncTask bodies
 * to control when a scan finishes.
 */
package com.welmetia.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.ContextMenu;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.welmetia.pdf.activity.MainActivity;
import com.welmetia.pdf.activity.PdfReaderActivity;
import com.welmetia.pdf.activity.R;
import com.welmetia.pdf.util.FileUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The saved-PDF list, its rename and delete. */
@RunWith(RobolectricTestRunner.class)
public class FileListTest {

    private File folder;
    private MainActivity activity;
    private ListView list;

    @Before
    public void setUp() {
        // Scans run inline here, so the list is filled during the activity's setup.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // FileProvider keeps the first storage root it saw; each test has its own
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        folder = new File(FileUtils.getDefaultFolder());
        // The folder may not exist yet, and createNewFile needs it.
        folder.mkdirs();
    }

    private void launchWith(String... names) throws Exception {
        for (int i = 0; i < names.length; i++) {
            File file = new File(folder, names[i]);
            file.createNewFile();
            // Name i gets a time one minute after name i-1, so the last name passed is the newest.
            file.setLastModified(1_000_000_000_000L + i * 60_000L);
        }
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        list = activity.findViewById(R.id.convertweb_file_manager_listview);
    }

    private void contextMenu(int itemId, final int position) {
        // Supplies an AdapterContextMenuInfo for the given position, so the activity's handler can
        // tell which row was chosen.
        RoboMenuItem item = new RoboMenuItem(itemId) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(list, position, position);
            }
        };
        // Sends the item through the context-menu feature, the same path a choice from a
        // long-press menu takes.
        activity.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, item);
    }

    @Test
    public void listsPdfsNewestFirstAndOpensOne() throws Exception {
        // notes.txt is left out and the .PDF extension matches regardless of case. Newest first
        // puts new.PDF at row 0.
        launchWith("old.pdf", "notes.txt", "new.PDF");
        assertEquals(2, list.getCount());
        assertEquals("new.PDF", list.getItemAtPosition(0).toString());
        assertEquals("old.pdf", list.getItemAtPosition(1).toString());
        // By default a row click opens the built-in reader.
        list.performItemClick(null, 1, 1);
        assertEquals(PdfReaderActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        activity.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putBoolean("pdf_key_prefs_external_reader", true).commit();
        ResolveInfo viewer = new ResolveInfo();
        viewer.activityInfo = new ActivityInfo();
        viewer.activityInfo.packageName = "reader";
        viewer.activityInfo.name = "reader.View";
        // With the external reader on and a viewer registered, a row click sends a content URI.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW).setType("application/pdf"), viewer);
        list.performItemClick(null, 0, 0);
        assertEquals("content", shadowOf(activity).getNextStartedActivity().getData().getScheme());
    }

    @Test
    public void rescanStillRunningLeavesTheShownRowsInStep() throws Exception {
        launchWith("a.pdf", "b.pdf");
        List<Runnable> scans = new ArrayList<>();
        // From here, scans are queued instead of run, so the test decides when the rescan's body
        // runs.
        ShadowPausedAsyncTask.overrideExecutor(scans::add);
        new File(folder, "c.pdf").createNewFile();
        // This broadcast starts a rescan that will also find c.pdf, the newest file.
        activity.sendBroadcast(new Intent("action_broadcast_update_list_file"));
        shadowOf(Looper.getMainLooper()).idle();
        // The scan body runs, but its result is not delivered to the screen, so row 0 is still
        // b.pdf. Deleting row 0 must remove b.pdf, not c.pdf, which would head the new result.
        scans.get(0).run();
        contextMenu(1, 0);
        assertFalse(new File(folder, "b.pdf").exists());
        assertTrue(new File(folder, "c.pdf").exists());
    }

    @Test
    public void scanEndingAfterTheScreenClosedDoesNotCrash() {
        // Scans are held back, the activity is destroyed, and then the held scans finish and
        // deliver their results. The test passes as long as nothing throws.
        List<Runnable> scans = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(scans::add);
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
        scans.forEach(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void emptyFolderShowsTheEmptyText() throws Exception {
        // An empty folder shows the inform text and hides the list.
        launchWith();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.convertweb_file_manager_txt_inform).getVisibility());
        assertEquals(View.GONE, list.getVisibility());
    }

    @Test
    public void renameFromTheContextMenu() throws Exception {
        launchWith("report.pdf");
        // Item id 0 is rename. Its dialog is prefilled with the name without .pdf.
        contextMenu(0, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText name = (EditText) shadowOf(dialog).getView();
        assertEquals("report", name.getText().toString());
        name.setText("summary");
        // Confirming adds .pdf to the typed name, removes the old file and shows the new name in
        // the list.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(new File(folder, "summary.pdf").exists());
        assertFalse(new File(folder, "report.pdf").exists());
        assertEquals("summary.pdf", list.getItemAtPosition(0).toString());
    }

    @Test
    public void deleteFromTheContextMenu() throws Exception {
        launchWith("a.pdf", "b.pdf");
        // Item id 1 is delete. Position 0 is b.pdf, the newer of the two files.
        contextMenu(1, 0);
        assertFalse(new File(folder, "b.pdf").exists());
        assertEquals(1, list.getCount());
        // Removing a.pdf outside the app makes the next delete fail: a toast appears and the row
        // stays.
        new File(folder, "a.pdf").delete();
        contextMenu(1, 0);
        assertEquals(activity.getString(R.string.convertweb_delete_fail), ShadowToast.getTextOfLatestToast());
        assertEquals(1, list.getCount());
    }
}
