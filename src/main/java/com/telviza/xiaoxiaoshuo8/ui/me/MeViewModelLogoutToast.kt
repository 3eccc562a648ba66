package com.telviza.xiaoxiaoshuo8.ui.me

import com.telviza.xiaoxiaoshuo8.R

/**
 * Sends the logout confirmation to the screen as a one-off toast.
 */
private suspend fun MeViewModel.emitLogoutToast() {
    _events.emit(MeEvent.Toast(R.string.logout_done))
}
