/*
 * Collects a flow in the owner's lifecycleScope, pausing while the lifecycle is below STARTED, and
 * hands every value to block.
 */
package com.telviza.xiaoxiaoshuo8.ui.base

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.flowWithLifecycle
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch

public fun <T> LifecycleOwner.collect(flow: Flow<T>, block: (T) -> Unit) {
    lifecycleScope.launch {
        flow.flowWithLifecycle(lifecycle).collect { block(it) }
    }
}
