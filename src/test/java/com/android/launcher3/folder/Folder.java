// Test stand-in for the launcher's Folder view: it counts its opens.
package com.android.launcher3.folder;

import android.content.Context;
import android.view.View;

public class Folder extends View {
    public Object mInfo;
    public int opens;

    public Folder(Context context) {
        super(context);
    }

    public void animateOpen() {
        opens++;
    }

    public void closeComplete(boolean animated) {
    }
}
