/*
 * Abstract base for resources that stream bytes to an HTTP response. It holds three settings:
 * content type, client caching and packing. setupResponse turns the first two into response
 * headers, and getOutputStream passes packing on to the DeferredOutput it returns. decompress is a
 * helper that reads one named zip entry fully into memory.
 */
package ServiceClass;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public
abstract class StreamResource extends GResource {

  /**
   * Null means no Content-Type is set on the response; hasContentType reports exactly this case.
   */
  private String  contentType = null;
  private boolean clientCache = false;
  private boolean packing     = false;

  /**
   * Установить contentType
   */
  public void setContentType(String contentType) {
    this.contentType = contentType;
  }

  /**
   * Проверка установлено ли значение contentType
   */
  public boolean hasContentType() {
    return contentType != null;
  }

  /**
   * Вернуть contentType
   */
  public String getContentType() {
    return contentType;
  }

  /**
   * Установить режим кэширования на клиенте
   */
  public void setClientCache(boolean clientCache) {
    this.clientCache = clientCache;
  }

  /**
   * Проверка установлено ли в true режим кэширования на клиенте
   */
  public boolean isClientCache() {
    return clientCache;
  }

  public void setPacking(boolean packing) {
    this.packing = packing;
  }

  public boolean isPacking() {
    return packing;
  }

  /**
   * Scans entries in stream order and matches the name case-insensitively, so with both A.txt and
   * a.txt present the earlier one is read. Throws if the stream ends without a match or the match
   * is a directory.
   */
  protected ByteArrayOutputStream decompress(InputStream in, String entry)
    throws Exception {
    ZipInputStream zis = new ZipInputStream(in);
    ZipEntry ze = null;
    while ((ze = zis.getNextEntry()) != null) {
      if (ze.getName().equalsIgnoreCase(entry)) {
        break;
      }
    }
    if (ze == null) {
      throw new Exception("Entry " + entry + " not found");
    }
    if (ze.isDirectory()) {
      throw new Exception("Entry " + entry + " is directory");
    }
    byte[] buffer = new byte[1024];
    int length = 0;
    ByteArrayOutputStream bout = new ByteArrayOutputStream(1024);
    // read returns -1 at the end of the current entry, so this copies only the matched entry and
    // not the ones after it.
    while ((length = zis.read(buffer)) >= 0) {
      bout.write(buffer, 0, length);
    }
    bout.close();
    return bout;
  }

  protected DeferredOutput getOutputStream(HttpServletRequest req, HttpServletResponse res) throws Exception {
    // setupResponse runs first so the headers are already on the response when the output object
    // reaches the caller.
    setupResponse(res);
    return new DeferredOutput(req, res, packing);
  }

  protected void setupResponse(HttpServletResponse res) {
    if (contentType != null) {
      res.setContentType(contentType);
    }

    if (clientCache) {
      // Integer.MAX_VALUE seconds is about 68 years, which in effect lets the client keep the
      // response indefinitely; the else branch sends both the HTTP/1.1 and HTTP/1.0 forms of
      // no-cache.
      res.setHeader("Cache-Control", "private, max-age=" +
          Integer.toString(Integer.MAX_VALUE));
    }
    else {
      res.setHeader("Cache-Control", "no-cache");
      res.setHeader("Pragma", "no-cache");
    }

  }
}
