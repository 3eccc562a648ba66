/*
 * Offers a message action for any non-blank target uid other than "0", unless it equals the
 * current uid.
 */
package com.telviza.xiaoxiaoshuo8.ui.forum

fun canOfferProfileMessage(currentUid: String, targetUid: String): Boolean {
    val target = targetUid.trim()
    val current = currentUid.trim()
    return target.isNotEmpty() && target != "0" &&
        (current.isEmpty() || current == "0" || current != target)
}
