/*
 * Opens the info screen with an explicit intent, checks its version, name, how-to and e-mail
 * texts, then fires popup items 1 to 4 and inspects the intent each one starts. Items 1 and 3 view
 * store pages for the app and the developer, item 2 shares plain text containing the app's store
 * link, and item 4 wraps a mailto SENDTO intent in a chooser.
 */
package com.bribenor.android.lwpfavorite;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.bribenor.android.lwpfavorite.wallpaper.activity.InfoActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class InfoActivityTest extends AppTestBase {

    /** Texts; popup ids 1..4 click rate, share, more, e-mail, which send their intents. */
    @Test
    public void showsInfoAndSendsIntents() throws Exception {
        InfoActivity a = Robolectric.buildActivity(InfoActivity.class,
                new Intent(app, InfoActivity.class)).setup().get();
        String name = a.getString(R.string.app_name), store = "details?id=" + app.getPackageName();
        assertTrue(text(a, R.id.txt_version).endsWith(" 1.0"));
        assertEquals(name, text(a, R.id.app_name));
        assertTrue(text(a, R.id.how_to_set).contains(name));
        assertTrue(text(a, R.id.tv_email).contains("@"));

        // Sized 5 so each slot index equals its popup id; slot 0 stays unused.
        Intent[] sent = new Intent[5];
        for (int id = 1; id <= 4; id++) {
            popup(a, id);
            sent[id] = shadowOf(a).getNextStartedActivity();
        }
        assertEquals(Intent.ACTION_VIEW, sent[1].getAction());
        assertTrue(sent[1].getDataString().contains(store));
        assertEquals(Intent.ACTION_SEND, sent[2].getAction());
        assertEquals("text/plain", sent[2].getType());
        assertTrue(sent[2].getStringExtra(Intent.EXTRA_TEXT).contains(store));
        assertEquals(Intent.ACTION_VIEW, sent[3].getAction());
        assertTrue(sent[3].getDataString().contains("developer?id="));
        // The e-mail item starts a chooser, so the SENDTO intent is read from its EXTRA_INTENT
        // extra.
        Intent mail = sent[4].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, sent[4].getAction());
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
    }

    /**
     * Reads a TextView's current text as a String for the assertions above.
     */
    private static String text(InfoActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
