/*
 * Static helpers for a range of small jobs: finding methods and constructors by the runtime types
 * of arguments, unwrapping exceptions, converting Delphi TDateTime and Unix or millisecond times,
 * reading whole streams, zlib and gzip compression, hex digests, random ids and repairing BMP
 * headers. Most methods stand alone, but some build on others: zlibExtract uses copyBytes, fixBmp
 * uses loadBytes, readInt and writeInt, the sha1, sha_256 and md5 wrappers all go through digest,
 * and generateId borrows its generator from the shared randomPool. The only static state is the
 * two shared SimpleDateFormat instances and that pool.
 */
package zalratro.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.CharArrayWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.GZIPOutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import javax.mail.Address;
import javax.mail.internet.InternetAddress;

/**
 * Разные простые утилиты
 */
public class Utils
{

  public Utils()
  {
  }

  /**
   * Проверка на совпадение типов
   * @param types           типы
   * @param args            аргументы
   * @return                результат
   */
  public static boolean checkArgTypes(Class<?>[] types, Object[] args) {
    // Matches only when the counts are equal; a null argument is accepted for any parameter type,
    // including a primitive one.
    if (types.length != args.length)
      return false;
    for (int i = 0; i < types.length; i++)
      if (args[i] != null)
        if (!types[i].isAssignableFrom(args[i].getClass()))
          return false;

    return true;
  }

  /**
   * Поиск по имени и типам аргументов метода
   * @param clazz           класс
   * @param names           список имен метода
   * @param args            аргументы
   * @return                требуемый метод
   */
  public static Method findMethod(Class<?> clazz, String[] names, Object[] args)
  {
    List<String> nm = Arrays.asList(names);
    // Returns the first public method, inherited ones included, whose name is in the list and
    // whose parameters accept the arguments; getMethods gives no fixed order, so with several
    // matching overloads the choice is not defined.
    for (Method m : clazz.getMethods())
      if (nm.contains(m.getName()) && checkArgTypes(m.getParameterTypes(), args))
        return m;

    return null;
  }

  public static <T> Constructor<T> findConstructor(Class<T> clazz, Object[] args)
  {
    // Works like findMethod over public constructors only; the unchecked cast holds because
    // getConstructors of Class<T> only yields constructors of T.
    for (Constructor<?> m : clazz.getConstructors())
      if (checkArgTypes(m.getParameterTypes(), args))
        return (Constructor<T>)m;

    return null;
  }

  public static <T> T call(Callable<T> callable, long timeout, T defaultValue) throws InterruptedException, ExecutionException
  {
    // A new single-thread executor is created per call and shut down in finally, so no thread pool
    // outlives the call.
    ExecutorService exec = Executors.newSingleThreadExecutor();

    try
    {
      // On timeout the default value is returned; shutdown does not interrupt a task that is still
      // running, so it keeps going in the background. Failures inside the callable reach the
      // caller wrapped in ExecutionException.
      return exec.submit(callable).get(timeout, TimeUnit.MILLISECONDS);
    }
    catch (TimeoutException ex)
    {
      return defaultValue;
    }
    finally
    {
      exec.shutdown();
    }
  }

  /**
   * Генерация исключения RuntimeException
   * @param th          исключение
   * @throws            RuntimeException
   */
  public static void throwRuntimeException(Throwable th)
  {
    // Always throws: the deepest cause is found first, then a checked one is wrapped, so callers
    // see the root exception rather than its wrappers.
    th = unwrapThrowable(th);
    throw toRuntimeException( th );
  }

  public static RuntimeException toRuntimeException(Throwable th)
  {
    // A RuntimeException is returned as is; anything else is wrapped, keeping its message and
    // using it as the cause.
    if (th instanceof RuntimeException)
      return (RuntimeException)th;
    else
      return new RuntimeException(th.getMessage(), th);
  }

