/*
 * A single Function0 that supplies ReaderActivity with values and actions, where classId picks
 * what invoke does. It can read the book URL or title from the launch intent (an empty string when
 * the extra is absent), return the reader font list, build the view-model factory, or call
 * pushLayoutSpec or toggleBars. The action branches return Unit.
 */
package com.telviza.xiaoxiaoshuo8.ui.reader

import com.telviza.xiaoxiaoshuo8.ui.base.container
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory

internal class ReaderActivityValues(
    private val activity: ReaderActivity,
    private val classId: Int,
) : Function0<Any?> {
    override fun invoke(): Any? {
        when (classId) {
            0 -> return activity.intent.getStringExtra("bookUrl") ?: ""
            1 -> activity.pushLayoutSpec()
            2 -> activity.toggleBars()
            3 -> return activity.intent.getStringExtra("bookTitle") ?: ""
            4 -> return activity.container().readerFonts
            5 -> {
                // URL, title and container are read here and captured by the factory, so
                // ReaderViewModel is built with these values.
                val url = activity.bookUrl
                val title = activity.bookTitle
                val container = activity.container()
                return viewModelFactory {
                    initializer { ReaderViewModel(container.bookRepository, container.readerPrefs.settings, url, title) }
                }
            }
            else -> activity.toggleBars()
        }
        return Unit
    }
}
