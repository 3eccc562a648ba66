package com.telviza.xiaoxiaoshuo8.ui.me

import android.widget.TextView
import com.telviza.xiaoxiaoshuo8.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The author page: its views show, and the snow reply stays across recreation. */
@RunWith(RobolectricTestRunner::class)
class AuthorActivityTest {
    @Test
    fun snowReplyOutlivesRecreation() {
        val controller = Robolectric.buildActivity(AuthorActivity::class.java).setup()
        val activity = controller.get()
        val appInfo = activity.findViewById<TextView>(R.id.app_info).text.toString()
        assertTrue(appInfo, appInfo.endsWith(" 1.1.1"))
        val reply = activity.getString(R.string.author_reply)
        assertEquals(activity.getString(R.string.author_letter), activity.findViewById<TextView>(R.id.snow_reply).text.toString())

        activity.findViewById<android.view.View>(R.id.snow_button).performClick()
        assertEquals(reply, activity.findViewById<TextView>(R.id.snow_reply).text.toString())

        controller.recreate()
        assertEquals(reply, controller.get().findViewById<TextView>(R.id.snow_reply).text.toString())
    }
}
