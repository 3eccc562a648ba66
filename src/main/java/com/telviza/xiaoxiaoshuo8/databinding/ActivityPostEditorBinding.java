/*
 * Binds the post editor layout by gathering its inputs, button bars, quote and preview areas, and
 * status views into final fields. inflate builds the tree from activity_post_editor with no parent
 * and passes its root to bind; since bind is public, it can also be called on a tree inflated
 * elsewhere. bind walks every required ID in a fixed, alphabetical order, keeping the current ID
 * in a local so the first miss can be named. It constructs the binding only when all IDs are
 * found. A miss throws a NullPointerException, and no partial binding is ever returned.
 */
package com.telviza.xiaoxiaoshuo8.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.viewbinding.ViewBindings;

import com.telviza.xiaoxiaoshuo8.R;

import com.telviza.xiaoxiaoshuo8.ui.forum.editor.RichBodyView;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

public final class ActivityPostEditorBinding {
  /**
   * Public and typed LinearLayout; bind casts its argument to that type.
   */
  @NonNull
  public final LinearLayout rootView;

  @NonNull
  public final HorizontalScrollView attachBar;

  @NonNull
  public final LinearLayout attachChips;

  @NonNull
  public final HorizontalScrollView bbcodeBar;

  /**
   * btnAttach through btnSubmit all share the MaterialButton type, so only their IDs tell them
   * apart.
   */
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

  @NonNull
  public final ScrollView editorScroll;

  @NonNull
  public final TextView errorText;

  @NonNull
  public final LinearLayout formatRow;

  @NonNull
  public final TextView formatStatus;

  /**
   * A RichBodyView, the app's own class, not a TextInputEditText like subject. Its lookup succeeds
   * only if the view under R.id.message is that class.
   */
  @NonNull
  public final RichBodyView message;

  @NonNull
  public final LinearLayout previewContainer;

  @NonNull
  public final ScrollView previewScroll;

  /**
   * Space is an android.widget view that draws nothing, but it is still required, so removing it
   * from the layout makes bind throw.
   */
  @NonNull
  public final Space previewSpacer;

  /**
   * A LinearProgressIndicator from the Material library, bound under the plain ID progress.
   */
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

  /**
   * An AppCompatImageButton rather than a MaterialButton like the other buttons, so the view under
   * quote_remove must be that class.
   */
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
   * Copies every argument into the field of the same name, with no checks. Many parameters share a
   * type, so the argument order matters: swapping two MaterialButton arguments compiles but binds
   * the wrong buttons.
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

  /**
   * Returns the LinearLayout bind was given, the ancestor of every other field.
   */
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates detached and leaves all checking to bind, so both entry points fail the same way on a
   * missing view.
   */
  @NonNull
  public static ActivityPostEditorBinding inflate(@NonNull LayoutInflater inflater) {
    return bind(inflater.inflate(R.layout.activity_post_editor, null, false));
  }

