package com.telviza.xiaoxiaoshuo8.data.discuz;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.collections.builders.MapBuilder;

/**
 * Four maps; equality and hash are both built from all four, so mutating any one changes both.
 */
public final class PcPostDetails {
    public final LinkedHashMap bodies;
    public final HashMap images;

    public final MapBuilder profiles;

    public final Map edits;

    public PcPostDetails(LinkedHashMap bodies, HashMap images, MapBuilder profiles, Map edits) {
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
        // This is a multiplier-31 chain over bodies, images, profiles and edits in that order,
        // matching the fields equals compares.
        return this.edits.hashCode() + ((this.profiles.hashCode() + ((this.images.hashCode() + (this.bodies.hashCode() * 31)) * 31)) * 31);
    }

    @Override
    public final String toString() {
        return "PcPostDetails(bodies=" + this.bodies + ", images=" + this.images + ", profiles=" + this.profiles + ", edits=" + this.edits + ')';
    }
}
