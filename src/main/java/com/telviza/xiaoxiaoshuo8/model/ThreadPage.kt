/*
 * Holds one page of a forum thread: its ids and titles, the posts shown on this page, its paging
 * position, whether a reply may be posted and the formhash value. Equality, hashing and the text
 * form are written out by hand over the same fields.
 */
package com.telviza.xiaoxiaoshuo8.model

class ThreadPage(
    val tid: String,
    val subject: String,
    val forumName: String,
    val forumId: String,
    posts: List<ForumPost>,
    val page: Int,
    val totalPages: Int,
    val canReply: Boolean,
    val formhash: String
) {

    val posts: List<ForumPost> = posts

    override fun equals(o: Any?): Boolean {
        if (this === o) return true
        if (o !is ThreadPage) return false
        // Posts are compared with list equality, so the result depends on ForumPost's own equals.
        return tid == o.tid &&
            subject == o.subject &&
            forumName == o.forumName &&
            forumId == o.forumId &&
            posts == o.posts &&
            page == o.page &&
            totalPages == o.totalPages &&
            canReply == o.canReply &&
            formhash == o.formhash
    }

    override fun hashCode(): Int {
        // Folds the fields in with the usual multiply-by-31 scheme, so pages that are equal under
        // equals always get the same hash.
        var result = tid.hashCode()
        result = 31 * result + subject.hashCode()
        result = 31 * result + forumName.hashCode()
        result = 31 * result + forumId.hashCode()
        result = 31 * result + posts.hashCode()
        result = 31 * result + page
        result = 31 * result + totalPages
        result = 31 * result + canReply.hashCode()
        // isFavorited is always false
        result = 31 * result + false.hashCode()
        result = 31 * result + formhash.hashCode()
        return result
    }

    override fun toString(): String {
        return "ThreadPage(" +
            "tid=" + tid +
            ", subject=" + subject +
            ", forumName=" + forumName +
            ", forumId=" + forumId +
            ", posts=" + posts +
            ", page=" + page +
            ", totalPages=" + totalPages +
            ", canReply=" + canReply +
            ", isFavorited=false" +
            ", formhash=" + formhash +
            ")"
    }
}
