/*
 * Snapshot of a forum user; Guest is the logged-out default.
 */
package com.telviza.xiaoxiaoshuo8.model

/** Discuz 社区账号快照。 */
data class ForumAccount(
    val uid: String,
    val username: String,
    val avatar: String,
    val credits: String,
    val formhash: String,
) {
    /**
     * A blank uid or a uid of "0", as in Guest, counts as logged out.
     */
    val isLoggedIn: Boolean get() = uid.isNotBlank() && uid != "0"

    companion object {
        val Guest = ForumAccount(
            uid = "0",
            username = "",
            avatar = "",
            credits = "0",
            formhash = "",
        )
    }
}
