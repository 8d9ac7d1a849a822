// Test stand-in for the launcher's FolderInfo: a home folder's id and title.
package com.android.launcher3.model.data;

public class FolderInfo {
    public int id;
    public CharSequence title;

    public FolderInfo(int id, CharSequence title) {
        this.id = id;
        this.title = title;
    }
}
