/*
 * Performs an HTTP GET on a URL, reads the whole response body as UTF-8 text and parses it as a
 * JSON object. Request, read and parse failures are all caught, so fetchJson never throws them. A
 * failed parse returns the json field's current value, which is null on a fresh fetcher such as
 * the one ConvertClient creates.
 */
package com.welmetia.pdf.controller;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonFetcher {

    /**
     * The stream, body and parsed object are kept in fields, so a reused fetcher starts each call
     * with the previous call's values.
     */
    private InputStream stream = null;
    private JSONObject json = null;
    private String body = "";

    public JSONObject fetchJson(String urlString) {
        // create client
        HttpClient httpClient = new DefaultHttpClient();
        // execute request and receive the response stream
        try {
            HttpGet httpGet = new HttpGet(urlString);
            HttpResponse response = httpClient.execute(httpGet);
            HttpEntity entity = response.getEntity();
            stream = entity.getContent();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // read stream receiver json
        try {

            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    stream, "UTF-8"), 8);
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                // readLine strips line endings, so a newline is added back after each line; this
                // does not change how the JSON parses.
                sb.append(line + "\n");
            }
            stream.close();
            body = sb.toString();
        } catch (Exception e) {
        }
        // reduce error and crash. pass to object.
        try {
            json = new JSONObject(body);
        } catch (JSONException e) {
        }
        return json;
    }
}
