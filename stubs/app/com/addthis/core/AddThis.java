/*
 * Stand-in for the AddThis sharing SDK, which no package registry serves: only shareItem, which
 * ProfileFragment calls, doing the sharing with Android intents.
 */
package com.addthis.core;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.addthis.error.ATDatabaseException;
import com.addthis.error.ATSharerException;

public class AddThis {

    /**
     * "mailto" opens an e-mail with the title as subject and the description and URL as text;
     * "facebook" opens Facebook's share page for the URL. Any other service is refused.
     */
    public static void shareItem(Activity activity, String service, String url, String title, String description)
            throws ATDatabaseException, ATSharerException {
        Intent intent;
        if (service.equals("mailto")) {
            intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
            intent.putExtra(Intent.EXTRA_SUBJECT, title);
            intent.putExtra(Intent.EXTRA_TEXT, (description + " " + url).trim());
        } else if (service.equals("facebook")) {
            intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://www.facebook.com/sharer/sharer.php?u=" + Uri.encode(url)));
        } else {
            throw new ATSharerException("Unknown service: " + service);
        }
        activity.startActivity(intent);
    }
}
