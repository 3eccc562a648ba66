package com.telviza.xiaoxiaoshuo8.databinding;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.textfield.MaterialAutoCompleteTextView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

/**
 * Binding for the forum login screen, with two constructors that supply different view types for
 * the same fields.
 */
public final class ActivityForumLoginBinding {
  @NonNull
  public final MaterialButton btnLogin;

  @NonNull
  public final TextInputEditText captcha;

  /**
   * Several fields are declared as View or ViewGroup rather than their parameter types. Narrowing
   * one would stop the constructor that passes a different type from compiling. Readers see only
   * the declared type and must cast to reach widget methods.
   */
  @NonNull
  public final View captchaImg;

  @NonNull
  public final ViewGroup captchaInputLayout;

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
  public final View password;

  @NonNull
  public final TextView registerLink;

  @NonNull
  public final View securityAnswer;

  @NonNull
  public final LinearLayout securityAnswerLayout;

  @NonNull
  public final TextView securityQuestion;

  @NonNull
  public final View securityQuestionLayout;

  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final View username;

  /**
   * Arguments are matched by position. The TextInputEditText and TextInputLayout parameters share
   * types, so a swapped pair compiles and binds the wrong field.
   */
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
   * Views arrive in a different order and with different types than in the other constructor. Code
   * using a binding must not assume which constructor built it when casting fields such as
   * password or username.
   */
  public ActivityForumLoginBinding(@NonNull CoordinatorLayout password,
      @NonNull LinearLayout captchaRow, @NonNull MaterialButton btnLogin,
      @NonNull ScrollView securityAnswer, @NonNull TextView captchaRefresh,
      @NonNull TextView loadMessage, @NonNull ChipGroup username, @NonNull ProgressBar loadProgress,
      @NonNull LinearLayout captchaImg, @NonNull RecyclerView captchaInputLayout,
      @NonNull MaterialButton loadRetry, @NonNull TextView registerLink,
      @NonNull TextInputEditText captcha, @NonNull LinearLayout securityAnswerLayout,
      @NonNull MaterialButton securityQuestionLayout, @NonNull TextView securityQuestion,
      @NonNull MaterialToolbar toolbar) {
    this.password = password;
    this.captchaRow = captchaRow;
    this.btnLogin = btnLogin;
    this.securityAnswer = securityAnswer;
    this.captchaRefresh = captchaRefresh;
    this.loadMessage = loadMessage;
    this.username = username;
    this.loadProgress = loadProgress;
    this.captchaImg = captchaImg;
    this.captchaInputLayout = captchaInputLayout;
    this.loadRetry = loadRetry;
    this.registerLink = registerLink;
    this.captcha = captcha;
    this.securityAnswerLayout = securityAnswerLayout;
    this.securityQuestionLayout = securityQuestionLayout;
    this.securityQuestion = securityQuestion;
    this.toolbar = toolbar;
  }
}
