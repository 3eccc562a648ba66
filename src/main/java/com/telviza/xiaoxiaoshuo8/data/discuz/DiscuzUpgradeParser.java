/*
 * Holds regular expressions, compiled once in the static initializer, that pull numbers and CDATA
 * text out of Discuz response text. The class keeps no other state.
 */
package com.telviza.xiaoxiaoshuo8.data.discuz;

import kotlin.text.Regex;
import kotlin.text.RegexOption;

/** Shared, network-free Discuz parsers. */
public abstract class DiscuzUpgradeParser {
    public static final Regex cdata;
    public static final Regex creditsPattern;

    public static final Regex remainingPattern;
    public static final Regex widthPattern;

    static {
        RegexOption regexOption = RegexOption.DOT_MATCHES_ALL;
        // DOT_MATCHES_ALL lets a CDATA body span lines, and the lazy group ends each match at the
        // first closing ]]>.
        cdata = new Regex("<!\\[CDATA\\[(.*?)]]>", regexOption);
        remainingPattern = new Regex("(?:\u8ddd\u79bb?\u4e0b\u4e00\u7ea7\u8fd8\u9700|\u5347\u7ea7\u8fd8\u9700)[:\uff1a]?\\s*([0-9][0-9,]*)\\s*\u79ef\u5206");
        creditsPattern = new Regex("^(?:\u5f53\u524d)?\u79ef\u5206[:\uff1a]?\\s*([+-]?[0-9][0-9,]*)(?:\\s|$)");
        // Accepts width at the start of a style string or after a semicolon, so "color:red; width:
        // 42.5%" captures 42.5.
        widthPattern = new Regex("(?:^|;)\\s*width\\s*:\\s*([0-9]+(?:\\.[0-9]+)?)\\s*%", RegexOption.IGNORE_CASE);
    }
}
