/*
 * Thin wrappers over android.util.Log that emit debug, info and error messages only while the
 * static IS_DEBUG flag is true, plus a helper that renders a throwable's stack trace as a string.
 */
package com.ixvelin.lwglbase.util;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

public final class LogUtil {

    //默认开启日志记录为true；关闭日志记录false
    public static boolean IS_DEBUG = true;

    public static void debug(String tag, String message) {
        // Passing null as the throwable logs the message alone.
        debug(tag, message, null);
    }

    public static void debug(String tag, String message, Throwable throwable) {
        if (IS_DEBUG) {
            Log.d(tag, message, throwable);
        }
    }

    public static void info(String tag, String message) {
        info(tag, message, null);
    }

    public static void info(String tag, String message, Throwable throwable) {
        if (IS_DEBUG) {
            Log.i(tag, message, throwable);
        }
    }

    public static void error(String tag, String message) {
        error(tag, message, null);
    }

    public static void error(String tag, String message, Throwable throwable) {
        if (IS_DEBUG) {
            Log.e(tag, message, throwable);
        }
    }

    public static String stackTraceToString(Throwable throwable) {
        StringWriter mStringWriter = new StringWriter();
        PrintWriter mPrintWriter = new PrintWriter(mStringWriter);
        // The top-level trace is printed first, then the loop walks getCause() and appends each
        // cause's own trace until the chain ends.
        throwable.printStackTrace(mPrintWriter);
        Throwable cause = throwable.getCause();
        while (cause != null) {
            cause.printStackTrace(mPrintWriter);
            cause = cause.getCause();
        }
        // Closing flushes the writer so the StringWriter holds the full text before it is read.
        mPrintWriter.close();
        return mStringWriter.toString();
    }

}
