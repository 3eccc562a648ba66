package com.telviza.xiaoxiaoshuo8.ui.reader

import android.content.Context
import android.graphics.Typeface
import android.net.Uri
import android.provider.OpenableColumns
import com.telviza.xiaoxiaoshuo8.R
import com.telviza.xiaoxiaoshuo8.ui.base.combineReaderFontOptions
import com.telviza.xiaoxiaoshuo8.ui.base.parseSystemFamilies
import com.telviza.xiaoxiaoshuo8.ui.base.systemFamilyLabel
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Owns reader font choices and their resolved [Typeface]s.
 *
 * Key values:
 *  - `"system"` -> the Android default typeface
 *  - `"source_han"` -> a Source Han Sans build from the system font folder
 *  - `"family:X"` -> a system family from `/system/etc/fonts.xml`
 *  - `"local:ID"` -> a user-imported font file in the `reader-fonts` directory
 *
 * Family names are enumerated from `/system/etc/fonts.xml`.  Families whose font file carries
 * a Chinese name are labelled with that name, e.g. `和字黑体黑变（hezi_heiti_heibian）`.
 */
internal class ReaderFontCatalog(context: Context) {
    /**
     * The catalog holds this for its whole lifetime, so it keeps the application context rather
     * than the caller's context.
     */
    private val appContext = context.applicationContext
    private val localFonts = ReaderLocalFonts(File(appContext.filesDir, "reader-fonts"))

    /**
     * Until refreshOptions runs, only the system and Source Han options are offered.
     */
    private val _options = MutableStateFlow(
        listOf(
            ReaderFontOption(KEY_SYSTEM, appContext.getString(R.string.reader_font_system)),
            ReaderFontOption(KEY_SOURCE_HAN, appContext.getString(R.string.reader_font_source_han)),
        ),
    )
    /** System and locally imported font options. */
    val optionsState: StateFlow<List<ReaderFontOption>> = _options.asStateFlow()
    /**
     * Local font keys whose file is missing or unreadable and which therefore fall back to the
     * default typeface.
     */
    private val _unavailable = MutableStateFlow<Set<String>>(emptySet())
    val unavailableFonts: StateFlow<Set<String>> = _unavailable.asStateFlow()

    /** Synchronous view of the current options. */
    fun cachedOptions(): List<ReaderFontOption> = _options.value

    /** Display label for [key]; unknown keys get the system font label. */
    fun labelFor(key: String): String = when {
        key.startsWith(KEY_LOCAL_PREFIX) ->
            localFonts.label(key) ?: appContext.getString(R.string.reader_font_local_missing)

        key == KEY_SYSTEM -> appContext.getString(R.string.reader_font_system)
        key == KEY_SOURCE_HAN -> appContext.getString(R.string.reader_font_source_han)
        // Before the first refreshOptions, optionsCache is null, so the Chinese label is not yet
        // available and systemFamilyLabel is used.
        key.startsWith(KEY_FAMILY_PREFIX) -> optionsCache
            ?.firstOrNull { it.key == key }
            ?.label
            ?: systemFamilyLabel(key.removePrefix(KEY_FAMILY_PREFIX))

        else -> appContext.getString(R.string.reader_font_system)
    }

