package com.telviza.xiaoxiaoshuo8.data.discuz

import com.telviza.xiaoxiaoshuo8.core.AppError
import com.telviza.xiaoxiaoshuo8.core.AppException
import com.telviza.xiaoxiaoshuo8.ui.base.positiveId

/** Rules for reading a post's edit page. */
object EditablePostParser {
    /** Edit-form fields sent back unchanged with the edit. */
    val retained = setOf(
        "fid", "tid", "pid", "page", "posttime", "typeid", "readperm", "price", "tags",
        "allownoticeauthor", "usesig", "hiddenreplies", "ordertype", "wysiwyg", "delattachop",
    )

    /** attachnew[ID][field]: group 1 is the attachment id. */
    val attachmentField = Regex("""attachnew\[(\d+)]\[[^\]]*]""")

    fun positive(s: String): Boolean = s.positiveId()

    fun unavailable(): Nothing = throw AppException(AppError.Site("edit_post_unavailable"))
}
