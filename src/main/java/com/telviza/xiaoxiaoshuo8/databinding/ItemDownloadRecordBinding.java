/*
 * Groups the eight views of one download record row as final, typed fields. It has no inflate,
 * bind or getRoot, so the only way in is the public constructor, whose caller must already have
 * found every view.
 */
package com.telviza.xiaoxiaoshuo8.databinding;

import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageButton;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.checkbox.MaterialCheckBox;

/**
 * One row of the download history: a checkable card with the file-type badge, name, meta line,
 * status, open button and a more button. DownloadRecordAdapter looks the views up.
 */
public final class ItemDownloadRecordBinding {
    /**
     * Card around the whole row; with no getRoot here, callers read this field to reach the row's
     * top view.
     */
    @NonNull
    public final MaterialCardView root;

    @NonNull
    public final MaterialCheckBox recordCheck;

    @NonNull
    public final TextView recordExt;

    @NonNull
    public final TextView recordMeta;

    @NonNull
    public final AppCompatImageButton recordMore;

    @NonNull
    public final TextView recordName;

    @NonNull
    public final MaterialButton recordOpen;

    @NonNull
    public final TextView recordStatus;

    public ItemDownloadRecordBinding(@NonNull MaterialCardView root, @NonNull MaterialCheckBox recordCheck,
            @NonNull TextView recordExt, @NonNull TextView recordMeta, @NonNull AppCompatImageButton recordMore,
            @NonNull TextView recordName, @NonNull MaterialButton recordOpen, @NonNull TextView recordStatus) {
        this.root = root;
        this.recordCheck = recordCheck;
        this.recordExt = recordExt;
        this.recordMeta = recordMeta;
        this.recordMore = recordMore;
        this.recordName = recordName;
        this.recordOpen = recordOpen;
        this.recordStatus = recordStatus;
    }
}