  public static Throwable unwrapThrowable(Throwable th)
  {
    // For a RemoteException, the remote detail replaces the outer exception before the cause chain
    // is walked.
    if (th instanceof RemoteException)
      th = ((RemoteException)th).detail;

    // Follows getCause at most 10 times, so a cyclic or very deep chain cannot loop forever; for A
    // caused by B caused by C the result is C.
    for (int limit = 10; limit > 0; limit--)
    {
      Throwable th1 = th.getCause();
      if (th1 == null)
        return th;
      th = th1;
    }

    return th;
  }

  /**
   * Преобразовать дату в Unix-time
   * @param d         дата
   * @return          unix-time
   */
  public static long dateTimeToUnixTimestamp(double d)
  {
    // 25569 is the TDateTime day number of 1970-01-01; for example d = 25570.5 gives (1.5 * 86400)
    // = 129600 seconds, with fractional seconds rounded.
    return Math.round( (d - 25569D) * 86400L );
  }

  /**
   * Преобразовать Unix-time в TDateTime для Delphi
   * @param time      unix-time
   * @return          дата
   */
  public static double unixTimestampToDateTime(long time)
  {
    // Inverse of dateTimeToUnixTimestamp: 129600 / 86400 + 25569 = 25570.5.
    return ((double)time) / 86400L + 25569D;
  }

  /**
   * Выделить из списка всех подходящих под тип объектов
   * @param <T>      требуемый тип
   * @param all      все
   * @param type     тип
   * @return         подходящие объекты
   */
  public static <T> Collection<T> extract(Collection<?> all, Class<T> type)
  {
    List<T> ret = new ArrayList<T>();

    // Keeps instances of the type and its subtypes in their original order; the result is always a
    // new list.
    for (Object t : all)
      if (type.isAssignableFrom(t.getClass()))
        ret.add((T)t);

    return ret;
  }

  /**
   * Преобразование скалярных типов, массива любых объектов
   * в коллекцию
   * @param obj        объект
   * @return           коллекция
   */
  public static Collection<Object> toCollection(Object obj)
  {
    // An existing collection is returned as the same instance, so changes to the result change the
    // caller's collection.
    if (obj != null && obj instanceof Collection<?>)
      return (Collection<Object>)obj;

    Collection<Object> data = new ArrayList<Object>();

    if (obj != null)
    {
      // Array.get handles primitive arrays too, boxing each element; a null obj gives an empty
      // list and any other object a single-element list.
      if (obj.getClass().isArray())
      {
        for (int i = 0; i < Array.getLength(obj); i++)
          data.add(Array.get(obj, i));
      }
      else
        data.add(obj);
    }

    return data;
  }

  public static boolean equals(Object a, Object b)
  {
    // Null-safe: two nulls are equal, and a null compared with a non-null is not.
    return (a == null) ? (b == null) :  a.equals( b );
  }

  public static boolean equalsIgnoreCase(String a, String b)
  {
    return (a == null) ? (b == null) :  a.equalsIgnoreCase( b );
  }

  public static String csvLine(Object... args)
  {
    StringBuilder buf = new StringBuilder();
    int i = 0;
    for (Object t : args)
    {
      String s = t != null ? (t.toString()) : "";

      // Values containing a comma, semicolon or double quote are quoted, with inner quotes
      // doubled: a"b becomes "a""b". Null becomes an empty field.
      if ( s.contains(",") || s.contains(";") || s.contains("\"") )
        s = "\"" + s.replaceAll("\"", "\"\"") + "\"";

      if ( i > 0 )
        buf.append(",");

      buf.append(s);
      i++;
    }

    return buf.toString();
  }

