/*
 * Handles taps in the popup menu of one download-history row. Each item id maps to one action on
 * the owning DownloadHistoryActivity. Ids 1 and 2 both open the entry, passing false and true. Id
 * 3 shows details, and id 4 asks to remove just this record.
 */
package com.telviza.xiaoxiaoshuo8.ui.forum;

import android.view.MenuItem;
import androidx.appcompat.widget.PopupMenu;
import java.util.Collections;

/** The popup menu of one download-history row; activity must be a DownloadHistoryActivity. */
public final class DownloadEntryMenuListener implements PopupMenu.OnMenuItemClickListener {
    public final DownloadHistoryActivity activity;
    public final DownloadEntry payload;

    public DownloadEntryMenuListener(DownloadHistoryActivity activity, DownloadEntry payload) {
        this.activity = activity;
        this.payload = payload;
    }

    @Override // androidx.appcompat.widget.PopupMenu.OnMenuItemClickListener
    public final boolean onMenuItemClick(MenuItem menuItem) {
        DownloadHistoryActivity act = this.activity;
        DownloadEntry entry = this.payload;
        switch (menuItem.getItemId()) {
            case 1:
                act.open(entry, false);
                return true;
            case 2:
                act.open(entry, true);
                return true;
            case 3:
                act.details(entry);
                return true;
            case 4:
                // The removal call takes a list, so the single record is wrapped in an immutable
                // one-element list.
                act.confirmRemove(Collections.singletonList(entry.getRecord()), false);
                return true;
            // Returning false for an unknown id leaves the click unhandled for other listeners.
            default:
                return false;
        }
    }
}
