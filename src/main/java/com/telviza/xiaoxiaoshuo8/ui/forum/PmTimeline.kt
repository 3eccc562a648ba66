package com.telviza.xiaoxiaoshuo8.ui.forum

import com.telviza.xiaoxiaoshuo8.model.PmMessage
import org.jsoup.nodes.Entities

internal class PmTimeline {
    private val confirmed = LinkedHashMap<String, PmMessage>()
    private val pending = ArrayList<Pending>()
    private val reconciled = LinkedHashSet<String>()

    private var sequence = 0L


    fun merge(messages: List<PmMessage>){
        messages.forEach { confirmed[it.pmid] = it}
        reconcile()
    }

    fun messages() = confirmed.values
        .sortedBy { it.pmid.toLongOrNull() ?: Long.MAX_VALUE}
        .toMutableList()
        .apply {
            // A local message goes before the first confirmed message newer than its afterId and
            // not sent before it started; null send times count as newer.
            pending.forEach { entry->
                var position = indexOfFirst { message->
                    !message.pmid.startsWith("local-") &&
                            (message.pmid.toLongOrNull() ?: 0L) > entry.afterId &&
                            message.sentAtMillis.let { it == null || it >= entry.send.startedAt }
                }
                if (position < 0) position = size
                add(position, entry.message)
            }
        }

        /**
         * 服务器确认的消息到达后，将对应的本地待发消息移出待发列表。
         */
        private fun reconcile(){
            val added = confirmed.values.sortedBy { it.pmid.toLongOrNull() ?: Long.MAX_VALUE}
            var lastMatchedId = 0L
            // Pending sends are paired in order with distinct self-sent confirmed messages, each
            // newer than its own afterId and the previous match, so one server message never
            // clears two local entries.
            pending.removeAll { entry->
                val match = added.firstOrNull { message->
                    message.self &&
                            message.pmid !in reconciled &&
                            (message.pmid.toLongOrNull() ?: 0L) > maxOf(entry.afterId, lastMatchedId)
                }
                if (match == null) {
                    false
                } else {
                    // Kept across calls so an already matched id is not reused on later merges.
                    reconciled += match.pmid
                    lastMatchedId = match.pmid.toLongOrNull() ?: lastMatchedId
                    true
                }
            }
        }

        fun sent(send: Send) {
            pending += Pending(send,
                PmMessage(
                    pmid = "local-${++sequence}",
                    uid = send.uid,
                    dateline = "",
                    message = Entities.escape(send.text),
                    direction = "",
                    self = true,
                    sentAtMillis = send.startedAt
                )
            )
            // The confirmation may already be in the timeline.
            reconcile()
        }

        data class Send(
            val afterId: Long,
            val startedAt: Long,
            val uid: String,
            val text: String,
        )

        private data class Pending(
            val send: Send,
            val message: PmMessage,
            var afterId: Long = send.afterId
        )
}
