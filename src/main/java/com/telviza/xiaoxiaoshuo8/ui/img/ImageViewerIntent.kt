package com.telviza.xiaoxiaoshuo8.ui.img

import android.content.Context
import android.content.Intent

fun intent(context: Context, urls: List<String>, index: Int): Intent =
    Intent(context, ImageViewerActivity::class.java)
        .putStringArrayListExtra("urls", ArrayList(urls))
        .putExtra("index", index.coerceIn(0, (urls.size - 1).coerceAtLeast(0)))
