package zalratro.http.servlet;

import zalratro.http.ChunkedOutputStream;
import zalratro.http.ContentType;
import zalratro.http.Headers;
import zalratro.http.HttpResponse;
import zalratro.http.HttpUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.rmi.RemoteException;
import java.util.Locale;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

/**
 * Реализация интерфейса javax.servlet.http.HttpServletResponse
 */
public class HttpServletResponseImpl implements HttpServletResponse
{
	private final HttpResponse res;
	private int status = SC_OK;
	private final Headers headers = new Headers();
	private final ContentType contentType;
	private int contentLength = -1;
	private Locale locale = Locale.getDefault();
	private int bufferSize = DEFAULT_BUFFER_SIZE;
	/**
	 * out != null means committed: from then on the status, header, content type, length, buffer
	 * size and locale setters throw IllegalStateException.
	 */
	private OutputStream out = null;
	private ServletOutputStream stream = null;
	private PrintWriter writer = null;
	/** Размер буфера по умолчанию */
	public static final int DEFAULT_BUFFER_SIZE = 4096; // 4 kB

	public HttpServletResponseImpl(HttpResponse res, String charset)
	{
		this.res = res;
		this.contentType = new ContentType(charset);
		setDefaultHeaders();
	}

	/**
	 * Закрывает выходной поток сервлета. Записанные данные сохраняются.
	 */
	public void close() throws IOException
	{
		// Committing here sends status and headers even when nothing was written. The writer is
		// flushed first because it holds encoded characters that would be lost once out closes.
		if (out == null)
		{
			commit();
		}
		if (writer != null)
		{
			writer.flush();
		}
		out.close();
	}

	/**
	 * Добавляет к ответу cookie.
	 */
	@Override
	public void addCookie(Cookie cookie)
	{
		headers.addCookie(cookie);
	}

	/**
	 * Проверяет, включена ли в ответ указанная часть заголовка.
	 */
	@Override
	public boolean containsHeader(String name)
	{
		return headers.containsHeader(name);
	}

	/**
	 * Возвращает URL без изменений (сессии не поддерживаются).
	 */
	public String encodeURL(String url)
	{
		return url;
	}

	/**
	 * Возвращает URL без изменений (сессии не поддерживаются).
	 */
	public String encodeRedirectURL(String url)
	{
		return url;
	}

	public String encodeUrl(String url)
	{
		return encodeURL(url);
	}

	public String encodeRedirectUrl(String url)
	{
		return encodeRedirectURL(url);
	}

	/**
	 * Посылает response с заданным кодом статуса и текстом сообщения.
	 */
	public void sendError(int status, String message) throws IOException
	{
		// reset throws if already committed. No content length is set, so the message goes out
		// chunked; closing the writer ends the body.
		reset();
		setStatus(status);
		setContentType("text/plain; charset=" + getCharacterEncoding());
		PrintWriter out = getWriter();
		try
		{
			out.println(message);
		} finally
		{
			out.close();
		}
	}

	/**
	 * Посылает пустой response с заданным кодом статуса.
	 */
	@Override
	public void sendError(int status) throws IOException
	{
		reset();
		setStatus(status);
		// Length 0 makes commit send "Content-Length: 0" instead of chunked encoding, so the body
		// is empty.
		setContentLength(0);
		commit();
	}

	/**
	 * Посылает временную переадресацию response клиенту
	 * использования нового URL.
	 */
	@Override
	public void sendRedirect(String url) throws IOException
	{
		// reset drops earlier headers and status before Location is set; closing out right after
		// commit ends the body.
		reset();
		setStatus(SC_MOVED_TEMPORARILY);
		setHeader("Location", url);
		commit();
		//do not allow writing anything after a redirection
		out.close();
	}

	/**
	 * Установить поле заголовка (date-значение) с заданным именем и датой.
	 */
	@Override
	public void setDateHeader(String name, long date)
	{
		setHeader(name, HttpUtils.fromDate(date));
	}

	/**
	 * Добавить поле заголовка (date-значение) с заданным именем и датой.
	 */
	public void addDateHeader(String name, long date)
	{
		addHeader(name, HttpUtils.fromDate(date));
	}

