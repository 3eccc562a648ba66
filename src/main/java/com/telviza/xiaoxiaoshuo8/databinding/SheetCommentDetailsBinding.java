package com.telviza.xiaoxiaoshuo8.databinding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.widget.NestedScrollView;

import com.telviza.xiaoxiaoshuo8.ui.base.StateView;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.slider.Slider;

/**
 * Fields are declared as broad View types so each constructor below can store a different concrete
 * class. Callers must cast to the type the chosen constructor stored. For example, close may hold
 * a MaterialToolbar, an AppCompatImageButton or a ChipGroup.
 */
public final class SheetCommentDetailsBinding {
    public final TextView author;
    public final View avatar;
    public final View avatarAction;
    public final View close;
    public final View messageBlocks;
    public final LinearLayout rootView;
    public final TextView targetAuthor;
    public final View targetAvatar;
    public final View targetAvatarAction;
    public final TextView time;

    /**
     * The argument types decide which overload runs. Here rootView comes from the sixth argument,
     * not from layout.
     */
    public SheetCommentDetailsBinding(LinearLayout layout, TextView author, NestedScrollView avatar, TextView targetAuthor, HorizontalScrollView targetAvatar, LinearLayout rootView, LinearLayout messageBlocks, LinearLayout avatarAction, StateView targetAvatarAction, TextView time, MaterialToolbar close) {
        this.rootView = rootView;
        this.author = author;
        this.avatar = avatar;
        this.targetAuthor = targetAuthor;
        this.targetAvatar = targetAvatar;
        this.messageBlocks = messageBlocks;
        this.avatarAction = avatarAction;
        this.targetAvatarAction = targetAvatarAction;
        this.time = time;
        this.close = close;
    }

    /**
     * This overload takes rootView as its first argument.
     */
    public SheetCommentDetailsBinding(LinearLayout rootView, TextView author, ImageView avatar, FrameLayout avatarAction, AppCompatImageButton close, LinearLayout messageBlocks, TextView targetAuthor, ImageView targetAvatar, FrameLayout targetAvatarAction, TextView time) {
        this.rootView = rootView;
        this.author = author;
        this.avatar = avatar;
        this.avatarAction = avatarAction;
        this.close = close;
        this.messageBlocks = messageBlocks;
        this.targetAuthor = targetAuthor;
        this.targetAvatar = targetAvatar;
        this.targetAvatarAction = targetAvatarAction;
        this.time = time;
    }

    /**
     * Here the NestedScrollView argument is not stored, and rootView is the fifth argument.
     */
    public SheetCommentDetailsBinding(NestedScrollView scrollView, MaterialButton messageBlocks, MaterialButton time, TextView author, LinearLayout rootView, TextView targetAuthor, ChipGroup avatar, Slider targetAvatar, Slider avatarAction, MaterialSwitch targetAvatarAction, ChipGroup close) {
        this.messageBlocks = messageBlocks;
        this.time = time;
        this.author = author;
        this.rootView = rootView;
        this.targetAuthor = targetAuthor;
        this.avatar = avatar;
        this.targetAvatar = targetAvatar;
        this.avatarAction = avatarAction;
        this.targetAvatarAction = targetAvatarAction;
        this.close = close;
    }
}
