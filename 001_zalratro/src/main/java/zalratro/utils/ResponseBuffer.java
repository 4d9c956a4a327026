/*
 * Holds characters written for an HttpServletResponse and sends them only when the buffer is full
 * or when flushBuffer or close runs. Until that first send the response writer is not even
 * obtained, so reset can throw away what is buffered. The first send calls the optional
 * ResponseInitializer on the response and then takes its writer.
 */
package zalratro.utils;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;

import javax.servlet.http.HttpServletResponse;

/**
 * Класс для вывода в response после первого обращения. Можно сделать reset и
 * продолжить писать.
 *
 */
public class ResponseBuffer extends Writer
{

  public final HttpServletResponse res;
  private final char[] buf;
  private final ResponseInitializer init;
  private int n = 0;

  public ResponseBuffer(HttpServletResponse res, int size, ResponseInitializer init)
  {
    this.res = res;
    buf = new char[size];
    this.init = init;
  }

  /**
   * With size 4, n = 3 and 6 new chars: 1 char fills the buffer, those 4 go out on the next pass,
   * the next 4 on the pass after, and 1 char stays buffered.
   */
  @Override
  public void write(char[] ch, int s, int len) throws IOException
  {
    while (len > 0) {
      flush();
      int t = Math.min(buf.length - n, len);
      System.arraycopy(ch, s, buf, n, t);
      s += t;
      len -= t;
      n += t;
    }
  }

  @Override
  public void flush() throws IOException
  {
    // Only a full buffer is sent; partial content waits for flushBuffer or close.
    if (n >= buf.length) {
      flushBuffer();
    }
  }

  public void flushBuffer() throws IOException
  {
    if (n > 0) {

      out().write(buf, 0, n);
      n = 0;
      out().flush();
    }
  }

  @Override
  public void close() throws IOException
  {
    flushBuffer();
    // close goes through out(), so the initializer runs even when nothing was written.
    out().close();
  }

  public void reset()
  {
    if (out != null) {
      // Once output has started, reset throws, because earlier text is already sent.
      throw new IllegalStateException();
    }
    n = 0;
  }

  public boolean isProcessOutput()
  {
    return out != null;
  }

  public interface ResponseInitializer
  {

    public void initResponse(HttpServletResponse res);
  }

  private PrintWriter out = null;

  private Writer out() throws IOException
  {
    if (out == null) {
      if (init != null) {
        init.initResponse(res);
      }
      out = res.getWriter();
    }
    // PrintWriter hides write errors, so checkError is polled on each access and turned into an
    // IOException.
    if (out.checkError()) {
      throw new IOException("Ошибка записи в сокет. Возможно клиент разорвал соединение.");
    }
    return out;
  }

}