  public static File zlibExtract(File f) throws Exception
  {
    // The inflated copy is cached next to the source as name + "_z"; if that file already exists
    // it is returned without re-extracting.
    File f1 = new File(f.getParentFile(), f.getName() + "_z");

    if ( !f1.exists() )
    {
      InputStream s = new FileInputStream(f);
      try
      {
        // Inflater(false) expects zlib-wrapped data with its header, not raw deflate.
        InflaterInputStream iis = new InflaterInputStream(s, new Inflater(false));
        try
        {
          // Output goes to a temp file in the target directory first, so a failed extraction never
          // leaves a partial "_z" file that later calls would reuse.
          File tmp = File.createTempFile("zlib", null, f1.getParentFile());
          try
          {
           OutputStream out = new FileOutputStream(tmp);
           try
           {
             copyBytes(iis, out, 0);
           }
           finally
           {
             out.close();
           }

            // If the rename fails, the temp file is returned instead; it is not cached, so the
            // next call extracts again.
            if ( ! tmp.renameTo(f1) )
              f1 = tmp;
          }
          catch (Exception ex)
          {
            // On any failure while writing, the temp file is removed before the exception is
            // rethrown.
            tmp.delete();
            throw ex;
          }
        }
        finally
        {
          iis.close();
        }
      }
      finally
      {
        s.close();
      }
    }
    return f1;
  }

  public static byte[] zlibExtract(byte[] data) throws Exception
  {
    InputStream s = new ByteArrayInputStream(data);
    try
    {
      // Same zlib stream format as the file variant, fully in memory.
      InflaterInputStream iis = new InflaterInputStream(s, new Inflater(false));
      try
      {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
        try
        {
        copyBytes(iis, out, 0);
        return out.toByteArray();
        }
        finally
        {
        out.close();
        }
      }
      catch (Exception ex)
      {
        throw ex;
      }
      finally
      {
        iis.close();
      }
    }
    finally
    {
      s.close();
    }
  }
  
  /**
   * Shared SimpleDateFormat instances keep their parse and format state, so callers on several
   * threads must not use them at once.
   */
  public static final SimpleDateFormat FormatterTime =
      new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
  public static final SimpleDateFormat ShortDate = new SimpleDateFormat("yyyy-MM-dd");

  public static final String CRLF = "\r\n";

   public static String leftPad(String s, int len, String ch)
   {
     // Prepends ch until the length reaches len; a ch longer than one character can overshoot len.
     while (s.length() < len)
       s = ch + s;
     return s;
   }

   public static InputStream fixBmp(File f) throws Exception
   {
     return new ByteArrayInputStream(fixBmp(Utils.loadBytes(f)));
   }

   private static byte[] fixBmp(byte[] buf)
   {
     // Acts only on data starting with the BMP signature "BM"; the buffer must hold at least 14
     // bytes to reach the offset field.
     if (buf[0] == 0x42 && buf[1] == 0x4D)
     {
       // Reads the declared file size at byte 2 and the pixel-data offset at byte 10. When the
       // declared size exceeds the real length, both are lowered by the difference: declared 1000,
       // real 990 and offset 54 become size 990 and offset 44. A declared size at or below the
       // real length leaves the buffer unchanged.
       int len = readInt(buf, 2);
       if (len != buf.length)
       {
         len -= buf.length;
         if (len > 0)
         {
           int offset = readInt(buf, 10);
           offset -= len;

           writeInt(buf, 2, buf.length);
           writeInt(buf, 10, offset);
         }
       }
     }
     return buf;
   }

   public static int readInt(byte[] buf, int pos)
   {
     int ret = 0;
     // Little-endian 32-bit read; masking with 0xFF stops sign extension, so bytes 0x10 0x00 0x00
     // 0x00 give 16.
     for (int i = 0; i < 4; i++)
       ret += ((buf[pos + i] & 0xFF) << i*8);
     return ret;
   }

   public static void writeInt(byte[] buf, int pos, int val)
   {
     // Little-endian write, the mirror of readInt.
     for (int i = 0; i < 4; i++)
       buf[pos + i] = (byte)((val >> i*8) & 0xFF);
   }

   public static File getTempDir()
   {
     // Relative to the process working directory, not to any configured base path.
     File temp = new File("Temp");
     if ( !temp.exists() )
       temp.mkdirs();

     return temp;
   }

   private static final double K = 8.64E07;
   /**
    * K1 is the reciprocal of K, so toTime inverts toTDateTime up to rounding; t0 is the
    * millisecond value that maps to TDateTime 0.
    */
   private static final double K1 = 1.1574074074074074e-08;
   private static final long t0 = -2209179600000L;
  /**
   * Перевод даты в формате millis в формат Delphi
   * @param t  millis
   * @return    в формате Delphi
   */
  public static double toTDateTime(long t)
  {
      return ( t - t0 )*K1;
  }

