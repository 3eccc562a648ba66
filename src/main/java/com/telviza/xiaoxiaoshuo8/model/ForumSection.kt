/*
 * A named section that groups a list of Forum values under an id.
 */
package com.telviza.xiaoxiaoshuo8.model

data class ForumSection(
    val id: String,
    val name: String,
    val forums: List<Forum>
)
