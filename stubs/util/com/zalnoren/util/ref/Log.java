/*
 * Stand-in for the log of the maker's util library (com.zalnoren.util), which is not served.
 * It prints each message with its level and bundle; debug messages only while debug is on. The
 * log of a bundle says when it is opened and closed.
 */
package com.zalnoren.util.ref;

import java.io.PrintStream;

import org.osgi.framework.BundleContext;

public class Log {

    private final String owner;
    private boolean debug;
    private boolean console;
    private boolean closed;

    /**
     * @param bc the context of the bundle that logs, or null outside a framework
     */
    public Log(BundleContext bc) {
        owner = (bc != null) ? bc.getBundle().getSymbolicName() : "media";
        if (bc != null) {
            info("log opened");
        }
    }

    public boolean getDebug() {
        return debug;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    /**
     * Messages go to standard output when on, to standard error otherwise.
     */
    public void setPrintOnConsole(boolean console) {
        this.console = console;
    }

    public void debug(String msg, Throwable t) {
        if (debug) {
            print("DEBUG", msg, t);
        }
    }

    public void info(String msg) {
        print("INFO", msg, null);
    }

    public void warning(String msg, Throwable t) {
        print("WARNING", msg, t);
    }

    public void error(String msg, Throwable t) {
        print("ERROR", msg, t);
    }

    /**
     * Later messages are dropped.
     */
    public void close() {
        info("log closed");
        closed = true;
    }

    private synchronized void print(String level, String msg, Throwable t) {
        if (closed) {
            return;
        }
        PrintStream out = console ? System.out : System.err;
        out.println("[" + owner + "] " + level + " " + msg);
        if (t != null) {
            t.printStackTrace(out);
        }
    }
}