  /**
   * Looks every view up under root; the first one missing is named in the exception.
   */
  @NonNull
  public static ActivityPostEditorBinding bind(@NonNull View rootView) {
    // Declared before the block so the throw after it can still read the last ID assigned.
    int id;
    // A break from any lookup leaves this block at its end, skipping the return and reaching the
    // throw.
    missingId: {
      // Order matters only for the message: with attach_bar and upload_status both missing,
      // attach_bar is the one reported.
      id = R.id.attach_bar;
      // The generic result is cast to HorizontalScrollView at assignment. A view of another class
      // under this ID throws ClassCastException instead of being reported as missing.
      HorizontalScrollView attachBar = ViewBindings.findChildViewById(rootView, id);
      if (attachBar == null) {
        break missingId;
      }

      id = R.id.attach_chips;
      LinearLayout attachChips = ViewBindings.findChildViewById(rootView, id);
      if (attachChips == null) {
        break missingId;
      }

      id = R.id.bbcode_bar;
      HorizontalScrollView bbcodeBar = ViewBindings.findChildViewById(rootView, id);
      if (bbcodeBar == null) {
        break missingId;
      }

      id = R.id.btn_attach;
      MaterialButton btnAttach = ViewBindings.findChildViewById(rootView, id);
      if (btnAttach == null) {
        break missingId;
      }

      id = R.id.btn_code;
      MaterialButton btnCode = ViewBindings.findChildViewById(rootView, id);
      if (btnCode == null) {
        break missingId;
      }

      id = R.id.btn_color;
      MaterialButton btnColor = ViewBindings.findChildViewById(rootView, id);
      if (btnColor == null) {
        break missingId;
      }

      id = R.id.btn_exit_block;
      MaterialButton btnExitBlock = ViewBindings.findChildViewById(rootView, id);
      if (btnExitBlock == null) {
        break missingId;
      }

      id = R.id.btn_format;
      MaterialButton btnFormat = ViewBindings.findChildViewById(rootView, id);
      if (btnFormat == null) {
        break missingId;
      }

      id = R.id.btn_image;
      MaterialButton btnImage = ViewBindings.findChildViewById(rootView, id);
      if (btnImage == null) {
        break missingId;
      }

      id = R.id.btn_link;
      MaterialButton btnLink = ViewBindings.findChildViewById(rootView, id);
      if (btnLink == null) {
        break missingId;
      }

      id = R.id.btn_quote;
      MaterialButton btnQuote = ViewBindings.findChildViewById(rootView, id);
      if (btnQuote == null) {
        break missingId;
      }

      id = R.id.btn_submit;
      MaterialButton btnSubmit = ViewBindings.findChildViewById(rootView, id);
      if (btnSubmit == null) {
        break missingId;
      }

      id = R.id.editor_group;
      LinearLayout editorGroup = ViewBindings.findChildViewById(rootView, id);
      if (editorGroup == null) {
        break missingId;
      }

      id = R.id.editor_scroll;
      ScrollView editorScroll = ViewBindings.findChildViewById(rootView, id);
      if (editorScroll == null) {
        break missingId;
      }

      id = R.id.error_text;
      TextView errorText = ViewBindings.findChildViewById(rootView, id);
      if (errorText == null) {
        break missingId;
      }

      id = R.id.format_row;
      LinearLayout formatRow = ViewBindings.findChildViewById(rootView, id);
      if (formatRow == null) {
        break missingId;
      }

      id = R.id.format_status;
      TextView formatStatus = ViewBindings.findChildViewById(rootView, id);
      if (formatStatus == null) {
        break missingId;
      }

      id = R.id.message;
      RichBodyView message = ViewBindings.findChildViewById(rootView, id);
      if (message == null) {
        break missingId;
      }

      id = R.id.preview_container;
      LinearLayout previewContainer = ViewBindings.findChildViewById(rootView, id);
      if (previewContainer == null) {
        break missingId;
      }

      id = R.id.preview_scroll;
      ScrollView previewScroll = ViewBindings.findChildViewById(rootView, id);
      if (previewScroll == null) {
        break missingId;
      }

      id = R.id.preview_spacer;
      Space previewSpacer = ViewBindings.findChildViewById(rootView, id);
      if (previewSpacer == null) {
        break missingId;
      }

      id = R.id.progress;
      LinearProgressIndicator progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.quote_avatar;
      ImageView quoteAvatar = ViewBindings.findChildViewById(rootView, id);
      if (quoteAvatar == null) {
        break missingId;
      }

      id = R.id.quote_card;
      LinearLayout quoteCard = ViewBindings.findChildViewById(rootView, id);
      if (quoteCard == null) {
        break missingId;
      }

      id = R.id.quote_label;
      TextView quoteLabel = ViewBindings.findChildViewById(rootView, id);
      if (quoteLabel == null) {
        break missingId;
      }

      id = R.id.quote_preview;
      TextView quotePreview = ViewBindings.findChildViewById(rootView, id);
      if (quotePreview == null) {
        break missingId;
      }

      id = R.id.quote_remove;
      AppCompatImageButton quoteRemove = ViewBindings.findChildViewById(rootView, id);
      if (quoteRemove == null) {
        break missingId;
      }

      id = R.id.retry_load;
      MaterialButton retryLoad = ViewBindings.findChildViewById(rootView, id);
      if (retryLoad == null) {
        break missingId;
      }

      id = R.id.subject;
      TextInputEditText subject = ViewBindings.findChildViewById(rootView, id);
      if (subject == null) {
        break missingId;
      }

      id = R.id.subject_layout;
      TextInputLayout subjectLayout = ViewBindings.findChildViewById(rootView, id);
      if (subjectLayout == null) {
        break missingId;
      }

      id = R.id.submit_hint;
      TextView submitHint = ViewBindings.findChildViewById(rootView, id);
      if (submitHint == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.upload_cancel;
      TextView uploadCancel = ViewBindings.findChildViewById(rootView, id);
      if (uploadCancel == null) {
        break missingId;
      }

      // Last lookup; once it succeeds, every local passed to the constructor is non-null.
      id = R.id.upload_status;
      TextView uploadStatus = ViewBindings.findChildViewById(rootView, id);
      if (uploadStatus == null) {
        break missingId;
      }

      // Arguments follow the constructor's order. The rootView cast throws ClassCastException if
      // bind was handed anything but a LinearLayout.
      return new ActivityPostEditorBinding((LinearLayout) rootView, attachBar, attachChips, bbcodeBar, btnAttach, btnCode, btnColor, btnExitBlock, btnFormat, btnImage, btnLink, btnQuote, btnSubmit, editorGroup, editorScroll, errorText, formatRow, formatStatus, message, previewContainer, previewScroll, previewSpacer, progress, quoteAvatar, quoteCard, quoteLabel, quotePreview, quoteRemove, retryLoad, subject, subjectLayout, submitHint, toolbar, uploadCancel, uploadStatus);
    }
    // getResourceName turns the failing int into its package:type/entry form, so when only
    // upload_status is missing, the message ends in id/upload_status.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
