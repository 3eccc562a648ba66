/*
 * Runs the login form against LoginViewModel. The loaded challenge decides whether the captcha row
 * and the security question picker appear, and each observed value redraws its part of the form.
 * submit() passes the fields with the current challenge to login. The view model's events then
 * either finish with RESULT_OK or toast a failure.
 */
package com.telviza.xiaoxiaoshuo8.ui.forum

import android.os.Bundle
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import com.telviza.xiaoxiaoshuo8.R
import com.telviza.xiaoxiaoshuo8.databinding.ActivityForumLoginBinding
import com.telviza.xiaoxiaoshuo8.ui.base.collect
import com.telviza.xiaoxiaoshuo8.ui.base.container
import com.telviza.xiaoxiaoshuo8.ui.base.toText
import com.telviza.xiaoxiaoshuo8.ui.base.toast
import com.telviza.xiaoxiaoshuo8.ui.base.visible

/** 论坛登录：用户名、密码，按需验证码与安全提问；成功后 RESULT_OK 并关闭。 */
class ForumLoginActivity : AppCompatActivity() {

    private val viewModel by viewModels<LoginViewModel> {
        container().let { LoginViewModel.Factory(it.forumRepository, it.imageLoader) }
    }

    private lateinit var binding: ActivityForumLoginBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityForumLoginBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.toolbar.setNavigationOnClickListener { finish() }
        binding.loadRetry.setOnClickListener { viewModel.loadChallenge() }
        binding.captchaRefresh.setOnClickListener { viewModel.refreshCaptcha() }
        binding.captchaImg.setOnClickListener { viewModel.refreshCaptcha() }
        // The position indexes the challenge's question list, whose labels were set as the items
        // in the same order; the view model records the chosen id.
        binding.securityQuestion.setOnItemClickListener { _, _, position, _ ->
            viewModel.challenge.value?.securityQuestions?.getOrNull(position)?.let { viewModel.selectQuestion(it.id) }
        }
        binding.btnLogin.setOnClickListener { submit() }

        collect(viewModel.challenge) { challenge ->
            binding.captchaRow.visible(challenge?.needCaptcha == true)
            binding.captchaInputLayout.visible(challenge?.needCaptcha == true)
            val questions = challenge?.securityQuestions.orEmpty()
            binding.securityQuestionLayout.visible(questions.isNotEmpty())
            // The items are reset on every challenge, so renderQuestion runs next to restore the
            // chosen label.
            binding.securityQuestion.setSimpleItems(questions.map { it.label }.toTypedArray())
            renderQuestion()
        }
        // Both the challenge and the selected id feed renderQuestion, since finding the label
        // needs both.
        collect(viewModel.selectedQuestionId) { renderQuestion() }
        collect(viewModel.captcha) { binding.captchaImg.setImageBitmap(it) }
        // Loading and load error share renderLoad, which reads both current values, so either
        // change redraws the whole load area.
        collect(viewModel.loading) { renderLoad() }
        collect(viewModel.loadError) { renderLoad() }
        // The button stays disabled while a submission runs, which blocks double submits.
        collect(viewModel.submitting) { binding.btnLogin.isEnabled = !it }
        collect(viewModel.events) { event ->
            when (event) {
                LoginEvent.Success -> {
                    setResult(RESULT_OK)
                    finish()
                }
                LoginEvent.NotLoggedIn -> toast(R.string.login_failed)
                is LoginEvent.Failed -> toast(event.error.toText(this))
            }
        }
    }

    /** 选中 id "0"（无安全提问）时隐藏答案栏。 */
    private fun renderQuestion() {
        val id = viewModel.selectedQuestionId.value
        // An id with no matching question, or no challenge yet, clears the field and hides the
        // answer.
        val question = viewModel.challenge.value?.securityQuestions?.find { it.id == id }
        binding.securityQuestion.setText(question?.label.orEmpty(), false)
        binding.securityAnswerLayout.visible(question != null && id != "0")
    }

    private fun renderLoad() {
        val error = viewModel.loadError.value
        binding.loadProgress.visible(viewModel.loading.value)
        binding.loadMessage.visible(error != null)
        binding.loadMessage.text = error?.toText(this)
        binding.loadRetry.visible(error != null)
    }

    private fun submit() {
        // Does nothing until a challenge has loaded.
        val challenge = viewModel.challenge.value ?: return
        // The username and captcha are trimmed; the password and the answer are sent exactly as
        // typed.
        val username = binding.username.text?.toString()?.trim().orEmpty()
        val password = binding.password.text?.toString().orEmpty()
        if (username.isEmpty() || password.isEmpty()) {
            toast(R.string.login_empty)
            return
        }
        viewModel.login(
            username,
            password,
            challenge,
            binding.captcha.text?.toString()?.trim().orEmpty(),
            binding.securityAnswer.text?.toString().orEmpty(),
        )
    }
}
