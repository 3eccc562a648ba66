/*
 * Categories of cached data: chapters, catalogs, images, web content and exports.
 */
package com.telviza.xiaoxiaoshuo8.ui.me;

public enum CacheKind {
    CHAPTERS,
    CATALOGS,
    IMAGES,
    WEB,
    EXPORTS,
}
