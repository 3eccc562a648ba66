/*
 * Dispatches on the integer id given at construction: one collector type serves several unrelated
 * collection sites, and each branch casts the untyped target to the type it expects. Depending on
 * the id, an emitted value becomes a view model call, a channel send, a Boolean state update, a
 * conditional reload, a log-export UI refresh, a font sheet update or a shelf refresh. Any
 * unlisted id stores the value in an ObjectRef and throws AbortFlowException, so collection stops
 * after the first item. Every branch casts the target unchecked, so an id paired with the wrong
 * target fails with ClassCastException.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package com.telviza.xiaoxiaoshuo8.ui.me

import android.content.ActivityNotFoundException
import android.widget.LinearLayout
import android.widget.TextView

import com.telviza.xiaoxiaoshuo8.R
import com.telviza.xiaoxiaoshuo8.data.local.ReaderSettings
import com.telviza.xiaoxiaoshuo8.ui.base.toast
import com.telviza.xiaoxiaoshuo8.ui.book.OfflineBooksViewModel
import com.telviza.xiaoxiaoshuo8.ui.reader.ReaderFontSheet
import com.telviza.xiaoxiaoshuo8.ui.reader.ReaderSettingsSheet
import com.telviza.xiaoxiaoshuo8.ui.shelf.ShelfViewModel

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.internal.AbortFlowException

/** 按 classId 分派的共享收集器，target 随 classId 而定。 */
class MeFlowCollector(private val classId: Int, private val target: Any?) : FlowCollector<Any?> {

    override suspend fun emit(value: Any?) {
        when (classId) {
            0 -> {
                (target as MeViewModel).syncProfileOwner()
                return
            }
            1 -> {
                (target as ProducerScope<Any?>).send(value)
                return
            }
            2 -> {
                val signed = value as Boolean
                (target as MutableStateFlow<Boolean>).value = signed
                return
            }
            3 -> {
                // Only a positive count triggers a reload, so an emission of 0 leaves the offline
                // list as it is.
                if ((value as Number).toLong() > 0L) {
                    (target as OfflineBooksViewModel).reload(false)
                }
                return
            }
            4 -> {
                val state = value as LogExportState
                // The export row can be tapped only in Idle; in any other phase it is disabled and
                // dimmed to 0.6 alpha.
                val ready = state.phase == LogExportPhase.Idle
                val activity = target as MeSettingsActivity
                activity.binding.logExportRow.isEnabled = ready
                activity.binding.logExportRow.alpha = if (ready) 1f else 0.6f
                val text = when (state.phase) {
                    LogExportPhase.Idle -> R.string.me_logs_export_desc
                    LogExportPhase.Preparing -> R.string.me_logs_export_preparing
                    LogExportPhase.Ready, LogExportPhase.Choosing -> R.string.me_logs_export_choosing
                    LogExportPhase.Writing -> R.string.me_logs_export_saving
                }
                activity.binding.logExportDesc.setText(text)
                val message = state.message
                if (message != null) {
                    val messageRes = message.toInt()
                    val stateFlow = activity.logExportViewModel._state
                    // The message is cleared in the view model's state, keeping the phase, before
                    // the toast, so one message is shown once and not again on later emissions.
                    stateFlow.value = LogExportState(stateFlow.value.phase, null)
                    activity.toast(messageRes)
                }
                val exportViewModel = activity.logExportViewModel
                // Moving from Ready to Choosing before the picker opens means a later emission in
                // Choosing does not launch it a second time.
                val defaultName = if ((exportViewModel.state.value as LogExportState).phase == LogExportPhase.Ready) {
                    exportViewModel.setPhase(LogExportPhase.Choosing)
                    "千白羽社区-诊断日志-${SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date())}.txt"
                } else {
                    null
                }
                if (defaultName != null) {
                    // A failed launch goes to saveTo with a null target and a message resource: a
                    // missing document picker and any other failure get different messages.
                    try {
                        activity.createLogDocument.launch(defaultName)
                    } catch (e: ActivityNotFoundException) {
                        exportViewModel.saveTo(null, R.string.me_logs_no_document_picker)
                    } catch (e: Exception) {
                        exportViewModel.saveTo(null, R.string.me_logs_export_failed)
                    }
                }
                return
            }
            5 -> {
                val key = (value as ReaderSettings).fontKey
                (target as ReaderFontSheet).updateSelection(key)
                return
            }
            6 -> {
                val settings = value as ReaderSettings
                val sheet = target as ReaderSettingsSheet
                // _binding!! throws if this runs while the sheet has no view binding.
                sheet._binding!!.fontCurrent.text = sheet.fonts.labelFor(settings.fontKey)
                return
            }
            7 -> {
                (target as ShelfViewModel).emit()
                return
            }
            else -> {
                (target as Ref.ObjectRef<Any?>).element = value
                throw AbortFlowException(this)
            }
        }
    }
}
