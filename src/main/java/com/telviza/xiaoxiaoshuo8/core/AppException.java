/*
 * Carries an AppError as a checked exception, using the error's toString as the message and
 * optionally keeping the underlying cause.
 */
package com.telviza.xiaoxiaoshuo8.core;

/** A typed, presentable domain failure (wraps [AppError]). */
public final class AppException extends Exception {
    public final AppError error;

    public AppException(AppError error) {
        super(error.toString(), null);
        this.error = error;
    }

    public AppException(AppError error, Throwable cause) {
        super(error.toString(), cause);
        this.error = error;
    }
}
