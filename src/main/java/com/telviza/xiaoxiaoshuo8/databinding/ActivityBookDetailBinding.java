/*
 * Holds direct references to the views of the activity_book_detail layout so callers can reach
 * them without repeated lookups. inflate builds the view tree from that layout with no parent and
 * hands its root to bind. bind searches that tree for each required ID in a fixed order and, only
 * once all are found, passes them to the constructor, which stores them in final fields. If any
 * lookup comes back null, no binding is made and a NullPointerException naming the missing ID is
 * thrown instead. getRoot returns the top LinearLayout, the ancestor of every other field.
 */
package com.telviza.xiaoxiaoshuo8.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBindings;

import com.telviza.xiaoxiaoshuo8.R;

import com.telviza.xiaoxiaoshuo8.ui.base.StateView;
import com.telviza.xiaoxiaoshuo8.ui.book.DownloadProgressView;
import com.google.android.material.appbar.MaterialToolbar;

public final class ActivityBookDetailBinding {
  @NonNull
  public final LinearLayout rootView;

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

  public ActivityBookDetailBinding(@NonNull LinearLayout rootView, @NonNull TextView author,
      @NonNull LinearLayout btnCatalog, @NonNull LinearLayout btnDownload,
      @NonNull LinearLayout btnRead, @NonNull LinearLayout btnShelf,
      @NonNull TextView chapterCount, @NonNull NestedScrollView contentScroll,
      @NonNull ImageView cover, @NonNull ImageView downloadIcon, @NonNull TextView downloadLabel,
      @NonNull DownloadProgressView downloadProgress, @NonNull TextView intro,
      @NonNull TextView latest, @NonNull TextView readDesc, @NonNull TextView readLabel,
      @NonNull TextView shelfLabel, @NonNull StateView state, @NonNull TextView title,
      @NonNull MaterialToolbar toolbar) {
    this.rootView = rootView;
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

  /**
   * Returns the object bind received, already cast to LinearLayout; every other field is a
   * descendant of it.
   */
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with a null parent and attachToRoot false, so the tree comes back detached and
   * layout_ attributes on the XML root element are ignored. The result is then checked and wrapped
   * by bind.
   */
  @NonNull
  public static ActivityBookDetailBinding inflate(@NonNull LayoutInflater inflater) {
    return bind(inflater.inflate(R.layout.activity_book_detail, null, false));
  }

  /**
   * Looks every view up under root; the first one missing is named in the exception.
   */
  @NonNull
  public static ActivityBookDetailBinding bind(@NonNull View rootView) {
    // id is set before each lookup, so after a break it still names the view that was not found.
    int id;
    // Labeled block: every break jumps past the return to the throw below, so the constructor runs
    // only when all lookups succeed.
    missingId: {
      // Lookups run in this order and stop at the first miss: if both author and cover are absent,
      // only author is reported.
      id = R.id.author;
      // The generic result is cast to TextView at this assignment, so a view of another type under
      // this ID throws ClassCastException rather than breaking out as missing.
      TextView author = ViewBindings.findChildViewById(rootView, id);
      if (author == null) {
        break missingId;
      }
      id = R.id.btn_catalog;
      LinearLayout btnCatalog = ViewBindings.findChildViewById(rootView, id);
      if (btnCatalog == null) {
        break missingId;
      }
      id = R.id.btn_download;
      LinearLayout btnDownload = ViewBindings.findChildViewById(rootView, id);
      if (btnDownload == null) {
        break missingId;
      }
      id = R.id.btn_read;
      LinearLayout btnRead = ViewBindings.findChildViewById(rootView, id);
      if (btnRead == null) {
        break missingId;
      }
      id = R.id.btn_shelf;
      LinearLayout btnShelf = ViewBindings.findChildViewById(rootView, id);
      if (btnShelf == null) {
        break missingId;
      }
      id = R.id.chapter_count;
      TextView chapterCount = ViewBindings.findChildViewById(rootView, id);
      if (chapterCount == null) {
        break missingId;
      }
      // NestedScrollView is the androidx.core type; a view of another class under content_scroll
      // would fail the cast here.
      id = R.id.content_scroll;
      NestedScrollView contentScroll = ViewBindings.findChildViewById(rootView, id);
      if (contentScroll == null) {
        break missingId;
      }
      id = R.id.cover;
      ImageView cover = ViewBindings.findChildViewById(rootView, id);
      if (cover == null) {
        break missingId;
      }
      id = R.id.download_icon;
      ImageView downloadIcon = ViewBindings.findChildViewById(rootView, id);
      if (downloadIcon == null) {
        break missingId;
      }
      id = R.id.download_label;
      TextView downloadLabel = ViewBindings.findChildViewById(rootView, id);
      if (downloadLabel == null) {
        break missingId;
      }
      id = R.id.download_progress;
      // DownloadProgressView, like StateView below, is one of the app's own view classes, checked
      // only by the type cast at assignment.
      DownloadProgressView downloadProgress = ViewBindings.findChildViewById(rootView, id);
      if (downloadProgress == null) {
        break missingId;
      }
      id = R.id.intro;
      TextView intro = ViewBindings.findChildViewById(rootView, id);
      if (intro == null) {
        break missingId;
      }
      id = R.id.latest;
      TextView latest = ViewBindings.findChildViewById(rootView, id);
      if (latest == null) {
        break missingId;
      }
      id = R.id.read_desc;
      TextView readDesc = ViewBindings.findChildViewById(rootView, id);
      if (readDesc == null) {
        break missingId;
      }
      id = R.id.read_label;
      TextView readLabel = ViewBindings.findChildViewById(rootView, id);
      if (readLabel == null) {
        break missingId;
      }
      id = R.id.shelf_label;
      TextView shelfLabel = ViewBindings.findChildViewById(rootView, id);
      if (shelfLabel == null) {
        break missingId;
      }
      id = R.id.state;
      StateView state = ViewBindings.findChildViewById(rootView, id);
      if (state == null) {
        break missingId;
      }
      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }
      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }
      // Reached only when every lookup returned non-null. The (LinearLayout) cast throws
      // ClassCastException if the view passed in is some other type.
      return new ActivityBookDetailBinding((LinearLayout) rootView, author, btnCatalog, btnDownload, btnRead, btnShelf, chapterCount, contentScroll, cover, downloadIcon, downloadLabel, downloadProgress, intro, latest, readDesc, readLabel, shelfLabel, state, title, toolbar);
    }
    // getResourceName yields the package:type/entry form, so a missing author view gives a message
    // ending in id/author.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
