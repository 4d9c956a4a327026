package zalratro.http.servlet;

import zalratro.utils.MimeMap;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Формирование ответного сообщения
 */
public class ResponseBuilder {
	
	/** Код ответа */
	private int status = HttpServletResponse.SC_OK;
	/** Тип ответа */
	private String contentType = null;
	/** Данные */
	private Object data = null;
	/** Отправлять как вложение (Content-Disposition: attachment) */
	private boolean attachment = false;
	/** Длина данных
	 * выставляется в openStream()
	 */
	private Long len = null;
	/** Определенный или заданный content type */
	private String type = null;
	
	/**
	 * Конструктор
	 */
	private ResponseBuilder() {}
	
	/**
	 * Создать ответ с заданным статусом
	 * @param status статус ответа
	 * @return реальный обьект
	 */
	public static ResponseBuilder create(int status) {
		return new ResponseBuilder().status(status);
	}
	
	/**
	 * Создать ответ c кодом 200 (OK)
	 * @return реальный обьект
	 */
	public static ResponseBuilder ok() {
		return create(HttpServletResponse.SC_OK);
	}
	
	/**
	 * Создать ответ об ошибке.
	 * @return реальный обьект.
	 */
	public static ResponseBuilder error() {
		return create(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
	}
	
	
	/**
	 * Задать код ответа
	 * @param status статус ответа
	 * @return тотже обьект
	 */
	public ResponseBuilder status(int status) {
		this.status = status;
		return this;
	}
	
	/**
	 * Задать тип ответа
	 * @param contentType тип ответа
	 * @return тотже обьект
	 */
	public ResponseBuilder contentType(String contentType) {
		this.contentType = contentType;
		return this;
	}
	
	public ResponseBuilder data(Object data) {
		this.data = data;
		return this;
	}
	
	/**
	 * Отправлять файл в виде вложения
	 * @param attachment true=отправлять как вложение
	 * @return тотже обьект
	 */
	public ResponseBuilder attachment(boolean attachment) {
		this.attachment = attachment;
		return this;
	}

	public ResponseBuilder attachment() {
		return attachment(true);
	}

	/**
	 * Picks a stream for data and sets len and type as a side effect, so it must run before any
	 * header is written. Branch order matters: a String becomes bytes and falls into the byte[]
	 * branch, and a Reader is wrapped as a stream and falls into the InputStream branch.
	 */
	private InputStream openStream() throws Exception {
		// No data is sent as an empty body: it becomes a zero-length byte array, so len is 0 and
		// Content-Length is 0.
		if (data == null) {
			data = "";
			return openStream();
		}
		len = null;
		type = contentType;
		// FILE
		if (data instanceof File) {
			len = ((File)data).length();
			if (type == null)
				type = MimeMap.getContentTypeFor(((File)data).getName());
			return new FileInputStream((File)data);
		}
		// URL
		if (data instanceof URL) {
			// URL and stream data leave len null, so no Content-Length is sent and the body runs
			// to the end of the stream.
			if (type == null)
				type = MimeMap.getContentTypeFor(((URL)data).getFile());
			return ((URL)data).openStream();
		}
		// TEXT
		if (data instanceof String) {
			// Encoded with the charset from contentType, utf-8 by default.
			data = ((String)data).getBytes(getCharset());
		}
		// BINARY
		if (data instanceof byte[]) {
			len = (long)((byte[])data).length;
			return new ByteArrayInputStream((byte[])data);
		}
		// TEXT READER
		if (data instanceof Reader) {
			final Reader reader = (Reader)data;
			final String charset = getCharset();
			// Encodes the reader in chunks of up to 1024 chars. read(byte[]) keeps filling until
			// the buffer is full or the reader ends, and returns -1 only when nothing was left at
			// the start.
			data = new InputStream() {
				final char[] cbuf = new char[1024];
				byte[] buf = null;
				int pos = 0;
				@Override
				public int read() throws IOException {
					if (!checkData())	
						return -1;
					return buf[pos++] & 0xff;
				}
				@Override
				public int read(byte b[], int off, int len) throws IOException {
					if (!checkData())
						return -1;
					int rcv = 0;
					for(;;) {
						if (len <= 0) break;
						if (!checkData()) break;
						int x = buf.length - pos;
						if (x > len)
							x = len;
						System.arraycopy(buf, pos, b, off, x);
						pos += x;
						off += x;
						len -= x;
						rcv += x;
					}
					return rcv;
				}
				private boolean checkData() throws IOException {
					if (buf != null && pos < buf.length)
						return true;
					int r = reader.read(cbuf);
					if (r <= 0)
						return false;
					buf = new String(cbuf, 0, r).getBytes(charset);
					pos = 0;
					return buf.length > 0;
				}
			};
		}
		// INPUT STREAM
		if (data instanceof InputStream) {
			return (InputStream)data;
		}
		// прочие объекты передаем как строку
		data = data.toString(); 
		return openStream();
	}
	
	private static String extractCharset(String header) {
		// Example: "text/html; charset=windows-1251" gives "windows-1251"; no match gives null.
		Matcher m = Pattern.compile("(?i);\\s*charset=([^;]+)").matcher(header);
		if (m.find())
			return m.group(1).trim();
		return null;
	}
	
	/**
	 * Получить charset указанный в content type
	 * или utf-8
	 * @return charset
	 */
	public String getCharset() {
		String charset = contentType != null ? extractCharset(contentType) : null;
		if (charset == null) {
			charset = "utf-8";
		}
		return charset;
	}

	/**
	 * Записать ответ в response
	 * @param req запрос
	 * @param res ответ
	 * @throws Exception ошибка
	 */
	public void writeToResponse(HttpServletRequest req, HttpServletResponse res) throws Exception {
		// Opened first because openStream sets len and type, which the headers below use. The
		// stream is closed in the outer finally.
		InputStream s = openStream();
		try {
			// Replaced by 206 below when a Range header is honored.
			res.setStatus(this.status);
			
			// Содержимое
			if (this.type != null) {
				res.setContentType(this.type);
			}
			
			// диапазон
			res.setHeader("Accept-Ranges", "bytes");
			
			// вложение
			if (attachment) {
				res.setHeader("Content-Disposition", "attachment");
			}
			
			// разбираем range
			long
				start = 0,
				end = len != null ? len-1 : Long.MAX_VALUE;
			
			final String range = req.getHeader("Range");
			if (range != null) {
				Matcher m = Pattern
					.compile("(?i)^bytes=(\\d*)-(\\d*)$")
					.matcher(range);
				// A malformed or multi-range header is ignored, and the whole body is sent with
				// the original status.
				if (m.matches()) {
					Long 
						first = m.group(1) != null && !m.group(1).isEmpty() ? Long.parseLong(m.group(1)) : null,
						last = m.group(2) != null && !m.group(2).isEmpty() ? Long.parseLong(m.group(2)) : null;
					
					// A range is honored only if it has a start or the total length is known. With
					// len=1000, bytes=100- gives 100-999, bytes=100-5000 gives 100-999, bytes=-300
					// gives 700-999 and bytes=-1500 gives 0-999.
					if (first != null || len != null) {
						if (first != null) {
							start = first;
						}
						
						if (last != null) {
							if (first != null) {
								end = len != null ? Math.min(last, len-1) : last;
							}
							else {
								start = Math.max(0, len-last);
								end = len-1;
							}
						}
						
						res.setStatus(HttpServletResponse.SC_PARTIAL_CONTENT);
						res.setHeader("Content-Range", 
							String.format("bytes %s-%s/%s", 
								start, end, len != null ? len : "*"));
					}
				}
			}
			
			// переходим на start
			if (start > 0) {
				s.skip(start);
			}
			
			// задаем Content-Length
			if (end < Long.MAX_VALUE) {
				// Example: start=100, end=999 gives 1000. A body over Integer.MAX_VALUE bytes gets
				// no Content-Length.
				long count = end-start+1;
				if (count <= Integer.MAX_VALUE)
					res.setContentLength((int)count);
			}
			
			final OutputStream out = res.getOutputStream();
			try {
				
				// начинаем передачу, не выходя за конец диапазона (end включительно)
				int r;
				byte[] buf = new byte[1024];
				long pos = start;
				while (pos <= end) {
					// Reads at most 1024 bytes and never past end: with pos=995 and end=999 it
					// asks for min(1023, 4)+1 = 5 bytes.
					r = s.read(buf, 0, (int)Math.min(buf.length - 1, end - pos) + 1);
					if (r <= 0)
						break;
					out.write(buf, 0, r);
					pos += r;
				}
				
			}
			finally {
				out.close();
			}
			
		}
		finally {
			s.close();
		}
	}
}
