/*
 * Writes to Android's Log only while the static enabled flag is set. Each line is tagged with the
 * calling class's file name and starts with the tag field plus the caller's method and line.
 * Before each write, the caller's details are taken from a new stack trace and stored in static
 * fields, which formatMessage reads straight after.
 */
package com.garvevio.opensdk.util;

import android.util.Log;

public class Logger {

    /**
     * Off by default. SdkConfig.setEnvironment turns it on when its marker file exists.
     */
    public static boolean enabled;
    /**
     * The prefix on every message and the fallback log tag.
     */
    public static String tag = "openzhlhh";

    private static String callerTag;
    private static String callerMethod;
    private static int callerLine;

    private static String formatMessage(Object message) {
        return tag + "[" + callerMethod + ":" + callerLine + "] " + message;
    }

    public static void debug(String message) {
        // This method captures the caller before checking enabled, so the stack is walked even
        // when logging is off.
        captureCaller(new Throwable().getStackTrace());
        if (enabled) {
            Log.d(callerTag, formatMessage(message));
        }
    }

    /**
     * The tag parameter hides the field: it sets the Log tag, while formatMessage still uses the
     * field as the prefix.
     */
    public static void debugWithTag(String tag, String message) {
        if (enabled) {
            captureCaller(new Throwable().getStackTrace());
            Log.d(tag, formatMessage(message));
        }
    }

    // Element 1 is the code that called the logging method
    private static void captureCaller(StackTraceElement[] stack) {
        if (stack == null || stack.length <= 2) {
            callerTag = tag;
            callerMethod = "M";
            callerLine = 0;
        } else {
            callerTag = stack[1].getFileName();
            // Removing ".java" leaves the bare file name, for example "AuthManager".
            callerTag = callerTag == null ? tag : callerTag.replace(".java", "");
            callerMethod = stack[1].getMethodName();
            callerLine = stack[1].getLineNumber();
        }
    }

    /**
     * Calls toString on the message, so null throws NullPointerException while logging is enabled.
     */
    public static void debugValue(Object message) {
        if (enabled) {
            captureCaller(new Throwable().getStackTrace());
            Log.d(callerTag, formatMessage(message.toString()));
        }
    }

    public static void error(String message) {
        if (enabled) {
            captureCaller(new Throwable().getStackTrace());
            Log.e(callerTag, formatMessage(message));
        }
    }

    public static void errorWithTag(String tag, String message) {
        if (enabled) {
            captureCaller(new Throwable().getStackTrace());
            Log.e(tag, formatMessage(message));
        }
    }

    /**
     * Object overloads pass the value into string concatenation, so null prints as "null".
     */
    public static void errorValue(Object message) {
        if (enabled) {
            captureCaller(new Throwable().getStackTrace());
            Log.e(callerTag, formatMessage(message));
        }
    }

    public static void info(String message) {
        if (enabled) {
            captureCaller(new Throwable().getStackTrace());
            Log.i(callerTag, formatMessage(message));
        }
    }

    public static void infoWithTag(String tag, String message) {
        if (enabled) {
            captureCaller(new Throwable().getStackTrace());
            Log.i(tag, formatMessage(message));
        }
    }

    public static void infoValue(Object message) {
        if (enabled) {
            captureCaller(new Throwable().getStackTrace());
            Log.i(callerTag, formatMessage(message));
        }
    }


    public static void verboseWithTag(String tag, String message) {
        if (enabled) {
            captureCaller(new Throwable().getStackTrace());
            Log.v(tag, formatMessage(message));
        }
    }

    public static void verboseValue(Object message) {
        if (enabled) {
            captureCaller(new Throwable().getStackTrace());
            Log.v(callerTag, formatMessage(message));
        }
    }
}
