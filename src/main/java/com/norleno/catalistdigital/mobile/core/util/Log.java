/*
 * Logging facade that forwards each call to android.util.Log when that class can be loaded, and
 * otherwise writes a tag:level:message line to System.err. The single instance is created lazily
 * under a lock. Each call looks up the Android method whose name is the level letter and invokes
 * it reflectively, falling back to System.err if that call throws.
 */
package com.norleno.catalistdigital.mobile.core.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.concurrent.locks.ReentrantLock;

import unnamed.LevelNameMap;

public class Log
{
    private static Log instance = null;
    private static ReentrantLock lock = new ReentrantLock();

    /**
     * Lookup from level letter to the text shown in the System.err fallback line.
     */
    private static final HashMap<String,String> levelNames = new LevelNameMap();

    // Class object for android.util.Log, loaded reflectively; null when it is not available.
    private Class<android.util.Log> androidLog = null;

    private Log()
    {
        ClassLoader classLoader = Log.class.getClassLoader();

        try {
            androidLog = (Class<android.util.Log>) classLoader.loadClass("android.util.Log");

        } catch (ClassNotFoundException e) {
            // androidLog stays null, so every later message takes the System.err path.
            System.err.println("Can't load Android logging logging to System.err.");
        }
    }

    public static Log instance()
    {
        // The outer check skips locking once created; the inner check under the lock stops two
        // racing first callers from both constructing an instance.
        if (instance == null) {
            lock.lock();
            if (instance == null) {
                instance = new Log();
            }
            lock.unlock();
        }
        return instance;
    }

    private void printLog(String level, String tag, String message)
    {
        boolean doPrint = true;

        if (androidLog != null) {
            try {
                // The letters d, w, i, v and e name static (String, String) methods of
                // android.util.Log; invoke ignores its first argument for static methods.
                Method m = androidLog.getMethod(level, String.class, String.class);
                m.invoke(androidLog, tag, message);
                // Cleared only after a successful call, so a reflective failure still prints the
                // message to System.err below.
                doPrint = false;
            }
            catch (Exception e) {
                // The failure note goes to System.out, separately from the fallback copy of the
                // message.
                System.out.println("LOG, " + e.getClass().getName() + " exception invoking log method '" +  level + "': " + e.getMessage());
            }
        }

        if (doPrint) {
            System.err.println(tag + ":" + levelNames.get(level) + ":" + message);
        }
    }

    public static void d(String tag, String message)
    {
        instance().printLog("d", tag, message);
    }

    public static void w(String tag, String message)
    {
        instance().printLog("w", tag, message);
    }

    public static void i(String tag, String message)
    {
        instance().printLog("i", tag, message);
    }

    public static void v(String tag, String message)
    {
        instance().printLog("v", tag, message);
    }

    public static void e(String tag, String message)
    {
        instance().printLog("e", tag, message);
    }

    public static void e(String tag, String message, Exception e)
    {
        Log logger = instance();
        String lineSep = System.getProperty("line.separator");
        StringWriter sw = new StringWriter();
        // The stack trace is rendered into the message text, so both the Android and the fallback
        // paths get it in one call.
        e.printStackTrace(new PrintWriter(sw));
        logger.printLog("e", tag, message + lineSep + sw.toString());
    }
}
