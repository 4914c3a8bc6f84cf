/*
 * Checks the share helper: it wraps a plain-text SEND intent holding the message and the path in a
 * chooser, starts the chooser from the activity and reports to the callback whether the start
 * happened.
 */
package com.pelrobex.sagosocialshare;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.elbetor.gabbysdollhouse.MainActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SocialShareUtilTest {

    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    private final List<Boolean> results = new ArrayList<>();

    /**
     * Takes the next activity started on the shadow and checks that it is a chooser around a
     * text/plain SEND intent; the test fails if nothing was started.
     */
    private Intent sharedIntent() {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        return send;
    }

    @Test
    public void startsAChooserWithTheMessageAndPath() {
        SocialShareUtil._SocialShare_Share(activity, "shots/a.png", "Look", results::add, true);
        // With the flag true, a blank line joins the message and the path; with false, a single
        // space joins them.
        assertEquals("Look\n\nshots/a.png", sharedIntent().getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(List.of(true), results);
    }

    @Test
    public void separatesWithASpaceAndReportsAFailedStart() {
        SocialShareUtil._SocialShare_Share(activity, "shots/a.png", "Look", results::add, false);
        assertEquals("Look shots/a.png", sharedIntent().getStringExtra(Intent.EXTRA_TEXT));
        // With a null activity nothing can be started, so the callback gets false and no chooser
        // is queued.
        SocialShareUtil._SocialShare_Share(null, "shots/a.png", "Look", results::add, true);
        assertEquals(List.of(true, false), results);
    }
}
