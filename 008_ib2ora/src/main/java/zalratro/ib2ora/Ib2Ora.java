/*
 * Holds delimiter, mode and input settings for a native conversion routine loaded through JNI, and
 * exposes its output and error code. Both process overloads run convert under one static lock, so
 * conversions are serialized across every instance. Callers set the fields first, then call
 * process, then read the results.
 */
package zalratro.ib2ora;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Wrapper around the native ib2ora converter: the native convert() reads
 * the input and delimiter settings and fills in output and error.
 */
@SuppressWarnings("ALL")
public class Ib2Ora {
    private static final Lock lock = new ReentrantLock();
    private String ibdelim = "^";
    private String oradelim = "^";
    private int error;
    private int mode;
    private String input;
    private String output;

    public void setIbDelim(String ibdelim) {
        this.ibdelim = ibdelim;
    }

    public void setOraDelim(String oradelim) {
        this.oradelim = oradelim;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setInput(String input) {
        this.input = input;
    }

    public String getOutput() {
        return output;
    }

    public int getError() {
        return error;
    }

    public void process() {
        lock.lock();
        try {
            convert();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Setting input and reading output inside the lock keeps another thread's call on this
     * instance from mixing in its input or result.
     */
    public String process(String input) {
        lock.lock();
        try {
            setInput(input);
            convert();
            return output;
        } finally {
            lock.unlock();
        }
    }

    private native void convert();

    static {
        // Runs once at class initialization, before any convert call can link.
        System.loadLibrary("ib2ora-jni");
    }
}
