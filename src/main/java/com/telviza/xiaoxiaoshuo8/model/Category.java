/*
 * Immutable value that pairs a string resource id with a non-null path; equals and hashCode both
 * use the two fields, so instances built from the same id and path are interchangeable as map keys
 * or set entries.
 */
package com.telviza.xiaoxiaoshuo8.model;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

public final class Category {

    public final @StringRes int nameRes;
    public final @NonNull String path;

    public Category(@StringRes int nameRes, @NonNull String path) {
        this.nameRes = nameRes;
        this.path = path;
    }

    @Override public boolean equals(Object o) {
        if (this == o) return true;
        return o instanceof Category
                && ((Category) o).nameRes == nameRes
                && ((Category) o).path.equals(path);
    }

    @Override public String toString() {
        return "Category(nameRes=" + nameRes + ", path=" + path + ")";
    }

    @Override public int hashCode() {
        int result = nameRes;
        result = 31 * result + path.hashCode();
        return result;
    }
}