    /** Resolve a selectable font choice to a Typeface (safe Android default fallback). */
    suspend fun resolve(key: String): Typeface {
        typefaceCache[key]?.let { return it }
        return resolveMutex.withLock {
            typefaceCache[key]?.let { return@withLock it }
            val result = withContext(Dispatchers.IO) {
                when {
                    key.startsWith(KEY_LOCAL_PREFIX) -> {
                        // A local font whose file is missing/unreadable falls back to
                        // DEFAULT and is reported as unavailable.
                        val chosen = localFonts.file(key)?.let { file ->
                            runCatching { Typeface.createFromFile(file) }
                                .getOrNull()
                                ?.takeIf { it != Typeface.DEFAULT }
                        }
                        // Every resolve of a local key re-evaluates availability: success removes
                        // the key from the set and failure adds it.
                        _unavailable.update {
                            if (chosen != null) it - key else it + key
                        }
                        chosen ?: Typeface.DEFAULT
                    }
                    key == KEY_SYSTEM -> Typeface.DEFAULT
                    key == KEY_SOURCE_HAN -> loadSourceHan()
                    key.startsWith(KEY_FAMILY_PREFIX) ->
                        Typeface.create(key.removePrefix(KEY_FAMILY_PREFIX), Typeface.NORMAL)

                    else -> Typeface.DEFAULT
                }
            }
            // Fallbacks are cached too, so a missing local font keeps resolving to DEFAULT until
            // importFont or deleteFont drops this entry.
            typefaceCache[key] = result
            result
        }
    }

    /** Loads Source Han Sans from the first readable candidate file, or the default typeface. */
    private suspend fun loadSourceHan(): Typeface = withContext(Dispatchers.IO) {
        val typeface = SYSTEM_SOURCE_HAN_FILES.firstNotNullOfOrNull { path ->
            val file = File(path)
            if (file.isFile) runCatching { Typeface.createFromFile(file) }.getOrNull() else null
        }
        // Only set when the Source Han key is resolved. The result is then cached, so the probe
        // runs once per catalog.
        _sourceHan.value = typeface != null
        typeface ?: Typeface.DEFAULT
    }

    private val _sourceHan = MutableStateFlow<Boolean?>(null)
    /** null = not probed yet, true/false = loaded / not found on disk. */
    val sourceHanAvailable: StateFlow<Boolean?> = _sourceHan.asStateFlow()

    /** System families enumerated from `/system/etc/fonts.xml`, resolved/labelled on first use. */
    @Volatile
    private var optionsCache: List<ReaderFontOption>? = null
    private val optionsMutex = Mutex()
    private val resolveMutex = Mutex()
    val typefaceCache = ConcurrentHashMap<String, Typeface>()

