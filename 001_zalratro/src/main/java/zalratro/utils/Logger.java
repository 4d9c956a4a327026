/*
 * Centralizes output through one java.util.logging logger, prefixing each message with the calling
 * class, method, file and line found by walking the current stack past this class. The out methods
 * always log, at INFO for text and SEVERE for throwables, while the debug methods log at FINE and
 * only while the debug flag is set. setLogging configures the root logger: an optional rotating
 * file handler, the root and console handler levels, and the flag.
 */
package zalratro.utils;

import java.io.File;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.SimpleFormatter;

/**
 * Класс централизованного вывода. Принимает строки и Throwable.
 * <p>
 * Выводит через java.util.logging.Logger.
 * <p>
 * Методы <tt>out(...)</tt> пишут всегда.
 * Методы <tt>debug(...)</tt> пишут только в режиме отладки.
 */
public class Logger {
    /** Максимальное количество файлов ротации */
    private static final int LOG_FILE_PART_COUNT_LIMIT = 100;
    /** Максимальный размер файла ротации */
    private static final int LOG_FILE_PART_BYTES_LIMIT = 4*1024 * 1024; // 4 Mb
    
    /** Централизованный логер. */
    public final static java.util.logging.Logger logger = java.util.logging.Logger.getLogger( "LOGGER");
    
    @SuppressWarnings("unused")
    private final static boolean info = true;
    /**
     * Starts true, so debug calls are not dropped here before setLogging runs; whether FINE
     * records appear still depends on logger and handler levels.
     */
    private static boolean debug = true;

    public static void out(String s) {
    	StackTraceElement ste = getCaller();
        logger.log(Level.INFO, ste.getClassName()+" "+getMethodName( ste)+" "+s);
    }

    /**
     * Produces text such as "run (Worker.java:42)" to follow the class name.
     */
    private static String getMethodName( StackTraceElement ste) {
    	return ste.getMethodName()+" ("+ste.getFileName()+":"+ste.getLineNumber()+")"; 
	}

	/**
	 * Formatting follows String.format, so a pattern that does not match its arguments throws
	 * instead of logging.
	 */
	public static void out(String s, Object... args) {
    	StackTraceElement ste = getCaller();
        logger.log( Level.INFO, ste.getClassName()+" "+getMethodName( ste)+" "+String.format(s, args));
    }

    /**
     * The timed flag is ignored in both deprecated overloads.
     */
    @Deprecated
    public static void out(String s, boolean timed) {
        out(s);
    }

    @Deprecated
    public static void out(Throwable th, boolean timed) {
        out(th);
    }

    public static void out(Throwable th) {
    	StackTraceElement ste = getCaller();
        // The message is empty, so only the throwable and its stack trace carry information.
        logger.logp(Level.SEVERE, ste.getClassName(), getMethodName( ste), "", th);
    }

	private static StackTraceElement getCaller() {
		StackTraceElement[] st = Thread.currentThread().getStackTrace();
		// Index 0 is the frame of getStackTrace itself; the first frame outside Logger is the
		// caller, and frame 1 is the fallback when every frame belongs to Logger.
		for( int i=1; i<st.length; i++) {
			if( !st[i].getClassName().equals( Logger.class.getName())) {
				return st[i];
			}
		}
		return st[1];
	}

    public static void out(String s, Throwable th) {
    	StackTraceElement ste = getCaller();
        logger.logp(Level.SEVERE, ste.getClassName(), getMethodName( ste), s, th);
    }

    public static void debug(String s) {
        if (debug) {
        	StackTraceElement ste = getCaller();
            logger.logp(Level.FINE, ste.getClassName(), getMethodName( ste), s);
        }
    }

    public static void debug(String s, Throwable th) {
        if (debug) {
        	StackTraceElement ste = getCaller();
            logger.logp(Level.FINE, ste.getClassName(), getMethodName( ste), s, th);
        }
    }
    /**
     * Logs at SEVERE through out and ignores the debug flag.
     */
    @Deprecated
    public static void debug(Throwable th) {
    	out(th);
    }

    /**
     * Инициализировать работу J.U.L.
     * @param path - каталог с логами или null
     * @param debug -- в режиме отладки
     */
    public static void setLogging(String path, boolean debug) {
        java.util.logging.Logger rootLogger = java.util.logging.Logger.getLogger("");
        // Добавить свой FileHandler с нужным именем файла
        if( path != null) {
            File logfolder = new File( path);
            // The mkdir result is ignored and only the last path level is created; a missing
            // parent shows up as a FileHandler failure rethrown unchecked below.
            logfolder.mkdir();
	        String pattern = logfolder.getAbsolutePath()+"/gelios%g.log";
	        logger.info("Set logfolder to [" + logfolder+"]");
	        FileHandler fh;
	        try {
	            // Rotates across gelios0.log to gelios99.log, each up to 4 MB, appending to files
	            // that already exist.
	            fh = new FileHandler(pattern, LOG_FILE_PART_BYTES_LIMIT, LOG_FILE_PART_COUNT_LIMIT, true);
	            fh.setLevel(Level.FINE);
	            fh.setFormatter(new SimpleFormatter());
	        } catch (Exception e) {
	            throw new RuntimeException(e);
	        }
	        rootLogger.addHandler(fh);
        }
        // Records from the LOGGER logger pass to the root handlers by default, so this level and
        // the console levels below decide what is printed.
        rootLogger.setLevel(debug ? Level.FINE : Level.INFO);
        for (Handler item: rootLogger.getHandlers()) {
        	if( item instanceof ConsoleHandler) {
        		((ConsoleHandler)item).setLevel(debug ? Level.FINE : Level.INFO);
        	}
        }
        Logger.debug = debug;
    }
}
