package zalratro.os;

import zalratro.http.Headers;
import zalratro.http.HttpRequest;
import zalratro.http.HttpResponse;
import zalratro.http.HttpSessionImpl;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.UUID;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.SSLSocket;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpSession;
import javax.xml.namespace.QName;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPConstants;
import javax.xml.soap.SOAPMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Запрос HTTP, прочитанный из сокета клиента, в очереди на обработку.
 * Обработчик сокета (QueryHandler) ждет на этом объекте, пока commit() не завершит ответ.
 */
public class QueueRequest {

	private static final Logger logger = LoggerFactory.getLogger(QueueRequest.class);

	/** Имя cookie сессии и ключ идентификатора сессии в параметрах web-приложений */
	public static final String SESSIONID = "SESSIONID";

	private final Socket socket;
	/** Сжимать ответ (gzip/deflate), если клиент его принимает */
	private final boolean archive;
	/** Время получения запроса */
	private final long t0 = System.currentTimeMillis();
	private final Headers headers = new Headers();
	private String method = null;
	private String uri;
	private String query = null;
	private String version;
	private byte[] content = new byte[0];
	private Cookie[] cookies = null;
	private HttpSessionImpl session = null;
	private ErrorMap errmap = null;
	private OutputStream out;
	private Request request;
	private Response response;
	/** Ответ начат (записана строка статуса) */
	private boolean started = false;
	/** Ответ завершен */
	private boolean committed = false;

