/*
 * Collects the views of the login form into final fields for direct use: its text inputs and their
 * layouts, buttons, and status views. inflate builds the tree from the layout, detached from any
 * parent, and performs every lookup itself in a fixed order; there is no separate bind method.
 * When all lookups succeed, it calls the constructor. The first lookup that returns null stops the
 * process and becomes a NullPointerException naming that ID. The root ScrollView is kept private
 * and reachable only through getRoot, while the child views are public fields.
 */
package com.telviza.xiaoxiaoshuo8.databinding;

import android.view.View;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.MaterialAutoCompleteTextView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import com.telviza.xiaoxiaoshuo8.R;

/**
 * Binding for the forum login screen (activity_forum_login).
 */
public final class ActivityForumLoginBinding {
  /**
   * Private, unlike the child fields; getRoot is the only way for code outside the class to reach
   * the root view.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final MaterialButton btnLogin;

  @NonNull
  public final TextInputEditText captcha;

  @NonNull
  public final ImageView captchaImg;

  @NonNull
  public final TextInputLayout captchaInputLayout;

  @NonNull
  public final TextView captchaRefresh;

  @NonNull
  public final LinearLayout captchaRow;

  @NonNull
  public final TextView loadMessage;

  @NonNull
  public final ProgressBar loadProgress;

  @NonNull
  public final MaterialButton loadRetry;

  @NonNull
  public final TextInputEditText password;

  @NonNull
  public final TextView registerLink;

  @NonNull
  public final TextInputEditText securityAnswer;

  @NonNull
  public final TextInputLayout securityAnswerLayout;

  /**
   * Typed as MaterialAutoCompleteTextView, not TextInputEditText like the other inputs, so the
   * view under security_question must be that class or the assignment cast fails.
   */
  @NonNull
  public final MaterialAutoCompleteTextView securityQuestion;

  @NonNull
  public final TextInputLayout securityQuestionLayout;

  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final TextInputEditText username;

  public ActivityForumLoginBinding(@NonNull ScrollView rootView, @NonNull MaterialButton btnLogin,
      @NonNull TextInputEditText captcha, @NonNull ImageView captchaImg,
      @NonNull TextInputLayout captchaInputLayout, @NonNull TextView captchaRefresh,
      @NonNull LinearLayout captchaRow, @NonNull TextView loadMessage,
      @NonNull ProgressBar loadProgress, @NonNull MaterialButton loadRetry,
      @NonNull TextInputEditText password, @NonNull TextView registerLink,
      @NonNull TextInputEditText securityAnswer, @NonNull TextInputLayout securityAnswerLayout,
      @NonNull MaterialAutoCompleteTextView securityQuestion,
      @NonNull TextInputLayout securityQuestionLayout, @NonNull MaterialToolbar toolbar,
      @NonNull TextInputEditText username) {
    this.rootView = rootView;
    this.btnLogin = btnLogin;
    this.captcha = captcha;
    this.captchaImg = captchaImg;
    this.captchaInputLayout = captchaInputLayout;
    this.captchaRefresh = captchaRefresh;
    this.captchaRow = captchaRow;
    this.loadMessage = loadMessage;
    this.loadProgress = loadProgress;
    this.loadRetry = loadRetry;
    this.password = password;
    this.registerLink = registerLink;
    this.securityAnswer = securityAnswer;
    this.securityAnswerLayout = securityAnswerLayout;
    this.securityQuestion = securityQuestion;
    this.securityQuestionLayout = securityQuestionLayout;
    this.toolbar = toolbar;
    this.username = username;
  }

  /**
   * Returns the ScrollView that inflate cast from the inflated root.
   */
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * With a null parent and attachToRoot false, the inflated tree is not attached anywhere and
   * layout_ attributes on its top element are ignored.
   */
  @NonNull
  public static ActivityForumLoginBinding inflate(@NonNull LayoutInflater inflater) {
    View root = inflater.inflate(R.layout.activity_forum_login, null, false);
    // Declared outside the labeled block so the throw after it can still read which ID failed.
    int id;
    missingId: {
      id = R.id.btn_login;
      // The generic result is cast to MaterialButton on assignment; a wrong-typed view under this
      // ID throws ClassCastException rather than breaking out.
      MaterialButton btnLogin = ViewBindings.findChildViewById(root, id);
      if (btnLogin == null) {
        break missingId;
      }
      id = R.id.captcha;
      TextInputEditText captcha = ViewBindings.findChildViewById(root, id);
      if (captcha == null) {
        break missingId;
      }
      id = R.id.captcha_img;
      ImageView captchaImg = ViewBindings.findChildViewById(root, id);
      if (captchaImg == null) {
        break missingId;
      }
      id = R.id.captcha_input_layout;
      TextInputLayout captchaInputLayout = ViewBindings.findChildViewById(root, id);
      if (captchaInputLayout == null) {
        break missingId;
      }
      id = R.id.captcha_refresh;
      TextView captchaRefresh = ViewBindings.findChildViewById(root, id);
      if (captchaRefresh == null) {
        break missingId;
      }
      id = R.id.captcha_row;
      LinearLayout captchaRow = ViewBindings.findChildViewById(root, id);
      if (captchaRow == null) {
        break missingId;
      }
      id = R.id.load_message;
      TextView loadMessage = ViewBindings.findChildViewById(root, id);
      if (loadMessage == null) {
        break missingId;
      }
      id = R.id.load_progress;
      ProgressBar loadProgress = ViewBindings.findChildViewById(root, id);
      if (loadProgress == null) {
        break missingId;
      }
      id = R.id.load_retry;
      MaterialButton loadRetry = ViewBindings.findChildViewById(root, id);
      if (loadRetry == null) {
        break missingId;
      }
      id = R.id.password;
      TextInputEditText password = ViewBindings.findChildViewById(root, id);
      if (password == null) {
        break missingId;
      }
      id = R.id.register_link;
      TextView registerLink = ViewBindings.findChildViewById(root, id);
      if (registerLink == null) {
        break missingId;
      }
      id = R.id.security_answer;
      TextInputEditText securityAnswer = ViewBindings.findChildViewById(root, id);
      if (securityAnswer == null) {
        break missingId;
      }
      id = R.id.security_answer_layout;
      TextInputLayout securityAnswerLayout = ViewBindings.findChildViewById(root, id);
      if (securityAnswerLayout == null) {
        break missingId;
      }
      id = R.id.security_question;
      MaterialAutoCompleteTextView securityQuestion = ViewBindings.findChildViewById(root, id);
      if (securityQuestion == null) {
        break missingId;
      }
      id = R.id.security_question_layout;
      TextInputLayout securityQuestionLayout = ViewBindings.findChildViewById(root, id);
      if (securityQuestionLayout == null) {
        break missingId;
      }
      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(root, id);
      if (toolbar == null) {
        break missingId;
      }
      // Last lookup; control reaches the constructor call only when username is found.
      id = R.id.username;
      TextInputEditText username = ViewBindings.findChildViewById(root, id);
      if (username == null) {
        break missingId;
      }
      // The (ScrollView) cast throws ClassCastException if the layout's top element is not a
      // ScrollView.
      return new ActivityForumLoginBinding((ScrollView) root, btnLogin, captcha, captchaImg, captchaInputLayout, captchaRefresh, captchaRow, loadMessage, loadProgress, loadRetry, password, registerLink, securityAnswer, securityAnswerLayout, securityQuestion, securityQuestionLayout, toolbar, username);
    }
    // A layout lacking captcha_img gives a message ending in id/captcha_img, even if later views
    // such as password are also absent, because the lookups stop at the first miss.
    String missingId = root.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
