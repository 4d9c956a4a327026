/*
 * Static pass-through that sends a file using DefaultWebApp's dim, attachment and Range handling.
 */
package zalratro.http.servlet.gwas;

import java.io.File;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Обёртка над DefaultWebApp.sendFile
 */
public class FileListWebAppImpl {
	public static void sendFile(File f, String contentType, HttpServletRequest req, HttpServletResponse res) throws Exception {
		DefaultWebApp.sendFile(f, contentType, req, res);
	}
}
