/*
 * Builds one plain-text share from a title, body and link and hands it to the system chooser
 * titled 分享到.
 */
package com.lormevio.accounting.dialog;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

/**
 * Shares a web page (title, text and link) through the system chooser.
 */
public class ShareHelper {

    private String title;
    private String content;
    private String url;

    public ShareHelper(Activity activity, String title, String content, String url) {
        this.title = title;
        this.content = content;
        this.url = url;
    }

    public void show(Activity activity) {
        // Body and link are joined by a newline only when both are present. Content a with url u
        // gives a, a line break, then u; only url u gives u; both empty give an empty text.
        StringBuilder text = new StringBuilder();
        if (!TextUtils.isEmpty(content)) {
            text.append(content);
        }
        if (!TextUtils.isEmpty(url)) {
            if (text.length() > 0) {
                text.append('\n');
            }
            text.append(url);
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        // An empty title adds no subject extra at all.
        if (!TextUtils.isEmpty(title)) {
            intent.putExtra(Intent.EXTRA_SUBJECT, title);
        }
        intent.putExtra(Intent.EXTRA_TEXT, text.toString());
        activity.startActivity(Intent.createChooser(intent, "分享到"));
    }
}
