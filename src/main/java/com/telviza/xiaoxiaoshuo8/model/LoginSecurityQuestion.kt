/*
 * Pairs a security question id with its label for login.
 */
package com.telviza.xiaoxiaoshuo8.model

data class LoginSecurityQuestion(
    val id: String,
    val label: String,
)
