/*
 * Shows the broadcasts for typing into the focused field. appendText sends the text with a key
 * code to add after it, and appendTextIntoEditText sends the text alone. The test reads the last
 * two intents Robolectric recorded and checks each action and its extras.
 */
package com.ralvivan.system.input;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TextInputBroadcasterTest {
    @Test
    public void textAndKeyCodeAreBroadcastForTheFocusedField() {
        Application app = RuntimeEnvironment.getApplication();
        // 66 is passed as the key code, and it comes back in keyCodeAppend.
        TextInputBroadcaster.appendText(app, "PL-0042", 66);
        TextInputBroadcaster.appendTextIntoEditText(app, "PL-0043");

        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The intents are recorded in send order, so appendText's intent is second to last.
        Intent append = sent.get(sent.size() - 2);
        assertEquals("com.ralvivan.intent.action.AppendText", append.getAction());
        // The first action carries its text under the "context" key, and the second under
        // "content".
        assertEquals("PL-0042", append.getStringExtra("context"));
        assertTrue(append.getBooleanExtra("isAppendKeyCodeNeeded", false));
        assertEquals(66, append.getIntExtra("keyCodeAppend", 0));
        Intent ordered = sent.get(sent.size() - 1);
        assertEquals("com.ralvivan.intent.action.AppendTextIntoEditText", ordered.getAction());
        assertEquals("PL-0043", ordered.getStringExtra("content"));
    }
}
