/*
 * Orders many unrelated element types through one Comparator, using classId to pick the branch
 * that casts both arguments to a fixed type and compares one or more of their fields. A caller
 * must pass a classId that matches the element type, or the casts throw ClassCastException.
 * Branches that hand b before a to the comparison sort descending. Every classId outside 0 to 23
 * falls to the ZipEntry path ordering.
 */
package androidx.viewpager.widget

import android.view.View
import androidx.constraintlayout.core.SolverVariable
import androidx.core.view.ViewCompat.Api21Impl
import androidx.recyclerview.widget.DiffUtil.Diagonal
import androidx.recyclerview.widget.GapWorker.Task

import com.telviza.xiaoxiaoshuo8.data.local.AttachmentDownloadRecord
import com.telviza.xiaoxiaoshuo8.model.MyThread
import com.telviza.xiaoxiaoshuo8.model.PmMessage
import com.telviza.xiaoxiaoshuo8.model.ReadProgress
import com.telviza.xiaoxiaoshuo8.model.ShelfBook
import com.telviza.xiaoxiaoshuo8.ui.forum.editor.EditorBody.PendingImage
import com.telviza.xiaoxiaoshuo8.ui.forum.editor.RichDocument.Format
import com.telviza.xiaoxiaoshuo8.ui.reader.ReaderFontOption

import java.io.File
import java.util.Comparator

import okio.internal.ZipEntry

// classId selects which ordering compare() applies.
class ViewPagerComparator(val classId : Int) : Comparator<Any?> {

    override fun compare(a: Any?, b: Any?): Int {
        when (classId) {
            // Integer subtraction gives the sign directly: positions 3 and 7 yield -4, so the item
            // at position 3 sorts first.
            0 ->
            return (a as ViewPager.ItemInfo).position - (b as ViewPager.ItemInfo).position
            1 ->
            return (a as SolverVariable).id - (b as SolverVariable).id
            2 -> {
                if (a == null) {
                  b!!.javaClass
                  throw ClassCastException()
                }
                throw ClassCastException()
              }
            3 -> {
                // Views with greater z sort first: za 4 and zb 2 return -1, placing a before b.
                val za = Api21Impl.getZ(a as View)
                val zb = Api21Impl.getZ(b as View)
                return if (za > zb) {
                    -1
                } else if (za < zb) {
                    1
                } else {
                    0
                }
            }
            4 ->
            return (a as Diagonal).x - (b as Diagonal).x
            5 -> {
                // Tasks with a view come before tasks without one, then immediate tasks, then
                // higher viewVelocity, then smaller distanceToItem.
                val a = a as Task
                val b = b as Task
                if (((a).view == null) != ((b).view == null)) {
                    return if ((a).view != null) -1 else 1
                }
                if ((a).immediate != (b).immediate) {
                  return if ((a).immediate) -1 else 1
                }
                // b minus a puts faster tasks first: velocities 5 for a and 3 for b give -2, so a
                // sorts ahead.
                var comparator = (b).viewVelocity - (a).viewVelocity
                if (comparator != 0) {
                  return comparator
                }
                comparator = (a).distanceToItem - (b).distanceToItem
                if (comparator != 0) {
                  return comparator
                }
                return 0
              }
            6 ->
            return (a as IntArray)[0] - (b as IntArray)[0]
            // compareValues ranks null below any value, so swapping the arguments lists the
            // highest lastReplyPid first and any nulls last.
            7 ->
            return compareValues((b as MyThread).lastReplyPid, (a as MyThread).lastReplyPid)
            8 ->
            return compareValues((b as AttachmentDownloadRecord).savedAt, (a as AttachmentDownloadRecord).savedAt)
            9 ->
            return (a as File).lastModified().compareTo((b as File).lastModified())
            10 ->
            return (a as File).lastModified().compareTo((b as File).lastModified())
            // A pmid that does not parse as a Long counts as Long.MAX_VALUE, so "12" sorts before
            // a non-numeric id, and two non-numeric ids compare equal.
            11 ->
            return ((a as PmMessage).pmid.toLongOrNull() ?: Long.MAX_VALUE).compareTo((b as PmMessage).pmid.toLongOrNull() ?: Long.MAX_VALUE)
            // Case 12 lists the oldest updatedAt first, while case 13 swaps the arguments to list
            // the newest first.
            12 ->
            return compareValues((a as Map.Entry<String, ReadProgress>).value.updatedAt, (b as Map.Entry<String, ReadProgress>).value.updatedAt)
            13 ->
            return compareValues((b as Map.Entry<String, ReadProgress>).value.updatedAt, (a as Map.Entry<String, ReadProgress>).value.updatedAt)
            14 ->
            return compareValues((b as PendingImage).position, (a as PendingImage).position)
            // Boolean ordering puts false before true, so formats whose tag is not "url" come
            // before url formats.
            15 ->
            return ((a as Format).tag == "url").compareTo((b as Format).tag == "url")
            // Negating isBlock makes block formats compare as false, so they sort ahead of inline
            // ones.
            16 ->
            return (!(a as Format).isBlock()).compareTo(!(b as Format).isBlock())
            17 ->
            return (a as File).lastModified().compareTo((b as File).lastModified())
            18 ->
            return (a as File).name.compareTo((b as File).name)
            19 ->
            return (a as ReaderFontOption).label.compareTo((b as ReaderFontOption).label)
            20 ->
            return (a as ReaderFontOption).label.compareTo((b as ReaderFontOption).label)
            // Swapped arguments put books with hasUpdate true ahead of those without.
            21 ->
            return (b as ShelfBook).hasUpdate.compareTo((a as ShelfBook).hasUpdate)
            22 ->
            return compareValues((b as ShelfBook).addedAt, (a as ShelfBook).addedAt)
            // A smaller top coordinate means higher on screen, so views sort from top to bottom.
            23 ->
            return (a as View).top - (b as View).top
            else ->
            return ((a as ZipEntry).canonicalPath.compareTo((b as ZipEntry).canonicalPath))
        }
    }
}
