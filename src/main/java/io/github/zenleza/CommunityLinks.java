/*
 * Keeps one link per index in parallel name, caption, icon-name, URL and badge arrays, and opens
 * the chosen link with a view intent. When no app can handle the intent, or opening it is refused,
 * a short toast appears instead of a crash.
 */
package io.github.zenleza;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/** Opens the Pixel Suite community and support links. */
final class CommunityLinks {
    /**
     * All five arrays are read by the same index, so a link is added or removed by editing every
     * array at the same position.
     */
    static final String[] NAMES = {"Telegram", "Coffee", "Patreon"};
    static final String[] CAPTIONS = {
            "Join the community", "Buy me a coffee", "Become a patron"};
    static final String[] ICONS = {
            "brand_telegram", "brand_coffee", "brand_patreon"};
    static final String[] URLS = {
            "https://t.me/ExampleAuthor",
            "https://buymeacoffee.com/exampleauthor",
            "https://www.patreon.com/c/ExampleAuthor"
    };
    static final int[] BADGES = {0xFFEAF7FF, 0xFFFFDD00, 0xFFFFFFFF};

    private CommunityLinks() {
    }

    static void open(Context context, int index) {
        // Indexes outside the URL array do nothing; only URLS bounds this check, so the other
        // arrays are not checked here.
        if (index < 0 || index >= URLS.length) return;
        // Index 0 first tries the app-specific tg scheme; if no activity accepts it or starting it
        // is refused, control falls through to the HTTPS URL at the same index.
        if (index == 0) {
            try {
                context.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("tg://resolve?domain=ExampleAuthor")));
                return;
            } catch (ActivityNotFoundException | SecurityException ignored) {
                // Fall through to Telegram’s normal HTTPS link.
            }
        }
        // ActivityNotFoundException means nothing can open the URL, and SecurityException means
        // opening it was refused; each gets its own toast text.
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(URLS[index])));
        } catch (ActivityNotFoundException e) {
            AppToast.makeText(context,
                    "No app is available to open this link", Toast.LENGTH_SHORT).show();
        } catch (SecurityException e) {
            AppToast.makeText(context, "This link could not be opened", Toast.LENGTH_SHORT).show();
        }
    }
}
