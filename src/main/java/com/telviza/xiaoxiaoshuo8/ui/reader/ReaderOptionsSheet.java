/*
 * Bottom sheet dialog fragment whose only logic runs in onStart, after the dialog exists, where it
 * fixes the sheet's height and locks its state.
 */
package com.telviza.xiaoxiaoshuo8.ui.reader;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

public class ReaderOptionsSheet extends BottomSheetDialogFragment {
    // Opens the sheet fully expanded at three quarters of the window height, not draggable.
    @Override
    public final void onStart() {
        super.onStart();
        BottomSheetDialog bottomSheetDialog;
        ViewParent parent;
        Dialog mDialog = getDialog();
        if (mDialog instanceof BottomSheetDialog) {
            bottomSheetDialog = (BottomSheetDialog) mDialog;
        } else {
            bottomSheetDialog = null;
        }
        if (bottomSheetDialog == null) {
            // A dialog that is not a BottomSheetDialog is left with its default behaviour.
            return;
        }
        int height = requireActivity().getWindow().getDecorView().getHeight();
        if (!(height > 0)) {
            // The decor view reports 0 until it has been laid out, so the display's pixel height
            // is used instead.
            height = getResources().getDisplayMetrics().heightPixels;
        }
        // Example: a 2400 px window gives an 1800 px sheet.
        int sheetHeight = (int) (0.75f * height);
        View contentView = getView();
        View container = null;
        if (contentView == null) {
            parent = null;
        } else {
            parent = contentView.getParent();
        }
        if (parent instanceof View) {
            container = (View) parent;
        }
        // The parent of the fragment's view is treated as the sheet container, and its layout
        // height is set to match the peek height. If there is no view, only the behaviour below
        // changes.
        if (container != null) {
            ViewGroup.LayoutParams layoutParams = container.getLayoutParams();
            layoutParams.height = sheetHeight;
            container.setLayoutParams(layoutParams);
        }
        BottomSheetBehavior behavior = bottomSheetDialog.getBehavior();
        behavior.setPeekHeight(sheetHeight);
        // With the peek height equal to the full height and collapse skipped, the sheet has no
        // shorter resting stop.
        behavior.setSkipCollapsed(true);
        behavior.setDraggable(false);
        // 3 is BottomSheetBehavior.STATE_EXPANDED. Because dragging is off, the user cannot pull
        // the sheet out of this state.
        behavior.setState(3);
    }
}
