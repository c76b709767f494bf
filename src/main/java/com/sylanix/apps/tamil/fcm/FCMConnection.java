/*
 * Runs one HTTP request per incoming intent on the IntentService worker thread, taking the url,
 * method and optional JSON body from extras. It then broadcasts the status code and body as
 * "pushServerResponse", echoing the caller's action string so receivers can tell requests apart.
 * httpConnection stores the status in the responseCode field and onHandleIntent reads it
 * afterwards, which holds because the service handles intents one at a time.
 */
package com.sylanix.apps.tamil.fcm;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

public class FCMConnection extends IntentService {

    private int responseCode = 0;

    public FCMConnection() {
        super("FCMConnection");
    }

    @Override
    protected void onHandleIntent(Intent i) {
        String response = httpConnection(i.getStringExtra("url"), i.getStringExtra("pushInformation"), i.getStringExtra("method"));
        Intent broadCastIntent = new Intent("pushServerResponse");
        // responseCode is 0 when the request failed before a status was read.
        broadCastIntent.putExtra("responseCode", responseCode);
        broadCastIntent.putExtra("response", response);
        broadCastIntent.putExtra("action", i.getStringExtra("action"));
        sendBroadcast(broadCastIntent);
        Log.d("WHILOGS", response);
    }

    private String httpConnection(String target, String pushInformation, String method) {
        HttpURLConnection urlConnection = null;

        String response = "";
        // Reset for each request so a failure does not report the previous request's status.
        responseCode = 0;
        try {
            URL url = new URL(target);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod(method);
            urlConnection.setRequestProperty("Content-Type", "application/json");
            // Output must be enabled before connect(), because setting it on an open connection
            // throws IllegalStateException.
            if(pushInformation != null) {
                urlConnection.setDoOutput(true);
            }

            urlConnection.connect();

            if(pushInformation != null) {
                OutputStream outputStream = urlConnection.getOutputStream();
                OutputStreamWriter out = new OutputStreamWriter(outputStream);
                out.write(pushInformation);
                out.flush();
                out.close();
                outputStream.close();
            }

            responseCode = urlConnection.getResponseCode();
            InputStream inputStream;
            // Only 200 reads the normal stream; any other status, including other 2xx codes, reads
            // the error stream, which may be null and then gives an empty body.
            if(responseCode == HttpURLConnection.HTTP_OK) {
                inputStream = urlConnection.getInputStream();
            } else {
                inputStream = urlConnection.getErrorStream();
            }

            response = convertStreamToString(inputStream);
        } catch (IOException e) {
            // On any IOException the response stays empty.
            e.printStackTrace();
        } finally {
            if (urlConnection != null)
                urlConnection.disconnect();
        }

        return response;
    }

    /**
     * Reads the stream line by line and appends the platform line separator after each line, so
     * "a\nb" becomes "a", separator, "b", separator. A null stream gives an empty string, and a
     * read failure returns the text read so far.
     */
    private static String convertStreamToString(InputStream is) {
        BufferedReader reader = null;
        StringBuilder sb = null;

        if (is != null) {
            try {
                reader = new BufferedReader(new InputStreamReader(is));
                String line;
                sb = new StringBuilder();
                while ((line = reader.readLine()) != null) {
                    sb.append(line).append(System.getProperty("line.separator"));
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    is.close();
                    if (reader != null) {
                        reader.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return (sb != null) ? sb.toString() : "";
    }
}
