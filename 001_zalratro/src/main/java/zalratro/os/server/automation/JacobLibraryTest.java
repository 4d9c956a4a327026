package zalratro.os.server.automation;

import com.jacob.com.LibraryLoader;

import zalratro.utils.Logger;

import org.slf4j.LoggerFactory;

public class JacobLibraryTest {
	private static final org.slf4j.Logger logger = LoggerFactory.getLogger(JacobLibraryTest.class);
	private static final boolean loaded;
	
	static {
		boolean flag = false;
		logger.debug("test Jacob library");

		try {
			LibraryLoader.loadJacobLibrary();
			Logger.debug("Jacob library successfuly loaded");
			flag = true;
		} catch(Throwable th) {
			Logger.debug("Jacob library test failed");
		}
		
		loaded = flag;
	}
	
	public static boolean isLoaded() {
		return loaded;
	}
}
