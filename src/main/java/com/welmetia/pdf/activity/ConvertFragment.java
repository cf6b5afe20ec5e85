/*
 * Lets the user enter or receive a web page URL, asks DownloadService to turn it into a PDF, shows
 * the progress and then offers to open, share or start over on the finished file. A convert tap
 * checks the network and a non-empty URL, may ask for a file name, and then calls startDownload.
 * startDownload passes resultReceiver to the service, so its reports come back through onResult. A
 * report above 100 percent ends the download: a file name leads to the completed view, no file
 * name leads to an error. The three screen states (input, progress, completed) are set only by the
 * show methods. pdfUri and pdfFile are filled in onResult, and the open and share buttons read
 * them, so those buttons depend on a finished download.
 */
package com.welmetia.pdf.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.welmetia.pdf.data.DownloadQueue;
import com.welmetia.pdf.model.FileRecord;
import com.welmetia.pdf.util.FileUtils;
import com.welmetia.pdf.controller.DownloadResultReceiver;
import com.welmetia.pdf.controller.DownloadService;
import com.welmetia.pdf.controller.NetworkUtils;
import com.welmetia.pdf.view.CircleProgressBar;

import java.io.File;
import java.util.List;

/**
 * One instance is the click listener for all four buttons and the receiver's callback, so onClick
 * switches on the view id.
 */
public class ConvertFragment extends Fragment implements View.OnClickListener, DownloadResultReceiver.ResultCallback {

    private ImageView bannerView;
    private CircleProgressBar progressBar;
    private TextView percentText;
    private TextView currentSizeText;
    private ImageView completedIcon;
    private TextView completedText;
    private View inputView;
    private View completedView;
    private EditText urlInput;
    private Button convertButton;
    private TextView fileNameText;
    private TextView fileSizeText;
    private Button openButton;
    private Button shareButton;
    private Button continueButton;
    private DownloadResultReceiver resultReceiver;
    /**
     * Holds the hosting activity, taken in onCreateView; every dialog, preference read and service
     * start below uses it.
     */
    private Context context;
    /**
     * Set together with pdfFile when a download finishes; open and share read them, and before any
     * finished download both are null.
     */
    private Uri pdfUri;
    /**
     * The same file as pdfUri, kept as a File so it can be passed to FileProvider on Android 7 and
     * newer.
     */
    private File pdfFile;
    private DownloadQueue downloadQueue;

    /**
     * Shows the banner and hides every progress and completion widget. The text in urlInput is
     * left as it was.
     */
    private void showInputState() {
        inputView.setVisibility(View.VISIBLE);
        completedView.setVisibility(View.GONE);
        bannerView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        percentText.setVisibility(View.GONE);
        currentSizeText.setVisibility(View.GONE);
        completedIcon.setVisibility(View.GONE);
        completedText.setVisibility(View.GONE);
        // The convert button is enabled again only here. The progress states disable or leave it
        // disabled, so a second download can't be started from this screen until Continue, a failed
        // download or a new result from onActivityResult resets it.
        convertButton.setSelected(false);
        convertButton.setEnabled(true);
        convertButton.setText(getString(R.string.convertweb_btn_convert));
    }

    /**
     * The message depends on the trimmed URL field: "   " counts as empty and gives the
     * empty-field warning, while any text, such as the URL of a failed download, gives the
     * unknown-error message.
     */
    private void showConvertError() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(getString(R.string.convertweb_error_string));
        if ("".equals(urlInput.getText().toString().trim())) {
            builder.setMessage(getString(R.string.convertweb_warning_when_url_field_empty));
        } else {
            builder.setMessage(getString(R.string.convertweb_warning_unknown_error));
        }
        builder.setNegativeButton(getString(R.string.convertweb_ok_string),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        builder.create();
        builder.show();
    }

    private void showNoInternetError() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(getString(R.string.convertweb_error_string));
        builder.setMessage(getString(R.string.convertweb_warning_no_internet));
        builder.setNegativeButton(getString(R.string.convertweb_ok_string),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.create();
        builder.show();
    }

