/*
 * Sends text or a key code to other components as broadcasts, so no receiver is referenced
 * directly. appendText builds a normal broadcast carrying optional text and an optional key code;
 * the deprecated appendTextIntoEditText sends an ordered broadcast with text only.
 */
package com.ralvivan.system.input;

import android.content.Context;
import android.content.Intent;

public class TextInputBroadcaster {
    public static void appendText(Context context, String contentToAppend, Integer keyCodeToSend) {
        if (context == null) throw new NullPointerException();
        // At least one of the text or the key code is required; both null throws, while either one
        // alone is allowed.
        if (contentToAppend == null && keyCodeToSend == null) throw new IllegalArgumentException();

        Intent intent = new Intent("com.ralvivan.intent.action.AppendText");
        if (contentToAppend != null) {
            // The text is stored under the extra key "context", not "content".
            intent.putExtra("context", contentToAppend);
        }
        if (keyCodeToSend != null) {
            // The boolean flag is set only when a key code is given, alongside the code itself.
            intent.putExtra("isAppendKeyCodeNeeded", true);
            intent.putExtra("keyCodeAppend", keyCodeToSend);
        }
        context.sendBroadcast(intent);
    }

    @Deprecated
    public static void appendTextIntoEditText(Context context, String contentToAppend) {
        if (context == null) throw new NullPointerException();
        if (contentToAppend == null) throw new NullPointerException();

        Intent intent = new Intent("com.ralvivan.intent.action.AppendTextIntoEditText");
        intent.putExtra("content", contentToAppend);
        // Ordered delivery with a null permission, so receivers need no permission to get it.
        context.sendOrderedBroadcast(intent, null);
    }
}
