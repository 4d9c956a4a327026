/*
 * A java.util.logging handler that writes records to System.out and flushes after each one, taking
 * its level and encoding from LogManager properties named after the class.
 */
package zalratro.utils;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.StreamHandler;

public class ConsoleHandler extends StreamHandler {

    public ConsoleHandler() {
        // close on this wrapper only flushes, so closing the handler never closes System.out
        // itself.
        setOutputStream(new FilterOutputStream(System.out) {
            @Override
            public void close() throws IOException {
                flush();
            }
        });
        configure();
    }

    @Override
    public synchronized void publish(LogRecord rec) {
        super.publish(rec);
        flush();
    }

    @Override
    public synchronized void close() throws SecurityException {
        flush();
        super.close();
    }

    private void configure() {
        LogManager manager = LogManager.getLogManager();
        String className = getClass().getName();
        String t = manager.getProperty(className + ".level");
        if (t != null) {
            setLevel(Level.parse(t));
        }
        try {
            // An encoding the runtime rejects falls back to setEncoding(null), the platform
            // default; a missing property also passes null.
            setEncoding(manager.getProperty(className + ".encoding"));
        } catch (Exception ex) {
            try {
                setEncoding(null);
            } catch (Exception ex2) {
                /* doing a setEncoding with null should always work. assert. */
            }
        }
    }
}
