/*
 * Events for the me screen. The nested Toast carries a resource id and has value semantics written
 * out: two Toasts are equal exactly when their ids match, and the id is the hash code.
 */
package com.telviza.xiaoxiaoshuo8.ui.me;

/** One-off events of the "me" screen. */
public interface MeEvent {

final class Toast implements MeEvent {
    public final int resId;

    public Toast(int resId) {
        this.resId = resId;
    }

    public final boolean equals(Object o) {
        if (this != o) {
            if (o instanceof Toast) {
                Toast toast = (Toast) o;
                if (this.resId == toast.resId) {
                    return true;
                }
                return false;
            }
            return false;
        }
        return true;
    }

    public final int hashCode() {
        return this.resId;
    }

    public final String toString() {
        return "Toast(resId=" + this.resId + ")";
    }
}
}
