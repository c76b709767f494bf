/*
 * Opens when a push notification is tapped and reports the message id back to the push server
 * through FCMConnection. It then forwards the user to a link or to the app's launcher screen and
 * closes itself.
 */
package com.sylanix.apps.tamil.fcm;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.sylanix.apps.tamil.AppConstants;
import com.sylanix.apps.tamil.R;

import org.json.JSONException;
import org.json.JSONObject;

public class FCMLocalMessageHandlerActivity extends Activity {

    private final String pushAckAction = "receive-ack-message";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_fcm_push);

        String messageID = getIntent().getStringExtra("messageId");
        String googlePlayLink = getIntent().getStringExtra("googlePlayLink");

        if(messageID != null) {
            // A JSONException is only logged, and the possibly incomplete object is still sent.
            JSONObject pushAnalytics = new JSONObject();
            try {
                pushAnalytics.put("messageId", messageID);
                pushAnalytics.put("receiverAppId", getApplicationContext().getPackageName());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            Intent connectIntent = new Intent(this, FCMConnection.class);
            connectIntent.putExtra("pushInformation", pushAnalytics.toString());
            connectIntent.putExtra("method", "POST");
            connectIntent.putExtra("action", pushAckAction);
            connectIntent.putExtra("url", AppConstants.FCM_BASE_URL + "pushAnalytics");
            startService(connectIntent);
        }

        if(googlePlayLink != null && googlePlayLink.length() != 0) {
            // Lowercasing lets a value starting with http in any case open as a full URL; any
            // other value is treated as an id and appended to the play_store_direct_url string
            // resource.
            if (googlePlayLink.toLowerCase().startsWith("http")) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(googlePlayLink)));
            } else {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.play_store_direct_url) + googlePlayLink)));
            }
        } else {
            startActivity(getPackageManager().getLaunchIntentForPackage(getPackageName()));
        }
        // Finishing here means pressing back does not return to this empty screen.
        finish();
    }
}
