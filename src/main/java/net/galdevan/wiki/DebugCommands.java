/*
 * Recognises typed debug commands; only "debugcat", with or without a leading "!", is handled, by
 * starting a catalog download and showing a toast.
 */
package net.galdevan.wiki;

import android.widget.Toast;

public class DebugCommands {

    public static boolean handleDebugCommand(String s) {
        if (s == null) {
            return false;
        }
        // Strings under two characters are never commands, so a lone "!" is rejected before
        // stripping.
        if (s.length() < 2) {
            return false;
        }

        if (s.startsWith("!")) {
            s = s.substring(1);
        }

        // if debugcat, load the debug database
        if (s.equals("debugcat")) {
            // The timestamp query makes each URL distinct; false here means the looper thread was
            // only just started.
            boolean b = CommandDispatcher.requestCatalog(
                "https://service.example/debug.gz" +
                    "?nocache=" + System.currentTimeMillis()
            );

            if (b) {
                Toast.makeText(WikiApplication.appContext, "load debug database...", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(WikiApplication.appContext, "load debug database: failed to execute, probably handler not initialized. try again.", Toast.LENGTH_SHORT).show();
            }

            return true;
        }

        return false;
    }


}
