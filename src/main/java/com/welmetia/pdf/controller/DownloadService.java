/*
 * Downloads a converted PDF on the IntentService worker thread, one intent at a time. The
 * "key_server_convert" preference chooses the source. The value "1000" means a direct server,
 * whose URL buildDirectUrl builds and which is fetched straight away. Any other value means the
 * JSON service, which ConvertClient queries for a download link and file name. The file is
 * streamed into the save folder stored in preferences, while DownloadNotifier and the intent's
 * ResultReceiver get progress under code 8344, followed by a final bundle with progress 101 and
 * the file name, which is null on failure.
 */
package com.welmetia.pdf.controller;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.welmetia.pdf.model.FileItem;
import com.welmetia.pdf.util.FileUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadService extends IntentService {

    private DownloadNotifier notifier;
    private String fileName;
    // download state: 1 initial, 4 started, 2 in progress, 3 finished
    public static int downloadState = 1;
    /**
     * Set for each intent; only a direct-server download takes its file name from the
     * Content-Disposition header.
     */
    private boolean usesDirectServer = false;

    public DownloadService() {
        super("DownloadService");
        notifier = new DownloadNotifier(this);
    }

    /**
     * Builds the direct server's query from the page URL and the option preferences. For example,
     * source "a b" with only the toc option set and high quality off gives
     * "url=a%20b&toc=on&lowquality=on" after the base. The base comes from the
     * webtopdf.direct.server system property when that is set.
     */
    public String buildDirectUrl(String source) {
        String viewOptions = "url=" + Uri.encode(source);
        if (FileUtils.getBooleanPref(this, "pdf_key_prefs_toc")) viewOptions += "&toc=on";
        if (FileUtils.getBooleanPref(this, "pdf_key_prefs_nobackground"))
            viewOptions += "&nobackground=on";
        if (FileUtils.getBooleanPref(this, "pdf_key_prefs_noimage"))
            viewOptions += "&noimages=on";
        if (FileUtils.getBooleanPref(this, "pdf_key_prefs_grayscale"))
            viewOptions += "&grayscale=on";
        if (FileUtils.getBooleanPref(this, "pdf_key_prefs_cleanpage"))
            viewOptions += "&cleanpage=on";
        if (!FileUtils.getBooleanPref(this, "pdf_key_prefs_highquality")) {
            viewOptions += "&lowquality=on";
        }

        return System.getProperty("webtopdf.direct.server", "http://convertmyurl.net/") + "?" + viewOptions;
    }

    /**
     * Builds the JSON service's query the same way, but sends only the background, image and
     * quality options; toc, grayscale and cleanpage are left out.
     */
    public String buildFallbackUrl(String url) {
        String viewOptions = "url=" + Uri.encode(url);
        if (FileUtils.getBooleanPref(this, "pdf_key_prefs_nobackground"))
            viewOptions += "&nobackground=on";
        if (FileUtils.getBooleanPref(this, "pdf_key_prefs_noimage"))
            viewOptions += "&noimages=on";
        if (!FileUtils.getBooleanPref(this, "pdf_key_prefs_highquality")) {
            viewOptions += "&lowquality=on";
        }

        return System.getProperty("webtopdf.fallback.server", "https://fallback-host.example/") + "?" + viewOptions;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // a completed notification stays for the user; any other one goes with the service
        if(notifier != null && downloadState != 3){
            notifier.cancel();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        /** Prepare **/

        // get url for download
        String url = intent.getStringExtra("url_download_pdf");
        // A custom name always takes precedence over a name from the service or the header, and
        // ".pdf" is appended to it here.
        boolean hasCustomFileName = intent.getBooleanExtra("key_is_file_name", false);
        if (hasCustomFileName) {
            fileName = intent.getStringExtra("key_file_name");
            fileName = fileName + ".pdf";
        }
        String actualUrl = "";

        String server = FileUtils.getStringPref(this, "key_server_convert");
        if (server.equals("1000")) {
            // direct conversion server
            actualUrl = buildDirectUrl(url);
            usesDirectServer = true;
        } else {
            // conversion through the JSON web service
            String fallbackUrl = buildFallbackUrl(url);
            ConvertClient client = new ConvertClient();
            FileItem result = client.convert(fallbackUrl);
            actualUrl = result.getDownloadLink();
            if (!hasCustomFileName) {
                // lastPathSegment keeps only the final path part, so a name that includes folders
                // still lands directly in the save folder.
                fileName = lastPathSegment(result.getFileName());
            }
            usesDirectServer = false;
        }

        ResultReceiver receiver = intent.getParcelableExtra("receiver");
        // showPreparing must come first, because it creates the manager and builder that
        // showStarting and every later notifier call use.
        notifier.showPreparing(receiver);
        // show notification
        notifier.showStarting();
        downloadState = 4;
        /** Start **/
        int count;
        try {
            URL urlDownload = new URL(actualUrl);
            HttpURLConnection connection = (HttpURLConnection) urlDownload.openConnection();
            connection.connect();
            connection.setInstanceFollowRedirects(false);
            // getting file length
            int lengthOfFile = connection.getContentLength();

            // take the file name from the server
            String contentDisposition = connection.getHeaderField("Content-Disposition");
            // The header is used only for the direct server and only when there is no custom name.
            // For example, attachment; filename="page.pdf" splits into a second part "page.pdf",
            // which becomes page.pdf once the quotes are removed and it is trimmed.
            if (usesDirectServer && !hasCustomFileName && contentDisposition != null && contentDisposition.contains("filename=")) {
                String[] split = contentDisposition.split("filename=");
                fileName = lastPathSegment(split[1].replace("filename=", "")
                        .replace("\"", "")
                        .trim());
            }

            // input stream to read file
            InputStream input = new BufferedInputStream(connection.getInputStream());
            // Output stream to write file
            OutputStream output = new FileOutputStream(FileUtils.getStringPref(this, "pdf_key_prefs_name_folder_save_data") + File.separator + fileName);
            byte data[] = new byte[4096];
            long total = 0;
            int oldProgress = -1;
            while ((count = input.read(data)) != -1) {
                total += count;
                // publishing the progress....
                int progress = (int) (total * 100 / lengthOfFile);
                // Progress is the whole percentage read so far; for example, 4096 of 200000 bytes
                // gives 2. A message goes out only when that number changes, so there is at most
                // one per percent.
                if (oldProgress != progress) {
                    oldProgress = progress;
                    Bundle resultData = new Bundle();
                    resultData.putInt("progress_download_pdf", progress);
                    resultData.putLong("key_file_current_size", total);
                    resultData.putLong("key_file_lenght", lengthOfFile);

                    // show progress
                    notifier.showProgress(progress);
                    // send current progress to activity
                    receiver.send(8344, resultData);
                    // update state flag
                    downloadState = 2;
                }
                // writing data to file
                output.write(data, 0, count);
            }

            // flushing output
            output.flush();
            // closing streams
            output.close();
            input.close();
        } catch (IOException e) {
            e.printStackTrace();
            // a failed download is reported without a file name, and its notification is taken down
            fileName = null;
            notifier.cancel();
        }

        //============ Completed task ============//
        Bundle resultData = new Bundle();
        // 101 lies outside the 0 to 100 range of progress messages and so marks the final message.
        // It is sent after a finished download and after a failed one.
        resultData.putInt("progress_download_pdf", 101);
        resultData.putString("key_file_name", fileName);
        receiver.send(8344, resultData);
        // show notification
        if (fileName != null) {
            // A failed download leaves fileName null, so only a finished download shows the
            // completed text.
            notifier.showCompleted();
        }
        // update flag
        downloadState = 3;
    }

    /**
     * Returns the last path segment of name; for example, "dir/page.pdf" gives "page.pdf". A null
     * name passes through as null.
     */
    private static String lastPathSegment(String name) {
        if (name == null) {
            return null;
        }
        return new File(name).getName();
    }


}
