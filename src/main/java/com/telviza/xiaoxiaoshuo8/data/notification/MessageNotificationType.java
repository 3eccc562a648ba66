/*
 * Names the two kinds of message notification: forum notices and private messages.
 */
package com.telviza.xiaoxiaoshuo8.data.notification;

public enum MessageNotificationType {
    Notice,
    PrivateMessage
}
