/*
 * Static facade that passes debug, info and error log calls, with or without a throwable,
 * unchanged to AppLogger.
 */
package com.ixratec.client;

import com.torvebex.log.AppLogger;

public final class ClientLogger {
    /**
     * The private constructor blocks instances; only the static methods are used.
     */
    private ClientLogger(){}

    public static void d(String message){
        AppLogger.d(message);
    }

    public static void e(String message) {
        AppLogger.e(message);
    }

    public static void e(String message, Throwable t){
        AppLogger.e(message, t);
    }

    public static void i(String message) {
        AppLogger.i(message);
    }
}
