/*
 * Login form data, where needCaptcha is true only when both seccodeHash and seccodeImageUrl are
 * non-null.
 */
package com.telviza.xiaoxiaoshuo8.model

data class LoginChallenge(
    val formAction: String,
    val formhash: String,
    val loginHash: String?,
    val seccodeHash: String?,
    val seccodeImageUrl: String?,
    val securityQuestions: List<LoginSecurityQuestion>
) {
    val needCaptcha: Boolean
        get() = seccodeHash != null && seccodeImageUrl != null
}