  /**
   * Перевод даты в формате Delphi в формат millis
   * @param t  в формате Delphi
   * @return    millis
   */
  public static long toTime(double t)
  {
    return Math.round( t*K )+t0;
  }

  public static boolean empty(String s) {
    // Whitespace-only strings count as empty, the same test as isEmpty and isNullOrEmptyString.
    return s == null || s.trim().length() == 0;
  }

  public static boolean isEmpty(String s) {
    return s == null || s.trim().length() == 0;
  }

  public static String nvl(String s, String s1) {
    return s != null ? s : s1;
  }

  public static final Object	newInstance(String className) throws Exception
  {
    return Class.forName(className).newInstance();
  }

  public static final void deleteDirectory( File dir )
  {
     if ( dir.isDirectory() )
     {
       // Contents are removed first because File.delete does not remove a non-empty directory; a
       // non-directory argument is left alone.
       clearDirectory( dir );
       dir.delete();
     }
  }

  public static final void clearDirectory( File dir )
  {
     if ( dir.isDirectory() )
     {
         // Recurses into subdirectories through deleteDirectory; failed deletes are not reported.
         File [] list = dir.listFiles();
         for ( int i = 0; i < list.length; i++ )
             if ( list[i].isDirectory() )
               deleteDirectory( list[i] );
             else
                list[i].delete();
     }
  }

  public static final boolean parseBoolean(String string)
  {
      // Only "true" is true, ignoring case and surrounding whitespace; null and any other text
      // give false.
      return string!=null && string.trim().toLowerCase().equals("true");
  }

  public static String trim(String s) {
    if (s != null)
      s = s.trim();

    return s;
  }

  public static final String trimString(String s)
  {
      return trim( s );
  }


 /**
  * Проверка на пустую строку
  * @param s строка
  * @return признак пустой строки
  */
  public static boolean isNullOrEmptyString(String s)
  {
    return s == null || s.trim().length() == 0;
  }

  public static int copyBytes(InputStream src, OutputStream out, int bufSize) throws IOException
  {
    // Buffer sizes below 64, including 0 as passed by zlibExtract, fall back to 4096.
    if (bufSize < 64)
      bufSize = 4096;

    byte[] buf = new byte[bufSize];
    int ret = 0;
    int r;
    // Copies until end of stream and returns the byte count; neither stream is closed here.
    while ( (r = src.read(buf)) >= 0 )
    {
      out.write( buf, 0, r );
      ret += r;
    }
    return ret;
  }

  public static byte[] loadBytes(String fileName) throws IOException
  {
    return loadBytes( new File(fileName) );
  }

  public static byte[] loadBytes(File file) throws IOException
  {
    // The stream opened here is closed in finally, even when reading fails.
    FileInputStream stream = new FileInputStream(file);
    try
    {
      return loadBytes(stream);
    }
    finally
    {
      stream.close();
    }
  }
  
  /**
   * Загрузка содержимого потока в байтовый массив
   * @param stream  поток
   * @return         байты данных из потока
   * @throws IOException при ошибке ввода-вывода
   */
  public static byte[] loadBytes(InputStream stream) throws IOException
  {
    // Reads to end of stream; the stream stays open and remains the caller's to close.
    ByteArrayOutputStream tmp = new ByteArrayOutputStream();
    byte[] buf = new byte[512];
    while (true)
    {
      int r = stream.read(buf);
      if (r == -1)
        break;
      else if (r > 0)
        tmp.write(buf, 0, r);
    }
    return tmp.toByteArray();
  }