    /**
     * Shown right after the service is started and before any report arrives. The percent text
     * blinks a "preparing" label until the first showProgress clears the animation.
     */
    private void showProgressState() {
        inputView.setVisibility(View.VISIBLE);
        completedView.setVisibility(View.GONE);
        bannerView.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        percentText.setVisibility(View.VISIBLE);
        currentSizeText.setVisibility(View.GONE);
        completedIcon.setVisibility(View.GONE);
        completedText.setVisibility(View.GONE);
        convertButton.setSelected(true);
        convertButton.setEnabled(false);
        convertButton.setText(getString(R.string.convertweb_progress_btn_label));
        percentText.setText(getString(R.string.convertweb_preparing));
        Animation blink = AnimationUtils.loadAnimation(context, R.anim.blink);
        percentText.startAnimation(blink);
    }

    /**
     * Does not touch the button's enabled flag, so the button stays disabled from
     * showProgressState. For example, progress 42 writes "42%" and sets the bar to 42 of the
     * maximum of 100 set in onResult, and the size line shows both sizes formatted by
     * FileUtils.formatFileSize, joined by "/".
     */
    private void showProgress(long currentSize, long totalSize, int progress) {
        inputView.setVisibility(View.VISIBLE);
        completedView.setVisibility(View.GONE);
        bannerView.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        percentText.clearAnimation();
        percentText.setVisibility(View.VISIBLE);
        currentSizeText.setVisibility(View.VISIBLE);
        completedIcon.setVisibility(View.GONE);
        completedText.setVisibility(View.GONE);
        convertButton.setSelected(true);
        convertButton.setText(getString(R.string.convertweb_progress_btn_label));
        currentSizeText.setText(FileUtils.formatFileSize(currentSize, true)
                + "/" + FileUtils.formatFileSize(totalSize, true));
        percentText.setText(progress + "%");
        progressBar.setProgress(progress);
    }

