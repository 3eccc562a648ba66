/*
 * Groups per-post data parsed from a PC page into four maps: body title and HTML, image lists,
 * author profiles and edit info. Equality, hashing and toString are based on those four maps, so
 * two results with the same entries are interchangeable as keys or in sets.
 */
package com.telviza.xiaoxiaoshuo8.data.discuz;

import com.telviza.xiaoxiaoshuo8.model.ForumUserProfile;
import com.telviza.xiaoxiaoshuo8.model.PostEditInfo;

import java.util.List;
import java.util.Map;

import kotlin.Pair;

public final class PcPostDetails {
    /** pid → (title, body html). */
    public final Map<String, Pair<String, String>> bodies;
    /**
     * Image URL lists, keyed by a string.
     */
    public final Map<String, List<String>> images;

    public final Map<String, ForumUserProfile> profiles;

    public final Map<String, PostEditInfo> edits;

    public PcPostDetails(Map<String, Pair<String, String>> bodies, Map<String, List<String>> images,
            Map<String, ForumUserProfile> profiles, Map<String, PostEditInfo> edits) {
        this.bodies = bodies;
        this.images = images;
        this.profiles = profiles;
        this.edits = edits;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof PcPostDetails) {
            PcPostDetails otherDetails = (PcPostDetails) obj;
            return this.bodies.equals(otherDetails.bodies) && this.images.equals(otherDetails.images) && this.profiles.equals(otherDetails.profiles) && this.edits.equals(otherDetails.edits);
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Folds the four hashes in equals order with multiplier 31, giving ((b*31 + i)*31 + p)*31
        // + e. For example, hashes 1, 2, 3 and 4 give ((33*31 + 3)*31) + 4 = 31810. Int overflow
        // wraps silently.
        return this.edits.hashCode() + ((this.profiles.hashCode() + ((this.images.hashCode() + (this.bodies.hashCode() * 31)) * 31)) * 31);
    }

    @Override
    public final String toString() {
        return "PcPostDetails(bodies=" + this.bodies + ", images=" + this.images + ", profiles=" + this.profiles + ", edits=" + this.edits + ')';
    }
}
