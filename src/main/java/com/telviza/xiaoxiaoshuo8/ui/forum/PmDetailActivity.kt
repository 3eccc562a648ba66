/*
 * Shows a private-message conversation with one user whose uid and name arrive as extras set by
 * intent(). The activity calls load once, calls loadMore when the user drags past the top, sends
 * non-blank input, and runs pollLatest while started. Each collected state goes to MessageAdapter
 * through submitList. Sending disables the button, a Sent result clears the input, and a Failed
 * result shows a toast.
 */
package com.telviza.xiaoxiaoshuo8.ui.forum

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.telviza.xiaoxiaoshuo8.R
import com.telviza.xiaoxiaoshuo8.databinding.ActivityPmDetailBinding
import com.telviza.xiaoxiaoshuo8.model.PmMessage
import com.telviza.xiaoxiaoshuo8.ui.base.collect
import com.telviza.xiaoxiaoshuo8.ui.base.container
import com.telviza.xiaoxiaoshuo8.ui.base.toText
import com.telviza.xiaoxiaoshuo8.ui.base.toast
import kotlinx.coroutines.launch

/** 与一位用户的私信会话：进入时读缓存/拉取，滚到顶加载更早的，可见时每 2 秒拉最新，底部发送。 */
class PmDetailActivity : AppCompatActivity() {

    /**
     * A missing uid extra reaches the factory as an empty string, not null.
     */
    private val viewModel by viewModels<PmDetailViewModel> {
        PmDetailViewModel.Factory(container().forumRepository, intent.getStringExtra("uid").orEmpty())
    }

    private lateinit var binding: ActivityPmDetailBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityPmDetailBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.toolbar.title = intent.getStringExtra("name").orEmpty()
        binding.toolbar.setNavigationOnClickListener { finish() }
        val adapter = MessageAdapter()
        // With stackFromEnd, a short conversation sits at the bottom of the list.
        binding.recycler.layoutManager = LinearLayoutManager(this).apply { stackFromEnd = true }
        binding.recycler.adapter = adapter
        binding.recycler.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                // Only an upward drag (dy < 0) that has reached the top, where
                // canScrollVertically(-1) is false, requests older messages. This can fire on
                // several scroll events in a row.
                if (dy < 0 && !rv.canScrollVertically(-1)) viewModel.loadMore()
            }
        })
        binding.state.onRetry = { viewModel.load() }
        binding.send.setOnClickListener {
            val text = binding.input.text?.toString().orEmpty()
            if (text.isNotBlank()) viewModel.send(text)
        }
        // 窗口最多保留 200 条消息。
        viewModel.window = PmDetailViewModel.Window(200) { 1 }
        viewModel.load()

        // Remembers the newest message across state emissions, so a repeated state does not scroll
        // the list again.
        var newest: PmMessage? = null
        collect(viewModel.state) { state ->
            binding.state.render(state, binding.recycler, getString(R.string.forum_pm_empty))
            state.contentOrNull?.let { messages ->
                val last = messages.lastOrNull()
                // Older messages prepended at the top keep the same last pmid, so the list does
                // not scroll. A newer message from polling or sending changes the last pmid and
                // scrolls to the end. An empty list never scrolls.
                val scroll = last != null && last.pmid != newest?.pmid
                newest = last
                // The scroll runs in submitList's commit callback, after the diff is applied, so
                // messages.lastIndex already exists in the adapter.
                adapter.submitList(messages) { if (scroll) binding.recycler.scrollToPosition(messages.lastIndex) }
            }
        }
        collect(viewModel.sending) { binding.send.isEnabled = !it }
        collect(viewModel.sendResult) { result ->
            when (result) {
                is PmSendResult.Sent -> binding.input.text?.clear()
                is PmSendResult.Failed -> toast(result.error.toText(this))
                null -> Unit
            }
        }
        // repeatOnLifecycle cancels pollLatest when the activity stops and starts it again on
        // every start.
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) { viewModel.pollLatest() }
        }
    }

    /** 一条私信：自己的靠右，对方的靠左。 */
    private class MessageAdapter : ListAdapter<PmMessage, MessageAdapter.Holder>(DIFF) {
        class Holder(val root: LinearLayout) : RecyclerView.ViewHolder(root)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_pm_message, parent, false) as LinearLayout)

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val message = getItem(position)
            holder.root.gravity = if (message.isMine) Gravity.END else Gravity.START
            holder.root.findViewById<TextView>(R.id.message).text = display(message.message)
            holder.root.findViewById<TextView>(R.id.time).text = message.timeText
        }

        companion object {
            val DIFF = object : DiffUtil.ItemCallback<PmMessage>() {
                // Rows are matched by pmid, and their contents are compared with equals to decide
                // whether to rebind.
                override fun areItemsTheSame(oldItem: PmMessage, newItem: PmMessage) = oldItem.pmid == newItem.pmid
                override fun areContentsTheSame(oldItem: PmMessage, newItem: PmMessage) = oldItem == newItem
            }
        }
    }

    companion object {
        fun intent(context: Context, uid: String, name: String): Intent =
            Intent(context, PmDetailActivity::class.java).putExtra("uid", uid).putExtra("name", name)
    }
}
