/*
 * Loads the raw resource named changelog, looked up by name at run time, as UTF-8 text and returns
 * it with each line ending in a newline. A missing resource or a read error returns a fixed
 * message instead.
 */
package io.github.zenleza;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStreamReader;

final class Changelog {

    private Changelog() {
    }

    static String read(Context context) {
        int id = context.getResources().getIdentifier("changelog", "raw",
                context.getPackageName());
        if (id == 0) return "Release notes are unavailable in this build.";
        StringBuilder text = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                context.getResources().openRawResource(id), "UTF-8"))) {
            String line;
            while ((line = reader.readLine()) != null) text.append(line).append('\n');
            return text.toString();
        } catch (Exception e) {
            return "Release notes could not be opened. Please reopen this page.";
        }
    }
}
