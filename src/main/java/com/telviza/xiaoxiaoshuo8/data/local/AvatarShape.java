package com.telviza.xiaoxiaoshuo8.data.local;

/** Forum-avatar shape (circle or square). */
public enum AvatarShape {
    /**
     * Declaration order fixes ordinal(); reordering the constants changes ordinal values.
     */
    Circle,
    Square
}
