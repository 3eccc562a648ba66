package com.telviza.xiaoxiaoshuo8.ui.book

import android.content.Context
import android.content.Intent

fun intent(context: Context, bookUrl: String, title: String): Intent =
    Intent(context, BookDetailActivity::class.java).putExtra("url", bookUrl).putExtra("title", title)
