package com.telviza.xiaoxiaoshuo8.ui.me;

/**
 * Toast event carrying a resource id. Events with the same id are equal, and the hash is the id
 * itself.
 */
public final class MeEvent$Toast {
    public final int resId;

    public MeEvent$Toast(int resId) {
        this.resId = resId;
    }

    public final boolean equals(Object o) {
        if (this != o) {
            if (o instanceof MeEvent$Toast) {
                MeEvent$Toast toast = (MeEvent$Toast) o;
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
