/*
 * Turns a conversion-service request URL into a FileItem. JsonFetcher fetches and parses the
 * response, and the code, message, file name and download link fields are copied into a new item.
 * When no JSON comes back or a field is missing, a fixed error item is returned instead, so
 * callers such as DownloadService always get an item.
 */
package com.welmetia.pdf.controller;

import org.json.JSONException;
import org.json.JSONObject;

import com.welmetia.pdf.model.FileItem;

public class ConvertClient {

    // define a key considering object json
    private final String keyCode = "code";
    private final String keyMessage = "msg";
    private final String keyFileName = "file_name";
    private final String keyLinkDownload = "link_download";

    public ConvertClient() {
    }


    /**
     * convert a web page through the web service. Object json returned from web service
     *
     * @param source is webPage
     * @return the result item, or an error item if the service response could not be read
     */
    public FileItem convert(String source) {
        FileItem item;
        // create json fecthter and get jSONObject following source
        JSONObject jsonObject = new JsonFetcher().fetchJson(source);
        if (jsonObject == null) {
            // create fake object json. Return if web service can't convert.
            item = new FileItem(0, "Could not reach the webpage.", "error.pdf", "http://files-host.example/download/error.pdf");
        } else {
            // All four keys are required. The code is read as text and then parsed to an int, so a
            // response holding "200" under code yields 200.
            try {
                // get data from object json
                int code = Integer.parseInt(jsonObject.getString(keyCode));
                String message = jsonObject.getString(keyMessage);
                String fileName = jsonObject.getString(keyFileName);
                String downloadLink = jsonObject.getString(keyLinkDownload);
                item = new FileItem();
                item.setCode(code);
                item.setMessage(message);
                item.setFileName(fileName);
                item.setDownloadLink(downloadLink);
            } catch (JSONException e) {
                e.printStackTrace();
                // A missing key ends up here and gives the same item as an unreachable page: code
                // 0, with the fixed error file name and link.
                item = new FileItem(0, "Could not reach the webpage.", "error.pdf", "http://files-host.example/download/error.pdf");
            }
        }

        return item;
    }
}
