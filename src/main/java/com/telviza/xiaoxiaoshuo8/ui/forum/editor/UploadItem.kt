/*
 * Records one attachment upload: its source, whether it is an image, its status, and its aid or
 * error once known; only failed or cancelled uploads count as retryable.
 */
package com.telviza.xiaoxiaoshuo8.ui.forum.editor

import com.telviza.xiaoxiaoshuo8.core.AppError

data class UploadItem(
  val id: String,
  val uri: String,
  val image: Boolean,
  val filename: String,
  val status: UploadStatus = UploadStatus.Waiting,
  val aid: String? = null,
  val error: AppError? = null
) {
  val retryable: Boolean
    get() =
      status == UploadStatus.Failed ||
        status == UploadStatus.Cancelled
}
