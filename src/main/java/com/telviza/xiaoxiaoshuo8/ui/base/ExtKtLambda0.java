/*
 * Runs one of several unrelated deferred UI jobs, chosen by kind at construction, with receiver
 * and argument holding whatever that job needs. The jobs enlarge a view's touch target, hook back
 * handling onto an activity lifecycle, advance a serial executor, tag views for a transition,
 * forward a loaded font, post delayed main-thread work, scroll a chapter catalog, and set a list's
 * restoration policy. Both fields are cast inside each case, so a kind paired with the wrong
 * objects fails with a ClassCastException when run.
 */
package com.telviza.xiaoxiaoshuo8.ui.base;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.TouchDelegate;
import android.view.View;
import androidx.activity.ComponentActivity$$ExternalSyntheticLambda5;
import androidx.activity.OnBackPressedDispatcher;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.app.AppCompatDelegate$$ExternalSyntheticLambda0;
import androidx.constraintlayout.motion.widget.ViewTransition;
import androidx.core.content.res.CamUtils;
import androidx.profileinstaller.ProfileInstallerInitializer;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;
import com.telviza.xiaoxiaoshuo8.ui.book.CatalogActivity;
import com.telviza.xiaoxiaoshuo8.ui.forum.MessageCenterActivity;
import com.telviza.xiaoxiaoshuo8.ui.forum.MessageSectionState;
import java.util.Objects;
import java.util.Random;
import kotlin.jvm.internal.Ref;

public final class ExtKtLambda0 implements Runnable {
    public final Object receiver;
    public final int kind;
    public final Object argument;

    public ExtKtLambda0(Object receiver, int kind, Object argument) {
        this.kind = kind;
        this.receiver = receiver;
        this.argument = argument;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (kind) {
            case 0:
                // Grow the child's touch area to at least 48dp, kept inside the parent's bounds.
                Rect bounds = new Rect();
                final View child = (View) receiver;
                // The hit rect is in the parent's coordinates, so argument must be the direct
                // parent for the clamping below to line up.
                child.getHitRect(bounds);
                int size = ExtKt.dp(child, 48);
                int deficitWidth = size - bounds.width();
                if (deficitWidth < 0) {
                    deficitWidth = 0;
                }
                int deficitHeight = size - bounds.height();
                if (deficitHeight < 0) {
                    deficitHeight = 0;
                }
                // Odd deficits give the extra pixel to the right and bottom; for example, a 31x20
                // hit rect with a size of 48 grows by 8 on the left, 9 on the right, and 14 on
                // both top and bottom.
                bounds.left -= deficitWidth / 2;
                bounds.right = (deficitWidth - (deficitWidth / 2)) + bounds.right;
                bounds.top -= deficitHeight / 2;
                bounds.bottom = (deficitHeight - (deficitHeight / 2)) + bounds.bottom;
                // Edges outside the parent are handled by shifting the whole rect back in rather
                // than shrinking it.
                if (bounds.left < 0) {
                    bounds.offset(-bounds.left, 0);
                }
                final View parent = (View) argument;
                if (bounds.right > parent.getWidth()) {
                    bounds.offset(parent.getWidth() - bounds.right, 0);
                }
                if (bounds.top < 0) {
                    bounds.offset(0, -bounds.top);
                }
                if (bounds.bottom > parent.getHeight()) {
                    bounds.offset(0, parent.getHeight() - bounds.bottom);
                }
                // A view holds one TouchDelegate, so this replaces any delegate set earlier on the
                // same parent.
                parent.setTouchDelegate(new TouchDelegate(bounds, child));
                return;
            case 1:
                ((AppCompatActivity) receiver).getLifecycle().addObserver(new ComponentActivity$$ExternalSyntheticLambda5((OnBackPressedDispatcher) argument, (AppCompatActivity) receiver));
                return;
            case 2:
                Runnable command = (Runnable) argument;
                AppCompatDelegate.SerialExecutor executor = (AppCompatDelegate.SerialExecutor) receiver;
                // The finally block moves the executor on to its next queued task even when the
                // command throws, so one failure does not stall the queue.
                try {
                    command.run();
                    return;
                } finally {
                    executor.scheduleNext();
                }
            case 3:
                ViewTransition viewTransition = (ViewTransition) receiver;
                // A value of -1 means no tag id is configured; the set tag stores the current
                // System.nanoTime, and the clear tag is reset to null.
                if (viewTransition.mSetsTag != -1) {
                    View[] viewArr = (View[]) argument;
                    for (View view : viewArr) {
                        view.setTag(viewTransition.mSetsTag, Long.valueOf(System.nanoTime()));
                    }
                }
                if (viewTransition.mClearsTag != -1) {
                    for (int i = 0; i < ((View[]) argument).length; i++) {
                        ((View[]) argument)[i].setTag(viewTransition.mClearsTag, null);
                    }
                    return;
                }
                return;
            case 4:
                ((CamUtils) receiver).onFontRetrieved((Typeface) argument);
                return;
            case 5:
                Handler handler = Build.VERSION.SDK_INT >= 28 ? ProfileInstallerInitializer.Handler28Impl.createAsync(Looper.getMainLooper()) : new Handler(Looper.getMainLooper());
                // nextInt(1000) yields 0 to 999, so the task runs between 5000 and 5999 ms after
                // posting.
                int delayInMillis = new Random().nextInt(Math.max(1000, 1));
                int delay = delayInMillis + 5000;
                handler.postDelayed(new AppCompatDelegate$$ExternalSyntheticLambda0((Context) argument, 1), (long) delay);
                return;
            case 6:
                // Once the list shows the loaded catalog, locate the reading chapter the first time, then scroll.
                CatalogActivity activity = (CatalogActivity) receiver;
                ListAdapter adapter = activity.getAdapter();
                // Acts only once the adapter shows the same list the view model's state holds, so
                // intermediate submissions are ignored.
                if (Objects.equals(adapter.getCurrentList(), ((UiState) activity.getViewModel().getState().getValue()).getContentOrNull())) {
                    Ref.BooleanRef firstLayout = (Ref.BooleanRef) argument;
                    if (firstLayout.element) {
                        // Clearing the flag lets locateReading run at most once, and only when no
                        // scroll target is pending; scrollToTarget still runs on every matching
                        // call.
                        firstLayout.element = false;
                        if (activity.getViewModel().getScrollTarget().getValue() == null) {
                            activity.locateReading();
                        }
                    }
                    activity.scrollToTarget();
                }
                return;
            default:
                // After loading ends, PREVENT_WHEN_EMPTY makes the list restore its saved scroll
                // position only once its adapter has items.
                if (!((MessageSectionState) receiver).getLoading()) {
                    MessageCenterActivity.SectionViews views = (MessageCenterActivity.SectionViews) argument;
                    views.getRows().setStateRestorationPolicy(RecyclerView.Adapter.StateRestorationPolicy.PREVENT_WHEN_EMPTY);
                    return;
                }
                return;
        }
    }
}