  /**
   * Загрузка содержимого reader в массив символов
   * @param reader  источник символов
   * @return        прочитанные символы
   * @throws IOException при ошибке ввода-вывода
   */
  public static char[] loadChars(Reader reader) throws IOException
  {
    // Same read-to-end loop as loadBytes, for characters; the reader is not closed.
    CharArrayWriter tmp = new CharArrayWriter();
    char[] buf = new char[512];
    while (true)
    {
      int r = reader.read(buf);
      if (r == -1)
        break;
      else if (r > 0)
        tmp.write(buf, 0, r);
    }
    tmp.close();
    return tmp.toCharArray();
  }

  /**
   * Получить путь к каталогу
   * @param basePath    исходный путь
   * @param path        дополнение к пути
   * @return            результат
   */
  public static String getPath(String basePath, String path)
  {
    // A null path gives basePath unchanged, not made absolute; an absolute path ignores basePath
    // and a relative one is resolved against it.
    if (path == null)
      return basePath;

    File file = new File(path);
    if (!file.isAbsolute())
      file = new File(basePath, path);

    return file.getAbsolutePath();
  }

  /**
   * Подсчитать хэш
   * @param algorithm         алгоритм
   * @param data              данные
   * @return                  hex-строка
   * @throws Exception        ошибка
   */
  public static String digest(String algorithm, String data) throws Exception
  {
    if (data == null) return null;

    // The string is hashed as UTF-8 bytes, so the same text gives the same digest on any platform
    // charset.
    return digest(algorithm, data.getBytes("UTF-8"));
  }

  /**
   * Подсчитать хэш
   * @param algorithm        алгоритм
   * @param data             данные
   * @return                 hex-строка
   * @throws Exception       ошибка
   */
  public static String digest(String algorithm, byte[] data) throws Exception
  {
    if (data == null) return null;

    // An unknown algorithm name raises NoSuchAlgorithmException; the result is HexBin's encoding
    // of the digest, lowercased.
    MessageDigest md = MessageDigest.getInstance(algorithm);
    md.update(data);
    return HexBin.encode(md.digest()).toLowerCase();
  }

  /**
   * SHA-1
   * @param data    данные
   * @return        hex-строка
   */
  public static String sha1(String data)
  {
    try
    {
      // Checked failures from digest are wrapped in RuntimeException, as in the other hash
      // wrappers below; a null input gives null.
      return digest("sha1", data);
    }
    catch (Exception ex)
    {
      throw new RuntimeException(ex);
    }
  }

  /**
   * SHA-1
   * @param data    данные
   * @return        hex-строка
   */
  public static String sha1(byte[] data)
  {
    try
    {
      return digest("sha1", data);
    }
    catch (Exception ex)
    {
      throw new RuntimeException(ex);
    }
  }

  public static String sha_256(String data)
  {
    try
    {
      return digest("SHA-256", data);
    }
    catch (Exception ex)
    {
      throw new RuntimeException(ex);
    }
  }

  public static String sha_256(byte[] data)
  {
    try
    {
      return digest("SHA-256", data);
    }
    catch (Exception ex)
    {
      throw new RuntimeException(ex);
    }
  }

  /**
   * MD5
   * @param s       строка
   * @return        расчетное значение
   */
  public static String md5(String s)
  {
    try
    {
      return digest("MD5", s);
    }
    catch (Exception ex)
    {
      throw new RuntimeException(ex);
    }
  }

  /**
   * MD5
   * @param t       данные
   * @return        расчетное значение
   */
  public static String md5(byte[] t)
  {
    try
    {
      return digest("MD5", t);
    }
    catch (Exception ex)
    {
      throw new RuntimeException(ex);
    }
  }

  /**
   * Factory for pooled generators: each new instance is a SecureRandom, release does nothing and
   * validate accepts every instance.
   */
  private static final Pool<Random> randomPool = new Pool<Random>(new Pool.Factory<Random>()
  {
    public Random createInstance()
    {
      return new SecureRandom();
    }

    public void release(Random t)
    {
    }

    public boolean validate(Random t)
    {
      return true;
    }
  });

