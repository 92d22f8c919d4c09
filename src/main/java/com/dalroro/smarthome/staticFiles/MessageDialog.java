/*
 * Shows a plain text window for message_show requests from the web page. The title and content
 * come from the message's data object and travel as intent extras to MessageDialogActivity. That
 * activity sets its window title and shows the content in a single TextView.
 */
package com.dalroro.smarthome.staticFiles;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.dalroro.smarthome.WebViewActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageDialog implements WebViewActivity.MessageListener {

    @Override
    public void onMessage(WebViewActivity webViewActivity, JSONObject jsonObject) {
        if (!jsonObject.has("typeName")) {
            return;
        }

        try {
            String typeName = jsonObject.getString("typeName");
            if ("message_show".equals(typeName)) {
                // If data, title or content is missing, a JSONException is printed and no activity
                // is started.
                JSONObject data = jsonObject.getJSONObject("data");
                String title = data.getString("title");
                String content = data.getString("content");

                Intent intent = new Intent(webViewActivity, MessageDialogActivity.class);
                intent.putExtra("title", title);
                intent.putExtra("content", content);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                webViewActivity.startActivity(intent);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * No layout resource is used: the content view is a TextView created in code.
     */
    public static class MessageDialogActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            String title = getIntent().getStringExtra("title");
            String content = getIntent().getStringExtra("content");

            setTitle(title);

            TextView t = new TextView(this);
            t.setText(content);

            setContentView(t);

        }
    }

}