	/**
	 * Прочитать запрос из сокета и найти его сессию по cookie (без cookie открывается новая сессия).
	 * @param archive сжимать ответы
	 * @param inactiveSec время жизни новой сессии без запросов (сек)
	 * @param sessions таблица сессий
	 */
	public QueueRequest(Socket socket, boolean archive, int inactiveSec, final Hashtable<String, HttpSession> sessions) throws Exception {
		this.socket = socket;
		this.archive = archive;
		InputStream in = socket.getInputStream();
		String line;
		do
			line = readLine(in);
		while (line != null && line.isEmpty());
		if (line == null)
			return;
		String[] t = line.split(" +");
		if (t.length != 3 || !t[2].startsWith("HTTP/")) {
			// не запрос HTTP: ответить ошибкой, запрос остается пустым
			socket.getOutputStream().write("HTTP/1.1 400 Bad Request\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			return;
		}
		method = t[0];
		uri = t[1];
		version = t[2];
		int p = uri.indexOf('?');
		if (p >= 0) {
			query = uri.substring(p + 1);
			uri = uri.substring(0, p);
		}
		while ((line = readLine(in)) != null && !line.isEmpty()) {
			p = line.indexOf(':');
			headers.addHeader(line.substring(0, p).trim(), line.substring(p + 1).trim());
		}
		String len = headers.getHeader("Content-Length");
		if (len != null)
			content = in.readNBytes(Integer.parseInt(len));
		cookies = parseCookies();
		String id = null;
		for (int i = 0; cookies != null && i < cookies.length; i++)
			if (SESSIONID.equals(cookies[i].getName()))
				id = cookies[i].getValue();
		if (id == null) {
			session = new HttpSessionImpl(UUID.randomUUID().toString(), socket.getInetAddress()) {
				@Override
				protected void dropSession(String id) {
					sessions.remove(id);
				}
			};
			session.setMaxInactiveInterval(inactiveSec);
			sessions.put(session.getId(), session);
		} else
			session = (HttpSessionImpl) sessions.get(id);
		if (session != null)
			session.access();
		out = new BufferedOutputStream(socket.getOutputStream());
		request = new Request();
		response = new Response();
	}

	/** Клиент закрыл соединение, не прислав запроса */
	public boolean isEmpty() {
		return method == null;
	}

	/** Клиент не держит соединение после ответа (Connection: close или HTTP/1.0) */
	public boolean isClientClose() {
		return "close".equalsIgnoreCase(headers.getHeader("Connection")) || "HTTP/1.0".equals(version);
	}

	/** Сессия запроса или null, если сессия из cookie уже закрыта */
	public HttpSessionImpl getSession() {
		return session;
	}

	public void setErrorMap(ErrorMap errmap) {
		this.errmap = errmap;
	}

	public HttpRequest getRequest() {
		return request;
	}

	public HttpResponse getResponse() {
		return response;
	}

	/** Время (мс) от получения запроса */
	public long time() {
		return System.currentTimeMillis() - t0;
	}

	/** Отправить ответ и завершить запрос */
	public void sendResponse(int status, String contentType, byte[] content) throws Exception {
		send(status, contentType, content);
		commit();
	}

	public void sendError(int code) throws Exception {
		sendError(code, null, null);
	}

	public void sendError(int code, String message) throws Exception {
		sendError(code, message, null);
	}

	public void sendError(int code, Throwable th) throws Exception {
		sendError(code, null, th);
	}

	/**
	 * Отправить ошибку (SOAP Fault, статус 500) с текстом таблицы ошибок для кода code
	 * и сообщением (или исключением), завершить запрос.
	 */
	public void sendError(int code, String message, Throwable th) throws Exception {
		send(500, "text/xml; charset=utf-8", fault(code, message != null || th == null ? message : th.toString()));
		commit();
	}

	/**
	 * Завершить ответ (если ответа не было - ошибка "пустой ответ") и разбудить ожидающий обработчик.
	 * Повторный вызов ничего не делает.
	 */
	public synchronized void commit() {
		if (committed)
			return;
		committed = true;
		try {
			if (!started)
				send(500, "text/xml; charset=utf-8", fault(ErrorMap.STATUS_CODE_EMPTYRESPONSE, null));
			out.flush();
		} catch (Exception ex) {
			logger.debug(ex.toString());
		}
		notifyAll();
	}

	private void send(int status, String contentType, byte[] data) throws Exception {
		if (started)
			return;
		Headers h = new Headers();
		if (contentType != null)
			h.addHeader("Content-Type", contentType);
		if (data == null)
			data = new byte[0];
		String enc = archive && data.length > 0 ? acceptedEncoding() : null;
		if (enc != null) {
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			try (OutputStream z = enc.equals("gzip") ? new GZIPOutputStream(buf) : new DeflaterOutputStream(buf)) {
				z.write(data);
			}
			data = buf.toByteArray();
			h.addHeader("Content-Encoding", enc);
		}
		h.addHeader("Content-Length", String.valueOf(data.length));
		response.writeStatusLine(status);
		response.writeHeaders(h);
		response.commit();
		response.write(data);
	}

	/** Сжатие, принимаемое клиентом (gzip, deflate) или null */
	private String acceptedEncoding() {
		String t = headers.getHeader("Accept-Encoding");
		t = t != null ? t.toLowerCase() : "";
		return t.contains("gzip") ? "gzip" : t.contains("deflate") ? "deflate" : null;
	}

	/** SOAP Fault с текстом ошибки */
	private byte[] fault(int code, String message) throws Exception {
		String text = errmap != null ? errmap.getMessage(code) : null;
		if (text == null)
			text = ErrorMap.unknowMessage();
		if (message != null)
			text += ": " + message;
		SOAPMessage msg = MessageFactory.newInstance().createMessage();
		msg.getSOAPBody().addFault(new QName(SOAPConstants.URI_NS_SOAP_1_1_ENVELOPE, "Server"), text);
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		msg.writeTo(buf);
		return buf.toByteArray();
	}

	private Cookie[] parseCookies() {
		List<Cookie> list = new ArrayList<Cookie>();
		for (String h : headers.getHeaders("Cookie"))
			for (String c : h.split(";")) {
				int p = c.indexOf('=');
				if (p > 0 && c.trim().charAt(0) != '$') // $Version, $Path - атрибуты RFC 2965
					list.add(new Cookie(c.substring(0, p).trim(), c.substring(p + 1).trim()));
			}
		return list.isEmpty() ? null : list.toArray(new Cookie[list.size()]);
	}

	/** Строка до '\n' без концевых пробелов и '\r', null в конце потока */
	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != '\n') {
			if (c < 0) {
				if (buf.size() == 0)
					return null;
				break;
			}
			buf.write(c);
		}
		return buf.toString(StandardCharsets.ISO_8859_1).trim();
	}

	/** Запрос для обработчиков (экспортируется для удаленных вычислительных модулей) */
	private class Request extends UnicastRemoteObject implements HttpRequest {

		private static final long serialVersionUID = 1L;

		Request() throws RemoteException {
		}

		public String getMethod() {
			return method;
		}

		public String getRequestURI() {
			return uri;
		}

		public String getQueryString() {
			return query;
		}

		public String getHttpVersion() {
			return version;
		}

		public String getURIEncoding() {
			return "UTF-8";
		}

		public Cookie[] getCookies() {
			return cookies;
		}

		public String getHeader(String name) {
			return headers.getHeader(name);
		}

		public String[] getHeaders(String name) {
			return headers.getHeaders(name);
		}

		public String[] getHeaderNames() {
			return headers.getHeaderNames();
		}

		public int getContentLength() {
			return headers.containsHeader("Content-Length") ? content.length : -1;
		}

		public byte[] getContent() {
			return content;
		}

		public String getAsciiContent() {
			return new String(content, StandardCharsets.ISO_8859_1);
		}

		public String getRemoteAddr() {
			return socket.getInetAddress().getHostAddress();
		}

		public String getRemoteHost() {
			return socket.getInetAddress().getHostName();
		}

		public int getRemotePort() {
			return socket.getPort();
		}

		public String getLocalName() {
			return socket.getLocalAddress().getHostName();
		}

		public String getLocalAddr() {
			return socket.getLocalAddress().getHostAddress();
		}

		public int getLocalPort() {
			return socket.getLocalPort();
		}

		public boolean isSecure() {
			return socket instanceof SSLSocket;
		}
	}

	/** Ответ в сокет клиента (экспортируется для удаленных вычислительных модулей) */
	private class Response extends UnicastRemoteObject implements HttpResponse {

		private static final long serialVersionUID = 1L;

		Response() throws RemoteException {
		}

		public void writeStatusLine(int status) throws RemoteException {
			started = true;
			write(("HTTP/1.1 " + status + " \r\n").getBytes(StandardCharsets.ISO_8859_1));
		}

		public void writeHeaders(Headers h) throws RemoteException {
			write(h.toString().getBytes(StandardCharsets.ISO_8859_1));
		}

		/** Заголовки сервера (cookie новой или закрытой сессии, Connection) и конец заголовков */
		public void commit() throws RemoteException {
			Headers h = new Headers();
			if (session == null || session.isNew()) {
				Cookie c = new Cookie(SESSIONID, session != null ? session.getId() : "");
				c.setPath("/");
				if (session == null)
					c.setMaxAge(0);
				h.addCookie(c);
			}
			if (isClientClose())
				h.addHeader("Connection", "close");
			write((h + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
		}

		public void write(byte[] data) throws RemoteException {
			try {
				out.write(data);
			} catch (IOException ex) {
				throw new RemoteException("Ошибка записи ответа.", ex);
			}
		}
	}
}