  public static String generateId(int bufLen)
  {
    // Non-positive lengths fall back to 4 random bytes.
    if (bufLen <= 0)
      bufLen = 4;
    byte[] buf = new byte[bufLen];
    Random r = randomPool.lock();
    try
    {
      r.nextBytes(buf);
    }
    finally
    {
      // Returned to the pool in finally, so the generator is given back even if nextBytes throws.
      randomPool.unlock(r);
    }

    return HexBin.encode(buf);
  }

  /**
   * Получить стэк вызовов
   * @param th    исключение
   * @return      стэк вызовов
   */
  public static String getStackTrace(Throwable th)
  {
    StringWriter buf = new StringWriter();
    th.printStackTrace(new PrintWriter(buf));
    return buf.toString();
  }

  public static Address createAddress(String address) throws Exception
  {
    InternetAddress addr = new InternetAddress(address);
    String personal = addr.getPersonal();
    // Passes the parsed personal name back through setPersonal, which lets JavaMail encode it for
    // headers.
    if (personal != null)
      addr.setPersonal(personal);
    return addr;
  }

  /**
   * Сжатие gzip
   * @param bytes         сжимаемые данные
   * @return              сжатые данные
   */
  public static byte[] gzip(byte[] bytes)
  {
    // Null input returns null rather than throwing.
    if (bytes == null)
      return bytes;

    ByteArrayOutputStream buf = new ByteArrayOutputStream(Math.max(bytes.length, 32));
    try
    {
      GZIPOutputStream out = new GZIPOutputStream(buf);
      try
      {
        out.write(bytes);
      }
      finally
      {
        // Closing the gzip stream writes its trailer, so it must finish before toByteArray is
        // read.
        out.flush();
        out.close();
      }
    }
    catch (IOException ex)
    {
      throw new RuntimeException(ex);
    }

    return buf.toByteArray();
  }

  public static byte[] deflate(byte[] bytes) throws IOException
  {
    Deflater deflater = new Deflater();
    deflater.setInput(bytes);
    // finish() marks all input as given; the loop then drains compressed output in 1024-byte
    // chunks until the deflater reports finished. The output is zlib-wrapped.
    deflater.finish();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buf = new byte[1024];
    while (!deflater.finished())
    {
      int r = deflater.deflate(buf);
      out.write(buf, 0, r);
    }
    deflater.end();
    out.flush();
    return out.toByteArray();
  }

  public static byte[] inflate(byte[] content, boolean nowrap) throws IOException
  {
    // nowrap = true reads raw deflate without a zlib header; false expects the header, as deflate
    // produces.
    Inflater inflater = new Inflater(nowrap);
    inflater.setInput(content);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buf = new byte[1024];
    while (!inflater.finished())
    {
      try
      {
        int r = inflater.inflate(buf);
        // A zero-byte result means the inflater needs more input or a dictionary; breaking here
        // returns what was inflated so far instead of looping forever on truncated data.
        if (r != 0)
          out.write(buf, 0, r);
        else
          break;
      }
      catch (DataFormatException ex)
      {
        // Only the message of the DataFormatException is kept.
        throw new IOException(ex.getMessage());
      }
    }
    inflater.end();
    out.flush();
    return out.toByteArray();
  }

  public static Date truncDataTime(Date date) throws Exception
  {
    SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd");
    // The format-then-parse round trip drops the time of day, giving midnight in the default time
    // zone.
    return fmt.parse(fmt.format(date));
  }

  public static String getMessage(Throwable ex)
  {
    // Falls back to toString, which includes the class name, when the exception has no message.
    return (ex.getMessage() != null) ? ex.getMessage() : ex.toString();
  }

  public static Map<String, String> newStringMap(String... args)
  {
    // No arguments give an immutable empty map; otherwise the result is a mutable HashMap.
    if (args.length == 0)
      return Collections.emptyMap();
    Map<String, String> map = new HashMap<String, String>();
    // Arguments are key, value pairs: ("a", "1", "b", "2") gives {a=1, b=2}. An odd count throws
    // ArrayIndexOutOfBoundsException, and a repeated key keeps its last value.
    for (int i = 0; i < args.length; i += 2)
      map.put(args[i], args[i + 1]);
    return map;
  }
}