	/**
	 * Установить поле заголовка (строковое значение) с заданным именем и значением.
	 */
	@Override
	public void setHeader(String name, String value)
	{
		if (out != null)
		{
			throw new IllegalStateException("The response has been committed.");
		}
		headers.setHeader(name, value);
	}

	/**
	 * Добавить поле заголовка (строковое значение) с заданным именем и значением.
	 */
	@Override
	public void addHeader(String name, String value)
	{
		if (out != null)
		{
			throw new IllegalStateException("The response has been committed.");
		}
		headers.addHeader(name, value);
	}

	/**
	 * Удалить поле заголовка (строковое значение) с заданным именем.
	 */
	public void removeHeader(String name)
	{
		if (out != null)
		{
			throw new IllegalStateException("The response has been committed.");
		}
		headers.removeHeader(name);
	}

	/**
	 * Установить поле заголовка (целочисленное значение) с заданным именем и значением.
	 */
	public void setIntHeader(String name, int value)
	{
		setHeader(name, Integer.toString(value));
	}

	/**
	 * Добавить поле заголовка (целочисленное значение) с заданным именем и значением.
	 */
	public void addIntHeader(String name, int value)
	{
		addHeader(name, Integer.toString(value));
	}

	/**
	 * Установить код состояния для этого ответа.
	 */
	@Override
	public void setStatus(int status)
	{
		if (out != null)
		{
			throw new IllegalStateException("The response has been committed.");
		}
		this.status = status;
	}

	/**
	 * Эта метод устарел, используйте {@link #sendError}.
	 * @deprecated
	 */
	public void setStatus(int status, String message)
	{
		setStatus(status);
	}

	/**
	 * Возвращает имя набора символов, используемого для кодировки MIME тела
	 * отослан этим ответом.
	 */
	@Override
	public String getCharacterEncoding()
	{
		return contentType.getCharset();
	}

	/**
	 * Возвращает Content Type, используемый для тела MIME посланного
	 * этого ответа
	 */
	@Override
	public String getContentType()
	{
		return contentType.getContentType();
	}

	/**
	 * Возвращает ServletOutputStream подходящий для записи двоичных данных
	 * в тело ответа.
	 */
	@Override
	public ServletOutputStream getOutputStream() throws IOException
	{
		if (stream == null)
		{
			if (writer != null)
			{
				throw new IllegalStateException("getWriter() has already been called for this response.");
			}
			if (out == null)
			{
				commit();
			}
			stream = new ServletOutputStreamImpl(out);
		}
		return stream;
	}

	/**
	 * Возвращает PrintWriter объект, который может послать текст ответу.
	 */
	@Override
	public PrintWriter getWriter() throws IOException
	{
		// Getting the writer or the stream commits the response, so headers, content type and
		// charset must be set before either call.
		if (writer == null)
		{
			if (stream != null)
			{
				throw new IllegalStateException("getOutputStream() has already been called for this response.");
			}
			if (out == null)
			{
				commit();
			}
			String enc = contentType.getCharset();
			if (enc == null)
			{
				// With no charset in the content type the writer falls back to ISO-8859-1.
				enc = "ISO-8859-1";
			}
			writer = new PrintWriter(new OutputStreamWriter(out, enc));
		}
		return writer;
	}

	/**
	 * Устанавливает набор символов
	 */
	public void setCharacterEncoding(String charset)
	{
		if (out != null)
		{
			throw new IllegalStateException("The response has been committed.");
		}
		contentType.setCharset(charset);
	}

	/**
	 * Установить длину содержания, которое принадлежит response.
	 */
	@Override
	public void setContentLength(int len)
	{
		if (out != null)
		{
			throw new IllegalStateException("The response has been committed.");
		}
		// A negative length selects chunked transfer encoding at commit.
		this.contentLength = len;
	}

	/**
	 * Установить тип содержимого (Content Type)
	 */
	@Override
	public void setContentType(String type)
	{
		if (out != null)
		{
			throw new IllegalStateException("The response has been committed.");
		}
		contentType.parseHeader(type);
	}

