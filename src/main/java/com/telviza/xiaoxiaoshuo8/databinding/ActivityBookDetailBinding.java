package com.telviza.xiaoxiaoshuo8.databinding;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.widget.NestedScrollView;

import com.telviza.xiaoxiaoshuo8.ui.base.StateView;
import com.telviza.xiaoxiaoshuo8.ui.book.DownloadProgressView;
import com.google.android.material.appbar.MaterialToolbar;

/**
 * Holds the views of the book detail screen. Every field is final and non-null, so a binding
 * exists only once all of its views exist.
 */
public final class ActivityBookDetailBinding {
  @NonNull
  public final TextView author;

  @NonNull
  public final LinearLayout btnCatalog;

  @NonNull
  public final LinearLayout btnDownload;

  @NonNull
  public final LinearLayout btnRead;

  @NonNull
  public final LinearLayout btnShelf;

  @NonNull
  public final TextView chapterCount;

  @NonNull
  public final NestedScrollView contentScroll;

  @NonNull
  public final ImageView cover;

  @NonNull
  public final ImageView downloadIcon;

  @NonNull
  public final TextView downloadLabel;

  @NonNull
  public final DownloadProgressView downloadProgress;

  @NonNull
  public final TextView intro;

  @NonNull
  public final TextView latest;

  @NonNull
  public final TextView readDesc;

  @NonNull
  public final TextView readLabel;

  @NonNull
  public final TextView shelfLabel;

  @NonNull
  public final StateView state;

  @NonNull
  public final TextView title;

  @NonNull
  public final MaterialToolbar toolbar;

  /**
   * Arguments are matched by position. Many share a type (TextView, LinearLayout, ImageView), so
   * swapping two of them still compiles but binds the wrong view to a field.
   */
  public ActivityBookDetailBinding(@NonNull LinearLayout rootView, @NonNull TextView author,
      @NonNull LinearLayout btnCatalog, @NonNull LinearLayout btnDownload,
      @NonNull LinearLayout btnRead, @NonNull LinearLayout btnShelf,
      @NonNull TextView chapterCount, @NonNull NestedScrollView contentScroll,
      @NonNull ImageView cover, @NonNull ImageView downloadIcon, @NonNull TextView downloadLabel,
      @NonNull DownloadProgressView downloadProgress, @NonNull TextView intro,
      @NonNull TextView latest, @NonNull TextView readDesc, @NonNull TextView readLabel,
      @NonNull TextView shelfLabel, @NonNull StateView state, @NonNull TextView title,
      @NonNull MaterialToolbar toolbar) {
    this.author = author;
    this.btnCatalog = btnCatalog;
    this.btnDownload = btnDownload;
    this.btnRead = btnRead;
    this.btnShelf = btnShelf;
    this.chapterCount = chapterCount;
    this.contentScroll = contentScroll;
    this.cover = cover;
    this.downloadIcon = downloadIcon;
    this.downloadLabel = downloadLabel;
    this.downloadProgress = downloadProgress;
    this.intro = intro;
    this.latest = latest;
    this.readDesc = readDesc;
    this.readLabel = readLabel;
    this.shelfLabel = shelfLabel;
    this.state = state;
    this.title = title;
    this.toolbar = toolbar;
  }
}
