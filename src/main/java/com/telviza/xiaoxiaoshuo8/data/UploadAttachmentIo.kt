package com.telviza.xiaoxiaoshuo8.data

import java.io.File

/** Uploads [file] as an attachment for [fid]/[tid]; `filename` is the uploaded name and `mime` its type.
 *  Runs through [io], so a failure surfaces as the converted app exception. */
suspend fun ForumRepository.uploadAttachment(
    fid: String, tid: String, file: File, filename: String, mime: String, isImage: Boolean, editPid: String,
) = io { api.uploadAttachment(fid, tid, file, filename, mime, isImage, editPid) }
