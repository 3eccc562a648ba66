/*
 * The five states an upload can be in: waiting, uploading, uploaded, failed or cancelled.
 */
package com.telviza.xiaoxiaoshuo8.ui.forum.editor;

public enum UploadStatus {
    Waiting,
    Uploading,
    Uploaded,
    Failed,
    Cancelled,
}
