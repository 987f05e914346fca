/*
 * Wraps android.util.Log so that each instance sends every message under the tag given to
 * getLogger, with trace, debug, info and error going to the verbose, debug, info and error levels.
 */
package ringtone.maker.util;

import android.util.Log;

/**
 * Writes to android.util.Log under one fixed tag.
 */
public class TagLogger {

    private final String tag;

    private TagLogger(String tag) {
        this.tag = tag;
    }

    /**
     * Each call builds a new instance, and nothing is cached per tag.
     */
    public static TagLogger getLogger(String tag) {
        return new TagLogger(tag);
    }

    public void trace(String msg) {
        Log.v(tag, msg);
    }

    public void debug(String msg) {
        Log.d(tag, msg);
    }

    public void info(String msg) {
        Log.i(tag, msg);
    }

    public void error(String msg) {
        Log.e(tag, msg);
    }

    public void error(String msg, Throwable t) {
        Log.e(tag, msg, t);
    }
}
