/*
 * Describes one update distribution found at a base URL. The constructor reads version.xml from
 * that URL with JAXB and keeps the highest-versioned entry for each file name. It records in
 * status and statustext whether loading succeeded. After that it writes update output to a file or
 * stream, in one of two forms. The first is a deflate-compressed data packet with one row per file
 * newer than a given version, each row holding a header plus the file bytes in Base64. The second
 * is a raw copy of the full distribution file. Every resource is resolved against the same URL.
 */
package zalratro.os.server.rimpl.distrib;

import zalratro.utils.Base64;
import zalratro.utils.DataWriter;
import zalratro.xml.DataPacketSerializer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DistribControl {
  private final static Logger logger = LoggerFactory.getLogger(DistribControl.class);
  
  private static final String VERSION_XML = "version.xml";

  public final String id;
  public final URL url;

  private VersionElement data;
  private boolean status = false;
  private String statustext = null;
  /**
   * Keyed by the upper-cased file name, so names that differ only in letter case share one entry.
   */
  private final Map<String,FileElement> files = new HashMap<String, FileElement>();

  public DistribControl(String id, URL url) {
    this.id = id;
    this.url = url;
    
    // Loading happens here, only once. A failure does not throw; it leaves status false with the
    // reason in statustext, which checkStatus later turns into an exception.
    load();
  }
  
  public String getName() {
    if(data == null)
      return null;
    else
      return data.name;
  }
  
  public String getNote() {
    return null;
  }
  
  public String getGUID() {
    if(data == null)
      return null;
    else
      return data.guid;    
  }
  
  public Integer getVersion() {
    if(data == null)
      return null;
    else
      return data.version;    
  }
  
  public boolean getStatus() {
    return status;
  }
  
  public String getStatusText() {
    return statustext;
  }
  
  public void checkStatus() throws Exception {
    if(!status) {
      // A null statustext, for example from a root cause that has no message, falls back to the
      // generic message naming the id.
      throw new Exception(statustext != null ? statustext : String.format("Дистрибутив с идентификатором %s недоступен", id));
    }
  }
  
  public String getDistribFile() throws Exception { return data.distribfile; };
  
  /**
   * A negative version copies the whole distribution file; zero or more builds an incremental
   * packet of the files newer than that version. The file is closed even on failure, and the
   * version argument is returned unchanged.
   */
  public int genUpdateFile(File f, int version, boolean isStringUni) throws Exception {
    OutputStream out = new FileOutputStream(f);
    try {
      if (version < 0)
        writeDistribFile(out);
      else
        this.writeVersion(out, version, isStringUni);
    } finally {
      out.close();
    }
    return version;
  }
  
  public int genUpdateFile(File f, int version) throws Exception {
    return genUpdateFile(f, version, false);
  }

  /**
   * Only ordinals are written to the output, so reordering or inserting constants changes the
   * codes; mtEXE is 2, mtDLL 3, mtBPL 4 and mtAnother 5.
   */
  public static enum UpdateType {
    mtScript,
    mtResource,

    mtEXE,
    mtDLL,
    mtBPL,
    mtAnother,
    mtPackage,
    mtInfo,
    mtOuterInfo
  };

  public void writeVersion(OutputStream out, int ver) throws Exception {
    writeVersion(out, ver, false);
  }


  public void writeVersion(OutputStream out, int ver, boolean isStringUni) throws Exception {
    final DeflaterOutputStream def = new DeflaterOutputStream(out, new Deflater(Deflater.DEFAULT_COMPRESSION));
    try {
      final DataPacketSerializer s = new DataPacketSerializer(def);
      s.startDataPacket();
      s.startMetaData();
      s.startFields();
      s.field("UPDATE_NUMBER", "i4", 0);
      s.field("UPDATE_TYPE", "i4", 0);
      if( isStringUni ) {
        s.field("UPDATE_NAME", "string.uni", 510);
        s.field("UPDATE_NOTE", "string.uni", 510);
      } else {
        s.field("UPDATE_NAME", "string", 255);
        s.field("UPDATE_NOTE", "string", 255);
      }  
      s.field("UPDATE_OBJECT", null, "bin.hex", 0, "Binary");
      s.endFields();
      s.endMetaData();
      s.startRowData();
  
      // Rows are numbered from 1 in HashMap iteration order, which is unspecified. For example,
      // ver 3 with files at versions 2, 4 and 5 yields two rows, numbered 1 and 2.
      int number = 0;
      for(FileElement t : files.values()) {
        if(t.version > ver){
          number++;
          s.startRow();
          s.value("UPDATE_NUMBER", Integer.toString(number));
          s.value("UPDATE_TYPE", Integer.toString( getUpdateType(t.name).ordinal() ));
          s.value("UPDATE_NAME", t.name);
          s.value("UPDATE_NOTE", null);
          s.value("UPDATE_OBJECT", Base64.encode(getObject(t.name)));
          s.endRow();
        }
      }
  
      s.endRowData();
      s.endDataPacket();
    } finally {
      // finish writes the remaining compressed data without closing out, leaving the underlying
      // stream to its owner, which is genUpdateFile.
      def.finish();
    }
  }
  
  
  public URL getResource(String name) throws Exception {
    // Backslashes become slashes before the name is resolved against the base URL, so bin\app.dll
    // under a base ending in dist/ resolves to dist/bin/app.dll. If the base has no trailing
    // slash, its last segment is replaced.
    return new URL(url, name.replaceAll("\\\\", "/"));
  }

  public void writeDistribFile(OutputStream out) throws Exception {
    final URL url = this.getResource( data.distribfile );

    final InputStream s = url.openStream();
    try {
      final byte[] buf = new byte[4096];
      while (true) {
        final int r = s.read(buf);

        // read returns -1 at end of stream; out is left open for the caller.
        if (r <= 0) return;

        out.write(buf, 0, r);
      }
    } finally {
      s.close();
    }
    
  };
  
  
  
  
  private void load() {
    try {
      clear();
      logger.debug(String.format("load %1$s in \"%2$s\"", VERSION_XML, url));
      
      JAXBContext jc = JAXBContext.newInstance(VersionElement.class);
      
      final Unmarshaller unmarshaller = jc.createUnmarshaller();
      this.data = (VersionElement) unmarshaller.unmarshal(getResource(VERSION_XML));
      
      load(this.data);
      this.status = true;
      this.statustext = null;
    } catch (Throwable e) {
      // the root cause carries the meaningful message
      Throwable th = e;
      // Walks to the innermost cause; for example, a JAXB exception that wraps an IOException
      // reports the IOException's message.
      while(true) {
        Throwable th1 = th.getCause();
        if(th1 == null)
          break;
        th = th1;
        }
      this.status = false;
      this.statustext = th.getMessage();
      logger.error("", th);
    }
  }
  
  private void clear() {
    this.data = null;
    this.status = false;
    this.statustext = null;
    files.clear();
  }
  
  private void load(VersionElement data) throws Exception {
    logger.debug("parse version file");
    
    if(data.version < 0)
      data.version = 0;
    
    if(data.files != null)
      for(FileElement t : data.files) {
        // These RuntimeExceptions reach the catch in load(), which turns them into status false
        // with their message as statustext.
        if(t.name == null) 
          throw new RuntimeException("Отсутствует атрибут \"name\"");
        if(t.version == null)
          throw new RuntimeException("Отсутствует атрибут \"version\"");
        String key = t.name.toUpperCase();
        FileElement x = files.get(key);
        // Keeps the highest version per name. For example, a.dll at 3 and A.DLL at 5 leave the
        // version 5 entry, and when versions are equal the entry read first stays.
        if(x == null || x.version < t.version) { 
          this.files.put(key, t);
        }
      }
  }
  
  private byte[] getObject(String name) throws Exception {
    final ByteArrayOutputStream buf = new ByteArrayOutputStream();
    final DataWriter out = new DataWriter(buf);
    
    // header: file name, update type, name, note; followed by the file content
    out.writeString(name);
    out.writeInteger( getUpdateType(name).ordinal() );
    out.writeString("");
    out.writeString("");
    // The flush keeps the header ahead of the file bytes, which getContent writes straight into
    // buf.
    out.flush();

    getContent(name, buf);

    return buf.toByteArray();
    
  };
  
  private void getContent(String name, OutputStream out) throws Exception {
    final URL url = this.getResource( name );

    final InputStream s = url.openStream();
    try {
      final byte[] buf = new byte[4096];
      while (true) {
        final int r = s.read(buf);

        if (r <= 0) return;

        out.write(buf, 0, r);
      }
    } finally {
      s.close();
    }
    
  };
  
  
  
  /**
   * Only the lower-cased extension is matched. Setup.EXE gives mtEXE and readme.txt gives
   * mtAnother, so mtScript, mtResource, mtPackage, mtInfo and mtOuterInfo are never chosen here.
   */
  private static UpdateType getUpdateType(String name) {
    final String t = name.toLowerCase();
    if ( t.endsWith(".exe") )
      return UpdateType.mtEXE;
    else if ( t.endsWith(".dll") )
      return UpdateType.mtDLL;
    else if ( t.endsWith(".bpl") )
      return UpdateType.mtBPL;
    else 
      return UpdateType.mtAnother;
  }
}
