package zalratro.utils;

import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

/** Разбор запроса multipart/form-data (commons-fileupload) в памяти.
 * Имена файлов и поля читаются в кодировке запроса.
 */
public class MultipartRequest {
	public final ServletRequest request;
	private final Map<String, FileItem> files = new LinkedHashMap<String, FileItem>();
	private final Map<String, String> params = new HashMap<String, String>();

	public static boolean isMultipart(HttpServletRequest req) {
		return ServletFileUpload.isMultipartContent(req);
	}

	public MultipartRequest(HttpServletRequest request, int maxPostSize) throws Exception {
		this.request = request;
		ServletFileUpload upload = new ServletFileUpload(new DiskFileItemFactory(maxPostSize, null));
		upload.setSizeMax(maxPostSize);
		for (FileItem item : upload.parseRequest(request)) {
			if (item.isFormField())
				params.put(item.getFieldName(), item.getString(request.getCharacterEncoding()));
			else
				files.put(item.getFieldName(), item);
		}
	}

	public String getParameter(String name) {
		return params.get(name);
	}

	/** Имена полей-файлов. */
	public Enumeration<String> getFileNames() {
		return Collections.enumeration(files.keySet());
	}

	/** Имя файла у клиента без пути. */
	public String getFilesystemName(String name) {
		String s = files.get(name).getName();
		return s.substring(Math.max(s.lastIndexOf('/'), s.lastIndexOf('\\')) + 1);
	}

	/** Содержимое файла. */
	public ByteArrayOutputStream getStream(String name) {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		buf.writeBytes(files.get(name).get());
		return buf;
	}
}
