package com.telviza.xiaoxiaoshuo8.ui.forum

import android.content.Intent
import android.net.Uri
import android.text.style.ClickableSpan
import android.view.View
import com.telviza.xiaoxiaoshuo8.data.discuz.DiscuzSite
import java.net.URI

/**
 * Opens only http(s) URLs with a host, never intent://, javascript:, file:, etc.
 *
 * Passing [onLink] routes own-site thread links to the caller. When omitted,
 * they are opened in-app: a link to the thread already shown
 * in ThreadActivity opens the quoted post there, other threads start a new
 * ThreadActivity with the extracted tid/pid, and anything else is opened
 * with ACTION_VIEW. Failures while opening are ignored.
 */
class SafeUrlSpan(url: String, private val onLink: ((String) -> Unit)? = null) : ClickableSpan() {
    private val resolved = run {
        val raw = url.trim()
        // Site-relative paths get the site base prepended before validation.
        val remote = if (raw.startsWith("/") || raw.startsWith("forum.php") || raw.startsWith("home.php")) {
            "${DiscuzSite.ORIGIN}/" + raw.removePrefix("/")
        } else {
            raw
        }
        val uri = runCatching { URI(remote) }.getOrNull()
        val scheme = uri?.scheme?.lowercase()
        // Requiring a host rejects opaque forms such as "http:foo". Anything else leaves resolved
        // null, so clicks do nothing.
        if (uri != null && (scheme == "http" || scheme == "https") && !uri.host.isNullOrBlank()) remote else null
    }

    override fun onClick(widget: View) {
        val safeUrl = resolved ?: return

        val uri = Uri.parse(safeUrl)
        // Own-site thread link: viewthread, or a redirect to a specific post
        val isThreadLink = uri.host == URI("${DiscuzSite.ORIGIN}").host &&
            (uri.getQueryParameter("mod") == "viewthread" ||
                (uri.getQueryParameter("mod") == "redirect" && uri.getQueryParameter("goto") == "findpost"))
        // Redirect links carry the thread id as ptid.
        val tid = uri.getQueryParameter("tid") ?: uri.getQueryParameter("ptid")

        // Exceptions while starting an activity are swallowed here.
        runCatching {
            val context = widget.context
            if (isThreadLink && !tid.isNullOrBlank()) {
                // A caller's handler takes the own-site thread links and skips the in-app routing.
                onLink?.let {
                    it(safeUrl)
                    return
                }
                // A missing pid is passed as an empty string.
                val pid = uri.getQueryParameter("pid") ?: ""
                val activity = context as? ThreadActivity
                if (activity != null && activity.tid == tid) {
                    activity.openQuotedPost(safeUrl)
                    return
                }
                context.startActivity(ThreadActivity.intent(context, tid, "", pid))
                return
            }
            context.startActivity(Intent(Intent.ACTION_VIEW, uri))
        }
    }
}
