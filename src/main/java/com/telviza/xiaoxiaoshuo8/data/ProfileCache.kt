package com.telviza.xiaoxiaoshuo8.data

import com.telviza.xiaoxiaoshuo8.model.ForumUserProfile
import com.telviza.xiaoxiaoshuo8.model.PmMessage
import java.util.LinkedHashMap

// Bounded cache of user profiles keyed by uid; evicts the eldest entry beyond 256 entries.
class ProfileCache(initialCapacity: Int, loadFactor: Float, accessOrder: Boolean) :
    LinkedHashMap<String, ForumUserProfile>(initialCapacity, loadFactor, accessOrder) {

    /**
     * Runs after each insert; returning true drops the eldest entry, so the size stays at most
     * 256.
     */
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, ForumUserProfile>?): Boolean {
        return size > 256
    }
}

// Bounded map from private messages to an integer value; evicts the eldest entry beyond 512 entries.
class PmIndexCache(initialCapacity: Int, loadFactor: Float, accessOrder: Boolean) :
    LinkedHashMap<PmMessage, Int>(initialCapacity, loadFactor, accessOrder) {

    /**
     * Same rule, capped at 512; "eldest" follows insertion or access order depending on
     * accessOrder.
     */
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<PmMessage, Int>?): Boolean {
        return size > 512
    }
}
