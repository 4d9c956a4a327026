/*
 * Holds a BLOB value's bytes, which may be zlib-compressed; getBytes() returns them as stored, and
 * getBytes(false) inflates packed data.
 */
package zalratro.db;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.InflaterInputStream;

/**
 * Работа с BLOB полем базы данных
 */
public class Blob {
  protected final byte[] data;
  private final boolean packed;
  
  public Blob(byte[] data, boolean packed) {
    this.data=data;
    this.packed=packed;
  }
  
  public byte[] getBytes() {
    return getBytes(true);
  }

  private static final int TMP_BUF_LEN=512;

  /**
   * Returns the stored array itself when original is true or the data is unpacked. Otherwise it
   * inflates in 512-byte chunks into a buffer sized at three times the input, and falls back to
   * the stored bytes on IOException.
   */
  public byte[] getBytes(boolean original) {
    try {
      if (original ||!packed)
        return data;
      
      ByteArrayInputStream instream=new ByteArrayInputStream(data);
      InflaterInputStream in=new InflaterInputStream(instream);
      ByteArrayOutputStream out=new ByteArrayOutputStream(data.length*3);
      byte[] tmpbuf=new byte[TMP_BUF_LEN];
      
      int count=0;
      do {
        count=in.read(tmpbuf, 0, TMP_BUF_LEN);
        if (count>0) out.write(tmpbuf, 0, count);
      } while (count>0);
      
      return out.toByteArray();
    } catch (IOException ex) {
      // приходится игнорировать
      return data;
    }
  }
  
  public boolean isPack() {
    return packed;
  }
  
}
