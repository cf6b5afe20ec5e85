/*
 * Runs the whole convert flow on the main screen: typing a URL, tapping Convert, running the
 * service the app asked to start, and then checking the saved file, the result view, the list, the
 * notification and the download record. A ConvertServer and a loopback HTTP server that serves one
 * small HTML page live for the whole class. Before each test, AsyncTasks are set to run inline,
 * the app is pointed at ConvertServer and a fresh activity is built. Tests then change
 * preferences, system properties and network state to reach the naming, option, error, rename and
 * sharing branches.
 */
package com.welmetia.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.welmetia.pdf.activity.MainActivity;
import com.welmetia.pdf.activity.PdfReaderActivity;
import com.welmetia.pdf.activity.R;
import com.welmetia.pdf.util.FileUtils;
import com.welmetia.pdf.controller.ConvertClient;
import com.welmetia.pdf.controller.DownloadService;
import com.welmetia.pdf.data.DownloadQueue;
import com.welmetia.pdf.stubs.ConvertServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/** Converting a page through the conversion server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ConvertTest {

    /**
     * All tests share this server, so its request log grows across tests; assertions check the
     * last entry or use contains.
     */
    private static ConvertServer server;
    private static HttpServer pages;
    /**
     * Written on the HTTP server's handler thread and read on the test thread, so it is volatile.
     */
    private static volatile String lastPage;
    private Application app;
    private File folder;
    private MainActivity activity;

    @BeforeClass
    public static void startServers() throws Exception {
        server = new ConvertServer();
        // Port 0 asks the system for a free port; pageUrl reads the chosen port back from the
        // server address.
        pages = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        pages.createContext("/", exchange -> {
            lastPage = exchange.getRequestURI().toString();
            // Paths under /inline/ get a Content-Disposition header with no file name. The failure
            // test uses this to reach a download whose answer names no file.
            if (lastPage.startsWith("/inline/")) {
                exchange.getResponseHeaders().set("Content-Disposition", "inline");
            }
            // The tests expect the saved name Hello_Page.pdf for this page.
            byte[] body = "<html><head><title>Hello Page</title></head><body><p>Some text.</p></body></html>"
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        pages.start();
    }

    @AfterClass
    public static void stopServers() {
        server.stop();
        pages.stop(0);
    }

    @Before
    public void launch() throws Exception {
        // Runs each AsyncTask body on the calling thread, so work started by a tap finishes before
        // the tap returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        server.pointAppHere();
        // FileProvider keeps the first storage root it saw; each test has its own
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        app = RuntimeEnvironment.getApplication();
        folder = new File(FileUtils.getDefaultFolder());
        // setup takes the activity through create, start, resume and visible, so its views and its
        // first list scan are ready.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private String pageUrl() {
        return "http://127.0.0.1:" + pages.getAddress().getPort() + "/hello.html";
    }

    /**
     * Binds a free port and closes it at once, giving a URL where connections are refused.
     */
    private static String closedPortUrl() throws Exception {
        ServerSocket socket = new ServerSocket(0);
        socket.close();
        return "http://127.0.0.1:" + socket.getLocalPort() + "/";
    }

    private void tapConvert(String url) {
        ((EditText) activity.findViewById(R.id.convert_manager_edt_url)).setText(url);
        activity.findViewById(R.id.convert_manager_btn_convert).performClick();
    }

    /** The host's part: runs the service that the app started, then delivers its results. */
    private void runStartedService() throws InterruptedException {
        // Under Robolectric, startService only records the intent; the test takes that intent and
        // runs the service itself.
        Intent intent = shadowOf(app).getNextStartedService();
        // Reset to 1 before starting, so that a 3 left by an earlier test cannot end the wait
        // below at once.
        DownloadService.downloadState = 1;
        Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1);
        // Waits at most 500 * 20 ms = 10 seconds for state 3. The service's work may finish off
        // the test thread.
        for (int i = 0; i < 500 && DownloadService.downloadState != 3; i++) {
            Thread.sleep(20);
        }
        // Drains the main looper so that UI updates and broadcasts posted by the service happen
        // before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void defaultServerSavesThePdfAndShowsIt() throws Exception {
        tapConvert(pageUrl());
        runStartedService();
        File pdf = new File(folder, "Hello_Page.pdf");
        assertTrue(pdf.length() > 0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.convertweb_completed_view).getVisibility());
        assertEquals("Hello_Page.pdf", text(R.id.convertweb_txt_file_name));
        assertEquals("Size: " + FileUtils.formatFileSize(pdf.length(), true), text(R.id.convertweb_txt_file_size));
        ListView list = activity.findViewById(R.id.convertweb_file_manager_listview);
        assertEquals("Hello_Page.pdf", list.getItemAtPosition(0).toString());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Download completed", shadowOf(notifications).getAllNotifications().get(0).extras.getString("android.text"));
        // The path column holds the converted page URL, not the location of the saved file.
        try (Cursor cursor = new DownloadQueue(app).getReadableDatabase().rawQuery("SELECT path FROM download_queue", null)) {
            assertTrue(cursor.moveToLast());
            assertEquals(pageUrl(), cursor.getString(0));
        }
    }

    @Test
    public void otherServerNamesTheFileAfterTheService() throws Exception {
        // With this server value, the PDF arrives through a second request under /files/ named
        // after the page, and the saved file keeps that name.
        FileUtils.putStringPref(app, "key_server_convert", "1001");
        tapConvert(pageUrl());
        runStartedService();
        assertTrue(new File(folder, "Hello_Page.pdf").length() > 0);
        assertEquals("Hello_Page.pdf", text(R.id.convertweb_txt_file_name));
        assertTrue(server.requests().get(server.requests().size() - 1).startsWith("GET /files/Hello_Page.pdf"));
    }

    @Test
    public void optionsGoIntoTheRequest() throws Exception {
        // Turns on the table-of-contents, grayscale and no-image options before the first
        // conversion.
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putBoolean("pdf_key_prefs_toc", true)
                .putBoolean("pdf_key_prefs_grayscale", true).putBoolean("pdf_key_prefs_noimage", true).commit();
        String page = pageUrl() + "?a=1&b=2";
        tapConvert(page);
        runStartedService();
        // The page server receives the source URL's own query string unchanged.
        assertEquals("/hello.html?a=1&b=2", lastPage);
        // The source URL is encoded, so its a and b parameters are not read as request options.
        // The three options appear along with lowquality.
        assertTrue(server.requests().contains("GET /direct/?url=" + Uri.encode(page) + "&toc=on&noimages=on&grayscale=on&lowquality=on"));
        // Switches server, goes back to input with Continue and converts again. That request
        // carries only noimages and lowquality, so toc and grayscale are not sent on this path.
        FileUtils.putStringPref(app, "key_server_convert", "1001");
        activity.findViewById(R.id.convertweb_btn_continue).performClick();
        tapConvert(page);
        runStartedService();
        assertTrue(server.requests().contains("GET /json/?url=" + Uri.encode(page) + "&noimages=on&lowquality=on"));
    }

    @Test
    public void failedDownloadShowsAnErrorAndUnnamedOneDoesNotCrash() throws Exception {
        // Points the direct server at a refused port, so the download fails.
        System.setProperty("webtopdf.direct.server", closedPortUrl());
        tapConvert(pageUrl());
        runStartedService();
        // A failed download shows the unknown-error dialog, returns to the input view with Convert
        // enabled, and posts no notification.
        assertEquals(app.getString(R.string.convertweb_warning_unknown_error),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.convertweb_input_view).getVisibility());
        assertTrue(activity.findViewById(R.id.convert_manager_btn_convert).isEnabled());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

        // A second pass against a server whose answer is inline and names no file. The only check
        // is that the service reaches state 3 without throwing.
        System.setProperty("webtopdf.direct.server", "http://127.0.0.1:" + pages.getAddress().getPort() + "/inline/");
        tapConvert(pageUrl());
        runStartedService();
        assertEquals(3, DownloadService.downloadState);
    }

    @Test
    public void jsonServiceFailuresGiveTheErrorItemNotTheLastAnswer() throws Exception {
        // Calls the client directly. A good JSON answer gives the page's file name, while a
        // missing file and a refused connection both give the error item, error.pdf.
        ConvertClient client = new ConvertClient();
        assertEquals("Hello_Page.pdf", client.convert(server.baseUrl() + "json/?url=" + pageUrl()).getFileName());
        assertEquals("error.pdf", client.convert(server.baseUrl() + "files/none.pdf").getFileName());
        assertEquals("error.pdf", client.convert(closedPortUrl()).getFileName());
    }

    @Test
    public void askedNameIsUsedAndCancelStartsNothing() throws Exception {
        // With always-ask-rename on, tapping Convert opens a name dialog before any service
        // starts.
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putBoolean("pdf_key_prefs_always_ask_rename_file", true).commit();
        tapConvert(pageUrl());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Cancel must leave no started service behind.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());
        tapConvert(pageUrl());
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("mine");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        runStartedService();
        assertTrue(new File(folder, "mine.pdf").length() > 0);
    }

    @Test
    public void emptyUrlAndNoNetworkShowErrors() {
        // Input made only of spaces counts as empty and shows the empty-field dialog.
        tapConvert("   ");
        assertEquals(app.getString(R.string.convertweb_warning_when_url_field_empty),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        ShadowConnectivityManager network = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
        // Both Wi-Fi and mobile are reported as disconnected, so Convert shows the no-internet
        // dialog and starts nothing.
        for (int type : new int[]{ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE}) {
            network.setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, false));
        }
        tapConvert(pageUrl());
        assertEquals(app.getString(R.string.convertweb_warning_no_internet),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void openShareAndContinueWorkOnTheResult() throws Exception {
        tapConvert(pageUrl());
        runStartedService();
        String path = new File(folder, "Hello_Page.pdf").getAbsolutePath();
        // With default preferences, Open starts the built-in reader and passes the absolute file
        // path.
        activity.findViewById(R.id.convertweb_btn_open).performClick();
        Intent reader = shadowOf(activity).getNextStartedActivity();
        assertEquals(PdfReaderActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals(path, reader.getStringExtra("path_file_pdf"));

        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putBoolean("pdf_key_prefs_external_reader", true).commit();
        // The external reader is requested but no app handles a PDF view intent yet, so only a
        // toast appears.
        activity.findViewById(R.id.convertweb_btn_open).performClick();
        assertEquals(app.getString(R.string.warning_not_found_app), ShadowToast.getTextOfLatestToast());
        Intent view = new Intent(Intent.ACTION_VIEW).setType("application/pdf");
        ResolveInfo viewer = new ResolveInfo();
        viewer.activityInfo = new ActivityInfo();
        viewer.activityInfo.packageName = "reader";
        viewer.activityInfo.name = "reader.View";
        // After a viewer is registered, Open sends a content URI with read permission granted
        // instead of a file path.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(view, viewer);
        activity.findViewById(R.id.convertweb_btn_open).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals("content", opened.getData().getScheme());
        assertTrue(opened.getData().getPath().endsWith("/Hello_Page.pdf"));
        assertTrue((opened.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        activity.findViewById(R.id.convertweb_btn_share).performClick();
        // Share wraps its intent in a chooser. The stream inside is a content URI under the app's
        // provider authority.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        assertEquals("com.welmetia.pdf.my.package.name.provider", stream.getAuthority());

        // Continue brings back the input view, ready for another conversion.
        activity.findViewById(R.id.convertweb_btn_continue).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.convertweb_input_view).getVisibility());
        assertTrue(activity.findViewById(R.id.convert_manager_btn_convert).isEnabled());
    }
}
