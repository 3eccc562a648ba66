/*
 * Keeps a private-message timeline that mixes server-confirmed messages with locally sent ones
 * still awaiting confirmation. merge stores server messages by pmid, then reconcile clears each
 * pending send once it pairs with a matching own message. send and sent add a pending entry under
 * a "local-N" id, and failed drops it. messages() lists confirmed messages by numeric pmid, with
 * each pending entry slotted in before the first newer server message.
 */
package com.telviza.xiaoxiaoshuo8.ui.forum

import com.telviza.xiaoxiaoshuo8.model.PmMessage
import org.jsoup.nodes.Entities

internal class PmTimeline {
    /**
     * Keyed by pmid, so merging the same message again replaces the stored copy in place instead
     * of adding a duplicate.
     */
    private val confirmed = LinkedHashMap<String, PmMessage>()
    private val pending = ArrayList<Pending>()
    /**
     * Entries are only ever added, so a pmid that has confirmed one send can never confirm a later
     * one.
     */
    internal val reconciled = LinkedHashSet<String>()

    private var sequence = 0L


    fun merge(messages: List<PmMessage>){
        messages.forEach { confirmed[it.pmid] = it}
        reconcile()
    }

    fun messages() = confirmed.values
        .sortedBy { it.pmid.toLongOrNull() ?: Long.MAX_VALUE}
        .toMutableList()
        .apply {
            // Example: if afterId is 5 and the confirmed ids are 3 and 6, the entry goes before 6,
            // provided 6 was sent at or after startedAt or has no time; if nothing qualifies, it
            // is appended.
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
            // Messages whose pmid is not a number sort last.
            val regenerated = confirmed.values.sortedBy { it.pmid.toLongOrNull() ?: Long.MAX_VALUE}
            var latest = 0L
            // Pending sends are paired in order with distinct own confirmed messages, so one server
            // message never clears two local entries.
            pending.removeAll { pendingBody ->
                pendingBody.afterId = maxOf(pendingBody.afterId, latest)
                val timelineBody = this
                val match = regenerated.firstOrNull { message ->
                    message.pmid !in timelineBody.reconciled &&
                        message.isMine &&
                        message.fromUid == pendingBody.send.uid &&
                        (message.pmid.toLongOrNull() ?: 0L) > pendingBody.afterId &&
                        message.sentAtMillis.let { sentAt ->
                            sentAt == null ||
                                sentAt in pendingBody.send.startedAt - 60_000..pendingBody.send.startedAt + 300_000
                        } &&
                        display(message.message) == display(Entities.escape(pendingBody.send.text))
                }
                match?.let {
                    timelineBody.reconciled += it.pmid
                    latest = it.pmid.toLong()
                }
                match != null
            }
        }

        /** 发出前先把消息作为本地待确认消息放进时间线；[replyTo] 之后的自己的消息才可能确认它。 */
        fun send(text: String, replyTo: String?, uid: String): Send {
            val send = Send(replyTo?.toLongOrNull() ?: 0L, System.currentTimeMillis(), uid, text)
            sent(send)
            return send
        }

        /** 记下（或以发送完成后的 uid 更新）一条待确认消息。 */
        fun sent(send: Send) {
            // An entry with the same start time and text is replaced but keeps its local pmid, so
            // a repeat call does not add a second copy.
            val local = pending.firstOrNull { it.send.startedAt == send.startedAt && it.send.text == send.text }
            pending.remove(local)
            pending += Pending(send,
                PmMessage(
                    pmid = local?.message?.pmid ?: "local-${++sequence}",
                    fromUid = send.uid,
                    fromUsername = "",
                    message = Entities.escape(send.text),
                    timeText = "",
                    isMine = true,
                    sentAtMillis = send.startedAt
                )
            )
            reconcile()
        }

        /** 发送失败时移除对应的本地待发消息。 */
        fun failed(send: Send) {
            // Matches entries the same way as sent; confirmed messages are left alone.
            pending.removeAll { it.send.startedAt == send.startedAt && it.send.text == send.text }
        }

        data class Send(
            val afterId: Long,
            val startedAt: Long,
            val uid: String,
            val text: String,
        )

        internal data class Pending(
            val send: Send,
            val message: PmMessage,
            var afterId: Long = send.afterId
        )
}
