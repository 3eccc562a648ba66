package com.telviza.xiaoxiaoshuo8.ui.forum.editor;

/**
 * Common type for manifest parse outcomes such as Malformed and Valid.
 */
public interface AttachmentManifest$ParseResult {
}
