/*
 * Bundles one account's uid with its forum notices and private-message conversations, giving value
 * equality, hashing and toString over all three.
 */
package com.telviza.xiaoxiaoshuo8.data.notification;

import com.telviza.xiaoxiaoshuo8.model.ForumNotice;
import com.telviza.xiaoxiaoshuo8.model.PmConversation;

import java.util.ArrayList;
import java.util.List;

/** All discoverable messages for one logged-in Discuz account. */
public final class MessageNotificationSnapshot {
    public final String uid;
    /**
     * Declared as ArrayList, unlike conversations, which accepts any List.
     */
    public final ArrayList<ForumNotice> notices;

    public final List<PmConversation> conversations;

    public MessageNotificationSnapshot(String uid, ArrayList<ForumNotice> notices, List<PmConversation> conversations) {
        this.uid = uid;
        this.notices = notices;
        this.conversations = conversations;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof MessageNotificationSnapshot) {
            MessageNotificationSnapshot otherSnapshot = (MessageNotificationSnapshot) obj;
            // List equality is element-wise and in order, so the same notices in a different order
            // make snapshots unequal.
            return this.uid.equals(otherSnapshot.uid) && this.notices.equals(otherSnapshot.notices) && this.conversations.equals(otherSnapshot.conversations);
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Computes (uid*31 + notices)*31 + conversations. For example, hashes 1, 2 and 3 give (31
        // + 2)*31 + 3 = 1026.
        return this.conversations.hashCode() + ((this.notices.hashCode() + (this.uid.hashCode() * 31)) * 31);
    }

    @Override
    public final String toString() {
        return "MessageNotificationSnapshot(uid=" + this.uid + ", notices=" + this.notices + ", conversations=" + this.conversations + ')';
    }
}
