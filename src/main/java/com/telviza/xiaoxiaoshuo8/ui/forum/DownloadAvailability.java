/*
 * Three availability states for a download: available, unavailable, legacy.
 */
package com.telviza.xiaoxiaoshuo8.ui.forum;

public enum DownloadAvailability {
    AVAILABLE,
    UNAVAILABLE,
    LEGACY,
}