    /**
     * Used before Android 7, where a plain file URI can be sent to another app.
     */
    private void shareUri(Uri uri) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("application/pdf");
        share.putExtra(Intent.EXTRA_STREAM, uri);
        startActivity(Intent.createChooser(share, getString(R.string.convertweb_share_via)));
    }

    /**
     * The authority is the package name plus a fixed suffix and has to match a FileProvider
     * declared for the app. FileProvider.getUriForFile throws if no provider or configured path
     * matches, which is why the share branch in onClick wraps this call in a try. The read grant
     * lets the chosen app open the content URI.
     */
    private void shareFile(File file) {
        Intent share = new Intent(Intent.ACTION_SEND);
        String providerAuthorities = context.getApplicationContext().getPackageName() + ".my.package.name.provider";
        Uri contentUri = FileProvider.getUriForFile(context, providerAuthorities, file);
        share.setType("application/pdf");
        share.putExtra(Intent.EXTRA_STREAM, contentUri);
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(share, getString(R.string.convertweb_share_via)));
    }

    /**
     * Hides the input area and shows the completed area. The size line is the localized label with
     * the formatted byte count appended.
     */
    private void showCompleted(String fileName, long fileSize) {
        //complete view
        inputView.setVisibility(View.GONE);
        completedView.setVisibility(View.VISIBLE);
        bannerView.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        percentText.clearAnimation();
        percentText.setVisibility(View.GONE);
        currentSizeText.setVisibility(View.GONE);
        completedIcon.setVisibility(View.VISIBLE);
        completedText.setVisibility(View.VISIBLE);
        fileNameText.setText(fileName);
        fileSizeText.setText(getString(R.string.convertweb_size) + FileUtils.formatFileSize(fileSize, true));
    }

    /**
     * The extra keys are the names DownloadService reads. The file name goes in only when
     * hasCustomFileName is true. The record is added to downloadQueue as soon as the service is
     * started, before any result, so it is queued whether or not the conversion later succeeds.
     */
    private void startDownload(String pageUrl, boolean hasCustomFileName, String fileName) {
        Intent downloadService = new Intent(context, DownloadService.class);
        downloadService.putExtra("url_download_pdf", pageUrl);
        downloadService.putExtra("receiver", resultReceiver);
        downloadService.putExtra("key_is_file_name", hasCustomFileName);
        if (hasCustomFileName) {
            downloadService.putExtra("key_file_name", fileName);
        }
        context.startService(downloadService);
        FileRecord record = new FileRecord(pageUrl, System.currentTimeMillis(), 50);
        showProgressState();
        downloadQueue.add(record);
    }

    /**
     * pageUrl arrives already trimmed from onClick. OK hides the keyboard for both fields and
     * starts the download with whatever was typed, an empty name included. Cancel only dismisses
     * the dialog, so no download starts and the screen stays in the input state.
     */
    private void showFileNameDialog(final String pageUrl) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        final EditText nameInput = new EditText(context);
        builder.setMessage(getString(R.string.convertweb_dialog_enternamefile_message));
        builder.setTitle(getString(R.string.convertweb_dialog_enternamefile_title));
        builder.setView(nameInput);
        builder.setPositiveButton(getString(R.string.convertweb_ok_string),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        FileUtils.setKeyboardVisible(context, nameInput, false);
                        FileUtils.setKeyboardVisible(context, urlInput, false);
                        String fileName = nameInput.getText().toString();
                        startDownload(pageUrl, true, fileName);
                    }
                });
        builder.setNegativeButton(getString(R.string.convertweb_cancel_string),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Every other method uses context, so it has to be set before any of them runs.
        context = getActivity();
        View rootView = inflater.inflate(R.layout.convertweb_convert_manager, container, false);
        bannerView = (ImageView) rootView.findViewById(R.id.convert_manager_img_banner);
        progressBar = (CircleProgressBar) rootView.findViewById(R.id.convert_manager_progressBar);
        percentText = (TextView) rootView.findViewById(R.id.convert_manager_txt_percent);
        currentSizeText = (TextView) rootView.findViewById(R.id.convert_manager_txt_currentsize);
        completedIcon = (ImageView) rootView.findViewById(R.id.convert_manager_img_completed);
        completedText = (TextView) rootView.findViewById(R.id.convert_manager_txt_completed);
        inputView = rootView.findViewById(R.id.convertweb_input_view);
        completedView = rootView.findViewById(R.id.convertweb_completed_view);
        //Input view
        urlInput = (EditText) rootView.findViewById(R.id.convert_manager_edt_url);
        convertButton = (Button) rootView.findViewById(R.id.convert_manager_btn_convert);
        //Completed view
        fileNameText = (TextView) rootView.findViewById(R.id.convertweb_txt_file_name);
        fileSizeText = (TextView) rootView.findViewById(R.id.convertweb_txt_file_size);
        openButton = (Button) rootView.findViewById(R.id.convertweb_btn_open);
        shareButton = (Button) rootView.findViewById(R.id.convertweb_btn_share);
        continueButton = (Button) rootView.findViewById(R.id.convertweb_btn_continue);
        convertButton.setOnClickListener(this);
        openButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        continueButton.setOnClickListener(this);
        FileUtils.setFontFromAsset(context, percentText, "fonts/Roboto-Light.ttf");
        FileUtils.setFontFromAsset(context, fileNameText, "fonts/Roboto-Light.ttf");
        FileUtils.setFontFromAsset(context, fileSizeText, "fonts/Roboto-Light.ttf");
        // A Handler created here is bound to the main thread, so the receiver delivers onResult on
        // that thread and onResult can update views directly.
        resultReceiver = new DownloadResultReceiver(new Handler());
        resultReceiver.setCallback(this);
        showInputState();
        downloadQueue = new DownloadQueue(context);
        Intent intent = getActivity().getIntent();
        // Only on first creation, so a recreated fragment does not overwrite the restored field.
        // Text shared into the activity goes through FileUtils.extractUrl before it fills the
        // field.
        if (savedInstanceState == null && intent != null) {
            if (Intent.ACTION_SEND.equals(intent.getAction())) {
                String url = intent.getStringExtra(Intent.EXTRA_TEXT);
                url = FileUtils.extractUrl(url);
                urlInput.setText(url);
            }
        }
        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case 1009:
                String urlText = data.getStringExtra("url");
                showInputState();
                urlInput.setText(urlText);
                break;
        }
    }

    @Override
    public void onResult(int resultCode, Bundle resultData) {
        // Results with another code, or arriving while isAdded() is false, are dropped before any view
        // is touched.
        if (!(resultCode == 8344 && isAdded())) {
            return;
        }
        //get progress percent
        int progress = resultData.getInt("progress_download_pdf");
        //get current size
        long currentSize = resultData.getLong("key_file_current_size");
        //get total length
        long totalSize = resultData.getLong("key_file_lenght");
        // A maximum of 100 makes the bar read the percent values directly.
        progressBar.setMax(100);
        // The final report also goes through showProgress first, so for a value like 101 the
        // screen briefly draws "101%" before showCompleted or showInputState replaces it.
        showProgress(currentSize, totalSize, progress);
        // a progress above 100 marks a finished download
        if (progress >= 101) {
            // Without a file name the download failed: the input state comes back with an error.
            String fileName = resultData.getString("key_file_name");
            if (fileName != null) {
                // The file is looked up in the folder stored in the save-folder preference.
                // File.length returns 0 for a file that does not exist, so the size shown would
                // then be zero.
                File file = new File(FileUtils.getStringPref(context, "pdf_key_prefs_name_folder_save_data"), fileName);
                long fileSize = file.length();
                pdfUri = Uri.fromFile(file);
                pdfFile = file;
                showCompleted(fileName, fileSize);
                //Update list file
                Intent intent = new Intent();
                intent.setAction("action_broadcast_update_list_file");
                getActivity().sendBroadcast(intent);
            } else {
                showInputState();
                showConvertError();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.convert_manager_btn_convert: {
                // The network is checked before the URL, so an offline device with an empty field
                // gets the no-internet dialog, not the empty-field one.
                if (NetworkUtils.isNetworkAvailable(context)) {
                    FileUtils.setKeyboardVisible(context, urlInput, false);
                    String url = urlInput.getText().toString().trim();
                    if (!"".equals(url)) {
                        // When the preference is off, the download starts right away with no
                        // custom name and an empty name string.
                        boolean alwaysAskRenameFile = FileUtils.getBooleanPref(context, "pdf_key_prefs_always_ask_rename_file");
                        if (alwaysAskRenameFile) {
                            showFileNameDialog(url);
                        } else {
                            startDownload(url, false, "");
                        }
                    } else {
                        showConvertError();
                    }
                } else {
                    showNoInternetError();
                }
                break;
            }
            case R.id.convertweb_btn_open: {
                // The in-app reader gets the absolute path taken from pdfUri. The external branch
                // below hands the file to another app.
                if (!FileUtils.getBooleanPref(context, "pdf_key_prefs_external_reader")) {
                    Intent intent = new Intent(context, PdfReaderActivity.class);
                    String path = (new File(pdfUri.getPath())).getAbsolutePath();
                    intent.putExtra("path_file_pdf", path);
                    startActivity(intent);
                } else {
                    // Checks that some activity can view application/pdf before starting one,
                    // since startActivity with no handler throws ActivityNotFoundException.
                    // Without a handler the user gets a toast instead.
                    PackageManager packageManager = context.getPackageManager();
                    Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                    viewIntent.setType("application/pdf");
                    List<ResolveInfo> list =
                            packageManager.queryIntentActivities(viewIntent,
                                    PackageManager.MATCH_DEFAULT_ONLY);
                    if (list.size() > 0) {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        Uri uri = pdfUri;
                        // Android 7 and newer refuse a file URI handed to another app, so it goes
                        // through the provider, as in shareFile.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            uri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".my.package.name.provider", pdfFile);
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        }
                        intent.setDataAndType(uri, "application/pdf");
                        startActivity(intent);
                    } else {
                        Toast.makeText(context, getString(R.string.warning_not_found_app), Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }
            case R.id.convertweb_btn_share: {
                // On Android 7 and newer, any exception from the provider path is only printed,
                // and the user sees nothing.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    try {
                        shareFile(pdfFile);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    shareUri(pdfUri);
                }
                break;
            }
            case R.id.convertweb_btn_continue: {
                // Returns to the input state and re-enables convert. The previous URL stays in the
                // field, ready to convert again.
                showInputState();
                break;
            }
        }
    }

}
