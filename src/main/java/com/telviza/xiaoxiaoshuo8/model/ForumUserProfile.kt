/*
 * User profile whose fields default to empty or null, with creditsProgress deriving a fraction
 * from 0 to 1 out of them.
 */
package com.telviza.xiaoxiaoshuo8.model

data class ForumUserProfile(
    val uid: String,
    val username: String = "",
    val avatar: String = "",
    val groupName: String = "",
    val levelText: String = "",
    val threads: Int? = null,
    val posts: Int? = null,
    val credits: Int? = null,
    val nextLevelRemaining: Int? = null,
    val siteCreditsProgress: Float? = null
) {
    /**
     * A finite siteCreditsProgress wins and is clamped to 0..1, so 1.4 gives 1; NaN or infinity
     * falls through to the count-based path.
     */
    val creditsProgress: Float?
        get() {
            siteCreditsProgress
                ?.takeIf { it.isFinite() }
                ?.let { return it.coerceIn(0f, 1f) }
            // Otherwise the result is credits/(credits+remaining), so 300 credits with 100
            // remaining gives 0.75; a null or negative remaining gives null, and zero gives 1.
            val remaining = nextLevelRemaining ?: return null
            if (remaining < 0) return null
            if (remaining == 0) return 1f
            val currentCredits = credits?.coerceAtLeast(0) ?: return null
            return currentCredits.toDouble().div(remaining + currentCredits.toDouble()).toFloat()
        }
}
