/*
 * Loads reader display settings from the "reader" SharedPreferences file into a state flow and
 * writes changes back. The constructor reads each key with a default, clamps the numeric values,
 * maps stored enum names, publishes the result and then deletes obsolete keys. Callers observe
 * settings and change it only through update, which replaces the flow value and rewrites all seven
 * keys.
 */
package com.telviza.xiaoxiaoshuo8.data.local;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Iterator;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

import kotlinx.coroutines.flow.FlowKt;
import kotlinx.coroutines.flow.MutableStateFlow;
import kotlinx.coroutines.flow.StateFlow;
import kotlinx.coroutines.flow.StateFlowKt;

public final class ReaderPrefsStore {
    /** Keys of settings that are no longer used and get cleaned up on load. */
    public static final List DROPPED_KEYS = CollectionsKt.listOf(new String[]{"bright", "keepOn", "fullScreen"});
    public final MutableStateFlow<ReaderSettings> _settings;
    public final SharedPreferences prefs;
    public final StateFlow<ReaderSettings> settings;

    public ReaderPrefsStore(Context context) {
        Object wrapperJVM;
        // Mode 0 is Context.MODE_PRIVATE. Using the application context means the store holds no
        // reference to an activity.
        this.prefs = context.getApplicationContext().getSharedPreferences("reader", 0);
        // Out-of-range stored values are clamped. A stored 40 becomes 34, and a missing key gives
        // 19.
        int iCoerceIn = RangesKt.coerceIn(this.prefs.getInt("font", 19), 13, 34);
        float fCoerceIn = RangesKt.coerceIn(this.prefs.getFloat("line", 1.5f), 1.0f, 2.4f);
        float fCoerceIn2 = RangesKt.coerceIn(this.prefs.getFloat("para", 0.6f), 0.0f, 2.0f);
        String string = this.prefs.getString("theme", null);
        Enum rEnum = ReaderTheme.Paper;
        if (string != null) {
            // Unknown stored names fall back to the default
            try {
                // valueOf throws for a name that is not a constant. The catch turns that into
                // null.
                wrapperJVM = ReaderTheme.valueOf(string);
            } catch (Throwable th) {
                wrapperJVM = null;
            }
            Enum parsedTheme = (Enum) wrapperJVM;
            if (parsedTheme != null) {
                rEnum = parsedTheme;
            }
        }
        ReaderTheme readerTheme = (ReaderTheme) rEnum;
        String string2 = this.prefs.getString("turn", null);
        Enum rEnum2 = PageTurnMode.Cover;
        if (string2 != null) {
            try {
                // The same fallback applies to page-turn names, with Cover as the default.
                wrapperJVM = PageTurnMode.valueOf(string2);
            } catch (Throwable th2) {
                wrapperJVM = null;
            }
            Enum parsedMode = (Enum) wrapperJVM;
            if (parsedMode != null) {
                rEnum2 = parsedMode;
            }
        }
        PageTurnMode mode = (PageTurnMode) rEnum2;
        boolean volumeKeyTurnPage = this.prefs.getBoolean("volKey", true);
        String str = this.prefs.getString("fontKey", null);
        // A missing, empty or whitespace-only font key becomes "source_han".
        this._settings = StateFlowKt.MutableStateFlow(new ReaderSettings(iCoerceIn, fCoerceIn, fCoerceIn2, readerTheme, mode, volumeKeyTurnPage, (str == null || StringsKt.isBlank(str)) ? "source_han" : str));
        // Read-only view for observers. Writes go through _settings in update.
        this.settings = FlowKt.asStateFlow(this._settings);
        List list2 = DROPPED_KEYS;
        if (list2 == null || list2.isEmpty()) {
            return;
        }
        // Scans for any dropped key still stored. If none is present, it returns without opening
        // an editor.
        Iterator it = list2.iterator();
        do {
            if (!it.hasNext()) {
                return;
            }
        } while (!this.prefs.contains((String) it.next()));
        // Reached only when at least one dropped key exists; then every dropped key is removed in
        // a single edit.
        SharedPreferences.Editor editor2 = this.prefs.edit();
        Iterator it2 = list2.iterator();
        while (it2.hasNext()) {
            editor2.remove((String) it2.next());
        }
        // apply commits in memory at once and writes to disk asynchronously.
        editor2.apply();
    }

    /**
     * Applies transform to the current settings, publishes the result and then persists every
     * field. Values are stored as given, so an out-of-range font size is clamped only on the next
     * construction.
     */
    public final void update(Function1<? super ReaderSettings, ? extends ReaderSettings> transform) {
        MutableStateFlow<ReaderSettings> stateFlowImpl = this._settings;
        ReaderSettings updated = transform.invoke(stateFlowImpl.getValue());
        stateFlowImpl.setValue(updated);
        this.prefs.edit().putInt("font", updated.getFontSizeSp()).putFloat("line", updated.getLineSpacing()).putFloat("para", updated.getParagraphSpacing()).putString("theme", updated.getTheme().name()).putString("turn", updated.getPageTurnMode().name()).putBoolean("volKey", updated.getVolumeKeyTurnPage()).putString("fontKey", updated.getFontKey()).apply();
    }
}
