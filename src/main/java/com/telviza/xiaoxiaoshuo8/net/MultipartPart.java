package com.telviza.xiaoxiaoshuo8.net;

import java.io.File;

public final class MultipartPart {

    public final String name;
    public final String value;
    public final String filename;
    public final String contentType;
    public final File diskFile;

    /** Bits 2, 4, 8 and 0x20 of {@code defaults} leave value, filename, contentType and diskFile null. */
    public MultipartPart(
            String name,
            String value,
            String filename,
            String contentType,
            File diskFile,
            int defaults) {
        // name is never cleared. A set bit wins over the argument: defaults 6 drops both value and
        // filename.
        this.name = name;
        this.value = (defaults & 2) != 0 ? null : value;
        this.filename = (defaults & 4) != 0 ? null : filename;
        this.contentType = (defaults & 8) != 0 ? null : contentType;
        this.diskFile = (defaults & 0x20) != 0 ? null : diskFile;
    }
}
