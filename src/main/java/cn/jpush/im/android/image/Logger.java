/*
 * Gives the SDK one place to log. Each tag and message is passed straight to the matching
 * android.util.Log level, with no filtering or formatting.
 */
package cn.jpush.im.android.image;

import android.util.Log;

// The SDK's log calls, each a one-line call to android.util.Log
public final class Logger {

    public static void debug(String tag, String msg) { Log.d(tag, msg); }

    public static void verbose(String tag, String msg) { Log.v(tag, msg); }

    public static void info(String tag, String msg) { Log.i(tag, msg); }

    public static void warn(String tag, String msg) { Log.w(tag, msg); }

    public static void error(String tag, String msg) { Log.e(tag, msg); }

    /**
     * This variant lets Log print the throwable's stack trace after the message.
     */
    public static void error(String tag, String msg, Throwable t) { Log.e(tag, msg, t); }
}