	/**
	 * Задать  предпочтительный размер ответного буфера для тела посланного
	 * этому ответу.
	 */
	public void setBufferSize(int size)
	{
		if (out != null)
		{
			throw new IllegalStateException("The response has been committed.");
		}
		// Takes effect only for the HttpResponseOut created at commit.
		if (size <= 0)
		{
			throw new IllegalArgumentException("invalid buffer size (bufferSize <= 0)");
		}
		bufferSize = size;
	}

	/**
	 * Return the preferred size of a buffer that will be used
	 * to buffer data for the body sent in this response.
	 */
	public int getBufferSize()
	{
		return bufferSize;
	}

	/**
	 * Brute force flush the buffered response content to the client.
	 * @exception IOException if an input/output error occurs
	 */
	public void flushBuffer() throws IOException
	{
		if (out == null)
		{
			// Flushing commits first if needed, which freezes status and headers.
			commit();
		}
		out.flush();
	}

	/**
	 * Nothing is buffered before the response is committed.
	 * @exception IllegalStateException Thrown if the response has
	 * already been committed
	 */
	public void resetBuffer()
	{
		// Nothing is buffered before commit, so there is nothing to discard; after commit this
		// throws.
		if (out != null)
		{
			throw new IllegalStateException("The response has been committed.");
		}
	}

	/**
	 * Return true if the response has been committed
	 */
	@Override
	public boolean isCommitted()
	{
		return out != null;
	}

	/**
	 * Reset the status and headers to the defaults.
	 * @exception IllegalStateException Thrown if the response has
	 * already been committed
	 */
	@Override
	public void reset()
	{
		if (out != null)
		{
			throw new IllegalStateException("The response has been committed.");
		}
		// setDefaultHeaders adds a fresh Date header with the time of the reset. The content type
		// is kept.
		status = SC_OK;
		contentLength = -1;
		headers.removeAll();
		setDefaultHeaders();
	}

	/**
	 * Set the Locale that is appropriate for this response.
	 *
	 * @param locale The new locale for this response
	 */
	public void setLocale(Locale locale)
	{
		if (out != null)
		{
			throw new IllegalStateException("The response has been committed.");
		}
		this.locale = locale;
	}

	/**
	 * Return the Locale assigned to this response.
	 */
	public Locale getLocale()
	{
		return locale;
	}

	//--------------------------------------------------------
	/**
	 * Set headers to defaults.
	 */
	private void setDefaultHeaders()
	{
		// Send a default Date header.
		setDateHeader("Date", System.currentTimeMillis());
	}

	/**
	 * Send the HTTP response status and headers and open the body stream,
	 * which marks the response as committed.
	 */
	private void commit() throws IOException
	{
		// These header changes run while out is still null, so the committed check in setHeader
		// does not trip; out is assigned last. Example: contentLength -1 gives "Transfer-Encoding:
		// chunked", 120 gives "Content-Length: 120".
		if (!contentType.isNull())
		{
			setHeader("Content-Type", contentType.formatHeader());
		} else
		{
			removeHeader("Content-Type");
		}

		boolean chunked = contentLength < 0;
		if (chunked)
		{
			setHeader("Transfer-Encoding", "chunked");
			removeHeader("Content-Length");
		} else
		{
			setIntHeader("Content-Length", contentLength);
			removeHeader("Transfer-Encoding");
		}

		writeStatusLine();
		writeHeaders();

		res.commit();

		// The chunked stream writes through the buffered stream, so its output reaches res.write
		// in blocks of up to bufferSize bytes.
		out = new HttpResponseOut(res, bufferSize);
		if (chunked)
		{
			out = new ChunkedOutputStream(out);
		}
	}

	/**
	 * Send the response status line.
	 */
	private void writeStatusLine() throws IOException
	{
		try
		{
			res.writeStatusLine(status);
		} catch (RemoteException ex)
		{
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Send the response headers.
	 */
	private void writeHeaders() throws IOException
	{
		try
		{
			res.writeHeaders(headers);
		} catch (RemoteException ex)
		{
			throw new RuntimeException(ex);
		}
	}
}