    /** Re-enumerate [systemOptions] + scan [localFonts]; updates [optionsState] and returns the list. */
    suspend fun refreshOptions(): List<ReaderFontOption> {
        val system = systemOptions()
        val local = withContext(Dispatchers.IO) {
            // listFiles returns null when the directory does not exist yet, which gives an empty
            // list here.
            localFonts.directory.listFiles().orEmpty()
                .filter { it.name.substringAfterLast('.', "") == "font" }
                .mapNotNull { file ->
                    val key = KEY_LOCAL_PREFIX + file.nameWithoutExtension
                    // Font files without a label are left out of the list.
                    localFonts.label(key)?.let { ReaderFontOption(key, it) }
                }
                .sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.label })
        }
        val merged = combineReaderFontOptions(system, local)
        _options.value = merged
        return merged
    }

    /** Import a font file picked by the user.  Returns the new option so the caller can select it. */
    suspend fun importFont(uri: Uri): ReaderFontOption {
        val imported = withContext(Dispatchers.IO) {
            // Stays empty when the query returns null or no row, or the column is null.
            var displayName = ""
            appContext.contentResolver.query(
                uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null,
            )?.use { cursor ->
                if (cursor.moveToFirst()) displayName = cursor.getString(0).orEmpty()
            }
            // A null stream throws IllegalStateException("font_unreadable"). Exceptions from
            // import also reach the caller.
            appContext.contentResolver.openInputStream(uri)?.use { input ->
                localFonts.import(input, displayName) { file -> Typeface.createFromFile(file) }
            } ?: error("font_unreadable")
        }
        // Drop any cached typeface for a re-imported key.
        typefaceCache.remove(imported.key)
        // A fresh import clears any earlier unavailable mark for the same key.
        _unavailable.update { it - imported.key }
        // Rebuilt from the current list rather than by rescanning the directory.
        _options.value = combineReaderFontOptions(
            cachedOptions().filterNot { it.key.startsWith(KEY_LOCAL_PREFIX) },
            cachedOptions().filter { it.key.startsWith(KEY_LOCAL_PREFIX) } + imported,
        )
        return imported
    }

    /** Delete a local font and rebuild the options list. */
    suspend fun deleteFont(key: String): List<ReaderFontOption> = withContext(Dispatchers.IO) {
        localFonts.file(key)?.let { file ->
            File(localFonts.directory, file.nameWithoutExtension + ".name").delete()
            file.delete()
        }
        // Cache and availability are cleared even when no file was found for the key.
        typefaceCache.remove(key)
        _unavailable.update { it - key }
        refreshOptions()
    }

    /**
     * The system and Source Han options followed by the families listed in
     * `/system/etc/fonts.xml`.  A family whose font file has a Chinese name is shown as
     * `和字黑体黑变（hezi_heiti_heibian）`; other families use [systemFamilyLabel].
     */
    private suspend fun systemOptions(): List<ReaderFontOption> {
        // Same double-checked pattern as resolve. Once built, the system list is never
        // re-enumerated for this instance.
        optionsCache?.let { return it }
        return optionsMutex.withLock {
            optionsCache?.let { return@withLock it }
            val result = withContext(Dispatchers.IO) {
                // Each step degrades to empty on failure. An unreadable fonts.xml leaves only the
                // system and Source Han options.
                val xml = runCatching { File(SYSTEM_FONTS_XML).readText() }
                    .getOrDefault("")
                val families = runCatching { parseSystemFamilies(xml) }
                    .getOrDefault(emptyList())
                val families2Files = runCatching { systemFontFiles(xml) }
                    .getOrDefault(emptyMap())
                // distinct opens each font file once even when several families share it. Absolute
                // filenames are used as-is; relative ones resolve under /system/fonts.
                val nameBySystemFile = families2Files.values.distinct().associateWith { file ->
                    chineseFontName(
                        File(file.filename).takeIf { file.filename.startsWith("/") }
                            ?: File("/system/fonts", file.filename),
                        file.index,
                    )
                }
                // Families whose file has no Chinese name drop out here and get the
                // systemFamilyLabel fallback below.
                val familyChineseNames = families2Files.mapNotNull { (family, file) ->
                    nameBySystemFile[file]?.let { family to it }
                }.toMap()
                buildList {
                    add(ReaderFontOption(KEY_SYSTEM, appContext.getString(R.string.reader_font_system)))
                    add(ReaderFontOption(KEY_SOURCE_HAN, appContext.getString(R.string.reader_font_source_han)))
                    // For example, family "hezi_heiti_heibian" with Chinese name 和字黑体黑变 is
                    // labelled "和字黑体黑变（hezi_heiti_heibian）", using full-width parentheses.
                    families.forEach { family ->
                        val option = familyChineseNames[family]?.let { chineseName ->
                            ReaderFontOption(KEY_FAMILY_PREFIX + family, "${chineseName}（$family）")
                        } ?: ReaderFontOption(KEY_FAMILY_PREFIX + family, systemFamilyLabel(family))
                        add(option)
                    }
                }
            }
            result.also { optionsCache = it }
        }
    }

    companion object {
        const val KEY_SYSTEM = "system"
        const val KEY_SOURCE_HAN = "source_han"
        const val KEY_FAMILY_PREFIX = "family:"
        private const val KEY_LOCAL_PREFIX = "local:"
        private const val SYSTEM_FONTS_XML = "/system/etc/fonts.xml"

        /** Candidate system font files for Source Han Sans. */
        private val SYSTEM_SOURCE_HAN_FILES = listOf(
            "/system/fonts/NotoSansSC-Regular.otf",
            "/system/fonts/NotoSansSC-Regular.ttf",
            "/system/fonts/NotoSansCJK-Regular.ttc",
            "/system/fonts/NotoSansCJKsc-Regular.otf",
        )

    }
}
