package com.telviza.xiaoxiaoshuo8.databinding;

import android.view.View;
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
import com.google.android.material.textfield.TextInputEditText;

/**
 * The second constructor once filed under ActivityForumLoginBinding: it binds another screen (the
 * download history, whose list MergedTextWatcher reads as captchaInputLayout), under the login
 * screen's field names.
 */
public final class ActivityDownloadHistoryBinding {
  @NonNull public final MaterialButton btnLogin;
  @NonNull public final TextInputEditText captcha;
  @NonNull public final View captchaImg;
  @NonNull public final RecyclerView captchaInputLayout;
  @NonNull public final TextView captchaRefresh;
  @NonNull public final LinearLayout captchaRow;
  @NonNull public final TextView loadMessage;
  @NonNull public final View loadProgress;
  @NonNull public final MaterialButton loadRetry;
  @NonNull public final View password;
  @NonNull public final TextView registerLink;
  @NonNull public final View securityAnswer;
  @NonNull public final LinearLayout securityAnswerLayout;
  @NonNull public final TextView securityQuestion;
  @NonNull public final View securityQuestionLayout;
  @NonNull public final MaterialToolbar toolbar;
  @NonNull public final View username;

  /**
   * Views arrive in a different order and with different types than in the other constructor. Code
   * using a binding must not assume which constructor built it when casting fields such as
   * password or username.
   */
  public ActivityDownloadHistoryBinding(@NonNull CoordinatorLayout password,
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
