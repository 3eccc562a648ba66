package com.telviza.xiaoxiaoshuo8.databinding;

import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageButton;

import com.telviza.xiaoxiaoshuo8.ui.forum.editor.RichBodyView;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

/**
 * Holds rootView and every view of the post editor screen. All fields are final and set only in
 * the constructor.
 */
public final class ActivityPostEditorBinding {
  @NonNull
  public final LinearLayout rootView;

  /**
   * attachBar and bbcodeBar are both HorizontalScrollView, so the type system cannot tell them
   * apart if their arguments are swapped.
   */
  @NonNull
  public final HorizontalScrollView attachBar;

  @NonNull
  public final LinearLayout attachChips;

  @NonNull
  public final HorizontalScrollView bbcodeBar;

  @NonNull
  public final MaterialButton btnAttach;

  @NonNull
  public final MaterialButton btnCode;

  @NonNull
  public final MaterialButton btnColor;

  @NonNull
  public final MaterialButton btnExitBlock;

  @NonNull
  public final MaterialButton btnFormat;

  @NonNull
  public final MaterialButton btnImage;

  @NonNull
  public final MaterialButton btnLink;

  @NonNull
  public final MaterialButton btnQuote;

  @NonNull
  public final MaterialButton btnSubmit;

  @NonNull
  public final LinearLayout editorGroup;

  /**
   * editorScroll and previewScroll share the ScrollView type. Which one is shown must be tracked
   * by callers, not by type.
   */
  @NonNull
  public final ScrollView editorScroll;

  @NonNull
  public final TextView errorText;

  @NonNull
  public final LinearLayout formatRow;

  @NonNull
  public final TextView formatStatus;

  /**
   * The post body is held by this RichBodyView, while subject below is a plain TextInputEditText.
   */
  @NonNull
  public final RichBodyView message;

  @NonNull
  public final LinearLayout previewContainer;

  @NonNull
  public final ScrollView previewScroll;

  @NonNull
  public final Space previewSpacer;

  @NonNull
  public final LinearProgressIndicator progress;

  @NonNull
  public final ImageView quoteAvatar;

  @NonNull
  public final LinearLayout quoteCard;

  @NonNull
  public final TextView quoteLabel;

  @NonNull
  public final TextView quotePreview;

  @NonNull
  public final AppCompatImageButton quoteRemove;

  @NonNull
  public final MaterialButton retryLoad;

  @NonNull
  public final TextInputEditText subject;

  @NonNull
  public final TextInputLayout subjectLayout;

  @NonNull
  public final TextView submitHint;

  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final TextView uploadCancel;

  @NonNull
  public final TextView uploadStatus;

  /**
   * All 35 arguments are matched by position. Ten are MaterialButton and many are TextView or
   * LinearLayout, so reordering parameters compiles but wires listeners to the wrong controls.
   */
  public ActivityPostEditorBinding(@NonNull LinearLayout rootView,
      @NonNull HorizontalScrollView attachBar, @NonNull LinearLayout attachChips,
      @NonNull HorizontalScrollView bbcodeBar, @NonNull MaterialButton btnAttach,
      @NonNull MaterialButton btnCode, @NonNull MaterialButton btnColor,
      @NonNull MaterialButton btnExitBlock, @NonNull MaterialButton btnFormat,
      @NonNull MaterialButton btnImage, @NonNull MaterialButton btnLink,
      @NonNull MaterialButton btnQuote, @NonNull MaterialButton btnSubmit,
      @NonNull LinearLayout editorGroup, @NonNull ScrollView editorScroll,
      @NonNull TextView errorText, @NonNull LinearLayout formatRow,
      @NonNull TextView formatStatus, @NonNull RichBodyView message,
      @NonNull LinearLayout previewContainer, @NonNull ScrollView previewScroll,
      @NonNull Space previewSpacer, @NonNull LinearProgressIndicator progress,
      @NonNull ImageView quoteAvatar, @NonNull LinearLayout quoteCard,
      @NonNull TextView quoteLabel, @NonNull TextView quotePreview,
      @NonNull AppCompatImageButton quoteRemove, @NonNull MaterialButton retryLoad,
      @NonNull TextInputEditText subject, @NonNull TextInputLayout subjectLayout,
      @NonNull TextView submitHint, @NonNull MaterialToolbar toolbar,
      @NonNull TextView uploadCancel, @NonNull TextView uploadStatus) {
    this.rootView = rootView;
    this.attachBar = attachBar;
    this.attachChips = attachChips;
    this.bbcodeBar = bbcodeBar;
    this.btnAttach = btnAttach;
    this.btnCode = btnCode;
    this.btnColor = btnColor;
    this.btnExitBlock = btnExitBlock;
    this.btnFormat = btnFormat;
    this.btnImage = btnImage;
    this.btnLink = btnLink;
    this.btnQuote = btnQuote;
    this.btnSubmit = btnSubmit;
    this.editorGroup = editorGroup;
    this.editorScroll = editorScroll;
    this.errorText = errorText;
    this.formatRow = formatRow;
    this.formatStatus = formatStatus;
    this.message = message;
    this.previewContainer = previewContainer;
    this.previewScroll = previewScroll;
    this.previewSpacer = previewSpacer;
    this.progress = progress;
    this.quoteAvatar = quoteAvatar;
    this.quoteCard = quoteCard;
    this.quoteLabel = quoteLabel;
    this.quotePreview = quotePreview;
    this.quoteRemove = quoteRemove;
    this.retryLoad = retryLoad;
    this.subject = subject;
    this.subjectLayout = subjectLayout;
    this.submitHint = submitHint;
    this.toolbar = toolbar;
    this.uploadCancel = uploadCancel;
    this.uploadStatus = uploadStatus;
  }
}
