/*
 * Gives a TextView the shared close-control look: centred 24sp text without font padding, a
 * ThemeGlass background in the SOCIAL style, a software layer and a "Close" accessibility label.
 */
package io.github.zenleza;

import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

/**
    Shared styling for app-owned back/close controls.
**/
final class AppCloseButton {

    private AppCloseButton() { }

    static void style(TextView close) {
        close.setGravity(Gravity.CENTER);
        close.setIncludeFontPadding(false);
        close.setTextSize(24);
        close.setBackground(new ThemeGlass(close.getContext(), 24, ThemeGlass.SOCIAL));
        close.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        close.setContentDescription("Close");
    }

}
