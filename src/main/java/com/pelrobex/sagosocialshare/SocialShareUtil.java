/*
 * Builds a plain-text ACTION_SEND intent, opens the system chooser, and tells the listener whether
 * the launch succeeded.
 */
package com.pelrobex.sagosocialshare;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

public class SocialShareUtil {

    private final static String LOG_TAG = "SocialShareUtil";

    public static void _SocialShare_Share(Activity activity, String imagePathRelative, String message, ISocialShareListener listener, boolean addTwoNewLines) {
    	 try {
         	 Intent intent = new Intent();
             intent.setAction(Intent.ACTION_SEND);
             intent.setType("text/plain");
             // For example, message "Hi", path "a/b.png" and addTwoNewLines false give "Hi
             // a/b.png"; the path goes only as text.
             intent.putExtra(Intent.EXTRA_TEXT, message + (addTwoNewLines ? "\n\n" : " ") + imagePathRelative);
             activity.startActivity(Intent.createChooser(intent, ""));
             // True means the chooser started, not that the user shared.
             listener.OnComplete(true);
    	 }catch(Exception exc) {
    		 Log.d(LOG_TAG, "Error Sharing: " + exc.getMessage() + "\n" + exc.getStackTrace());
    		 listener.OnComplete(false);
    	 }

    }


}
