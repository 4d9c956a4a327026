/*
 * Serves configured distributions to clients. init unmarshals each distribution element from the
 * server configuration into two static lookup tables, one by id and one by URI path, and registers
 * a web application and a download mapping for each. The remote methods then resolve a
 * distribution by id or by request URI, wrap it in a fresh DistribControl, and return listings,
 * version data, update files or parsed INI sections. getResource serves files from applications
 * that are downloaded as executables on first use and unpacked from an embedded jar into a temp
 * directory. init must run before any lookup, since the lookups read only the tables it fills.
 */
package zalratro.os.server.rimpl.distrib;

import zalratro.http.servlet.gwas.AppContextImpl;
import zalratro.http.servlet.gwas.DefaultWebApp;
import zalratro.http.servlet.gwas.ResourceMapping;
import zalratro.os.RequestContext;
import zalratro.os.server.RemoteRef;
import zalratro.os.server.ServerImpl;
import zalratro.os.server.config.CacheControlElement;
import zalratro.os.server.config.DistribElement;
import zalratro.os.server.rimpl.DataSetImpl;
import zalratro.os.server.rimpl.RemoteInterfaceImpl;
import zalratro.os.server.rintf.DistribManager;
import zalratro.utils.PEImage;
import zalratro.utils.Utils;
import zalratro.utils.XmlUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.sql.Types;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.regex.Pattern;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DistribManagerImpl extends RemoteInterfaceImpl implements DistribManager
{
    /**
     * Получение списка доступных дистрибутивов
     * @return список дистрибутивов
     * @throws Exception в случае ошибки
     */
    public zalratro.os.server.RemoteRef getDistribList() throws Exception
    {
        // Builds a fresh dataset bound to the current context. The string columns follow the
        // context's Unicode setting, and status is stored as 1 or 0 because its column is INTEGER.
        DataSetImpl ret = new DataSetImpl();
        ret.activate(context);
        boolean isStringUni = context.isStringUni();
        ret.getMetaData().addColumn("id", Types.VARCHAR, 50, 0, 0, isStringUni);
        ret.getMetaData().addColumn("name", Types.VARCHAR, 250, 0, 0, isStringUni);
        ret.getMetaData().addColumn("note", Types.VARCHAR, 1000, 0, 0, isStringUni);
        ret.getMetaData().addColumn("guid", Types.VARCHAR, 40, 0, 0, isStringUni);
        ret.getMetaData().addColumn("version", Types.INTEGER, 0, 0, 0, isStringUni);
        ret.getMetaData().addColumn("status", Types.INTEGER, 0, 0, 0, isStringUni);
        ret.getMetaData().addColumn("statustext", Types.VARCHAR, 250, 0, 0, isStringUni);
        // Rows come in Hashtable iteration order, which need not match the configuration order. An
        // empty table yields a dataset with columns but no rows.
        for (DistribElement i : idMap.values())
        {
            DistribControl t = getControl(i);
            ret.getData().addRow(new Object[]{t.id, t.getName(), t.getNote(), t.getGUID(), t.getVersion(), t.getStatus() ? 1 : 0, t.getStatusText()});
        }
        return new RemoteRef(ret);
    }

    /**
     * Получение версии дистрибутива
     * @param id идентификатор дистрибутива
     * @return информация о версии
     * @throws Exception в случае ошибки
     */
    public Hashtable<String, Object> getVersion(String id) throws Exception
    {
        // Throws for an unknown id. The reply echoes the id and reports the distribution's current
        // guid and version.
        DistribControl t = getDistribControl(id);
        Hashtable<String, Object> ret = new Hashtable<String, Object>();
        ret.put("id", t.id);
        ret.put("guid", t.getGUID());
        ret.put("version", t.getVersion());
        return ret;
    }

    /**
     * Получение информации об обновлении для дистрибутива
     * @param id идентификатор дистрибутива
     * @param guid идентификатор обновляемой версии дистрибутива
     * @param version номер обновляемой версии
     * @return информация для обновления
     * @throws Exception в случае ошибки
     */
    public Hashtable<String, Object> getUpdate(String id, String guid, int version) throws Exception
    {
        DistribControl t = getDistribControl(id);
        Hashtable<String, Object> ret = new Hashtable<String, Object>();
        // The update goes to a new temporary file. Its name is returned as fileId and, prefixed
        // with GetFile_, as filePath, which is the name the client uses to fetch it.
        File tmpf = context.createTempFile();
        // When the client's guid differs from the current one, compared ignoring case, its version
        // number is replaced by -1 before generation.
        if (!guid.equalsIgnoreCase(t.getGUID())) version = -1;
        boolean isStringUni = context.isStringUni();
        // The reply reports the version that genUpdateFile returns, not the one the client sent.
        version = t.genUpdateFile(tmpf, version, isStringUni);
        ret.put("id", t.id);
        ret.put("guid", t.getGUID());
        ret.put("version", version);
        ret.put("fileId", tmpf.getName());
        ret.put("filePath", "GetFile_" + tmpf.getName());
        return ret;
    }

    /**
     * Получение информации из INI-файла дистрибутива
     * @param c контекст текущего запроса, используется для определения дистрибутива
     * @param FileName наименование файла, содержимое которого возвращается
     * @return результирующий массив в формате JSON
     * @throws Exception в случае ошибки
     */
    public String getINIFile(RequestContext c, String FileName) throws Exception
    {
        // The distribution is chosen by matching the request URI against the registered URI paths.
        // This works only for distributions that init registered as web applications, and no match
        // throws.
        DistribControl t = getDistribControlByPath(c.getRequest().getRequestURI());
        return zalratro.utils.json.JSON.serialize(getINIFile(t, FileName));
    }

    /**
     * Получение информации из INI-файла дистрибутива
     * @param id идентификатор дистрибутива
     * @param FileName наименование файла, содержимое которого возвращается
     * @return результирующий массив
     * @throws Exception в случае ошибки
     */
    public Hashtable<String, Hashtable<String, String>> getINIFileHashtable(String id, String FileName) throws Exception
    {
        DistribControl t = getDistribControl(id);
        return getINIFile(t, FileName);
    }

    /**
     * Parses a whole INI file into a table of sections, each a table of keys to values. Bytes are
     * decoded as CP1251, and section names and keys are upper-cased.
     */
    private Hashtable<String, Hashtable<String, String>> getINIFile(DistribControl t, String FileName) throws Exception
    {
        Hashtable<String, Hashtable<String, String>> ret = new Hashtable<String, Hashtable<String, String>>();
        // Only names ending in .ini, in any case, are read. The resolved file must also stay
        // inside the distribution's base directory, so a name like ../x.ini is refused.
        if (!FileName.toLowerCase().endsWith(".ini")) throw new Exception("Формат файла недопустим!");
        java.io.File base = new java.io.File(t.url.toURI());
        java.io.File file = new java.io.File(base, FileName);
        if (!isInside(base, file)) throw new Exception("Имя файла недопустимо!");
        if (!file.exists()) throw new Exception(String.format("Файл %s не существует!", FileName));
        java.io.FileInputStream in = new java.io.FileInputStream(file);
        byte[] buf = new byte[(int) file.length()];
        in.read(buf);
        in.close();
        // Each pass skips to the next '[', takes the text up to ']' as the section name, then
        // takes everything up to the following '[' or the end as its body. Text before the first
        // '[' is ignored and an empty file gives an empty table. A file with no '[' or with an
        // unclosed header throws.
        for (int i = 0; i < buf.length; )
        {
            while (i < buf.length && buf[i] != '[') i++;
            if (i == buf.length) throw new Exception("Ошибка заголовка блока INI файла!");
            int begin = ++i;
            while (i < buf.length && buf[i] != ']') i++;
            if (i == buf.length) throw new Exception("Ошибка заголовка блока INI файла!");
            Hashtable<String, String> rec = new Hashtable<String, String>();
            String tag = new String(buf, begin, i - begin, "CP1251").toUpperCase();
            begin = ++i;
            while (i < buf.length && buf[i] != '[') i++;
            // Example: under [Main], a body of a CR LF, then Name = App CR LF, then ;note CR LF
            // splits on LF into three lines. The first is blank and the third starts with ';', so
            // both are skipped. Section MAIN gets NAME mapped to App once the value is trimmed and
            // the CR dropped.
            String[] list = new String(buf, begin, i - begin, "CP1251").split("\n");
            for (int j = 0; j < list.length; j++)
            {
                if (list[j] == null || list[j].trim().length() == 0) continue;
                if (list[j].charAt(0) == ';') continue;
                int p = list[j].indexOf('=');
                // Any other non-blank line without '=' aborts the whole parse. A repeated key in a
                // section, or a repeated section name, keeps the last one read.
                if (p == -1) throw new Exception("Ошибка формата INI файла!");
                String key = list[j].substring(0, p).trim().toUpperCase();
                String value = list[j].substring(p + 1).trim().replace("\r", "");
                rec.put(key, value);
            }
            ret.put(tag, rec);
            // Reaching the end after a body stops the loop; otherwise i rests on the next '[' and
            // the next pass starts there.
            if (i == buf.length) break;
        }
        return ret;
    }

    /**
     * Инициализация списка дистрибтувов
     * @param server сервис
     * @param list список элементов
     * @throws Exception
     */
    public static void init(ServerImpl server, NodeList list) throws Exception
    {
        // Clearing both tables first makes a repeated init replace the previous set of
        // distributions rather than merge with it.
        idMap.clear();
        uripathMap.clear();
        JAXBContext jc = JAXBContext.newInstance(DistribElement.class);
        Unmarshaller um = jc.createUnmarshaller();
        for (int i = 0; i < list.getLength(); i++)
        {
            Node node = list.item(i);
            if (!XmlUtils.isElement(node)) continue;
            try
            {
                // Each element node is unmarshalled and checked on its own. A failure in any step
                // for one element is logged, and the loop moves on to the next element.
                DistribElement el = (DistribElement) um.unmarshal(node);
                el.checkLocation();
                DistribControl d = getControl(el);
                // The id is recorded before the web registration, so a distribution whose later
                // steps fail is still listed and reachable by id.
                idMap.put(el.id, el);
                // регистрируем веб-приложение дистрибутива
                if (el.uripath != null)
                {
                    // When neither webpath nor url is configured, the local path doubles as the
                    // document root. An element with a url but no webpath gets no web app and no
                    // URI-path entry.
                    if (el.webpath == null && el.url == null) el.webpath = el.path;
                    if (el.webpath != null)
                    {
                        String docroot = el.webpath;
                        String uripath = el.uripath != null ? el.uripath : ("/" + el.id);
                        AppContextImpl context = new AppContextImpl(new java.io.File(docroot));
                        DefaultWebApp webapp = new DefaultWebApp(context, uripath);
                        webapp.setName(d.getName());
                        if (el.cacheControl != null)
                        {
                            for (CacheControlElement t : el.cacheControl)
                            {
                                webapp.addCacheControlRule(t.pattern, t.value);
                            }
                        }
                        webapp.setDefaultCharset("windows-1251");
                        server.getWebappManager().addWebApp(uripath, webapp);
                        // Only elements that got a web app enter uripathMap, which is the table
                        // getDistribControlByPath searches.
                        uripathMap.put(el.uripath, el);
                    }
                }
                // добавляем дистрибутив
                String distribFile = d.getDistribFile();
                URL url = d.getResource(distribFile);
                String file = url.getFile();
                int pos = file.lastIndexOf("/");
                if (pos >= 0) file = file.substring(pos + 1);
                // The distribution file is published under a random UUID segment plus the last
                // component of its resource URL, e.g. /<uuid>/setup.exe for a URL ending in
                // dir/setup.exe. Its URL therefore changes each time init runs.
                String uripath = String.format("/%s/%s", java.util.UUID.randomUUID().toString(), file);
                ResourceMapping w = new ResourceMapping(url);
                w.setName(d.getName() + " - Дистрибутив");
                server.getWebappManager().addWebApp(uripath, w);
            }
            catch (Exception ex)
            {
                logger.error("", ex);
            }
        }
    }

    private static final Pattern re_index = Pattern.compile("/index.html(\\?.*)?");

    /**
     * Resolves a path of the form /id/app/rest to a file of an unpacked application. It returns
     * null when the path is too short, the id is unknown, or the file is missing or lies outside
     * the app folder. Example: /d1/app/js/x.js gives id d1, app app and path /js/x.js, while
     * /d1/app alone gives /index.html. Being synchronized, it never lets two requests download and
     * unpack an application at once.
     */
    public static synchronized File getResource(String path) throws Exception
    {
        if (path == null) return null;
        StringTokenizer st = new StringTokenizer(path, "/");
        if (!st.hasMoreTokens()) return null;
        String id = st.nextToken();
        if (!st.hasMoreTokens()) return null;
        String appname = st.nextToken();
        StringBuffer tmp = new StringBuffer();
        if (!st.hasMoreTokens())
        {
            tmp.append("/index.html");
        }
        else
        {
            while (st.hasMoreTokens()) tmp.append("/").append(st.nextToken());
        }
        path = tmp.toString();
        DistribElement di = idMap.get(id);
        if (di == null) return null;
        // добываем дистрибутив
        File dir = new File(Utils.getTempDir(), id);
        if (!dir.exists()) dir.mkdirs();
        if (re_index.matcher(path).matches())
        {
        }
        File appdir = new File(dir, appname);
        // The app name comes straight from the request, so it must resolve inside the distribution
        // folder before anything is fetched.
        if (!isInside(dir, appdir)) return null;
        if (!appdir.exists())
        {
            // нужно выкачать
            URL url = new URL(di.getLocation(), appname + ".exe");
            File app = new File(dir, appname + ".exe");
            InputStream s = url.openStream();
            try
            {
                FileOutputStream out = new FileOutputStream(app);
                try
                {
                    byte[] buf = new byte[1024];
                    int r;
                    while ((r = s.read(buf)) > 0) out.write(buf, 0, r);
                }
                finally
                {
                    out.close();
                }
            }
            finally
            {
                s.close();
            }
            // распаковка ресурса
            RandomAccessFile appf = new RandomAccessFile(app, "r");
            try
            {
                PEImage im = new PEImage(appf);
                // The application's files travel as a jar stored in the executable's JSIMAGE
                // resource. Without that resource the app folder is never created, so the next
                // call downloads again.
                byte[] tmpbuf = im.getResource("JSIMAGE");
                if (tmpbuf != null)
                {
                    appdir.mkdirs();
                    JarInputStream jar = new JarInputStream(new ByteArrayInputStream(tmpbuf));
                    try
                    {
                        JarEntry e;
                        while ((e = jar.getNextJarEntry()) != null)
                        {
                            logger.info(e.getName());
                            File ef = new File(appdir, e.getName());
                            // Each entry name is checked against the app folder, so an entry such
                            // as ../x aborts unpacking with an exception.
                            if (!isInside(appdir, ef)) throw new Exception("Имя файла недопустимо!");
                            if (e.isDirectory())
                            {
                                if (!ef.exists()) ef.mkdirs();
                            }
                            else
                            {
                                ef.getParentFile().mkdirs();
                                FileOutputStream out = new FileOutputStream(ef);
                                try
                                {
                                    int r;
                                    byte[] buf1 = new byte[1024];
                                    while (jar.available() > 0 && (r = jar.read(buf1)) > 0)
                                        out.write(buf1, 0, r);
                                }
                                finally
                                {
                                    out.close();
                                }
                            }
                            jar.closeEntry();
                        }
                    }
                    finally
                    {
                        jar.close();
                    }
                }
            }
            finally
            {
                appf.close();
            }
            // Once unpacking finishes without an exception, the downloaded executable is deleted
            // and only the extracted files remain.
            app.delete();
        }
        // попытка добыть файл
        File f = new File(appdir, path);
        if (!isInside(appdir, f)) return null;
        if (f.exists() && !f.isDirectory()) return f;
        return null;
    }

    /**
     * Compares canonical paths, which resolve '..' and symbolic links. f counts as inside when it
     * equals base or starts with base plus a separator, so with base /a/b the path /a/b/c passes
     * but /a/bc does not.
     */
    private static boolean isInside(File base, File f) throws IOException
    {
        String b = base.getCanonicalPath();
        String p = f.getCanonicalPath();
        if (p.equals(b)) return true;
        return p.startsWith(b.endsWith(File.separator) ? b : b + File.separator);
    }

    private static DistribControl getDistribControlByPath(String path) throws Exception
    {
        // findUriPath picks a key for the request path among the registered URI paths. A null
        // result means no distribution serves this URI.
        String key = zalratro.http.servlet.gwas.WebAppManager.findUriPath(uripathMap.keySet(), path);
        if (key == null) throw new Exception("Дистрибутив не найден");
        DistribControl t = getControl(uripathMap.get(key));
        t.checkStatus();
        return t;
    }

    private static DistribControl getDistribControl(String id) throws Exception
    {
        DistribElement i = idMap.get(id);
        if (i == null) throw new Exception(String.format("Дистрибутив с идентификатором %s не найден", id));
        // A new DistribControl is built from the stored element, and its status is checked before
        // it is returned.
        DistribControl t = getControl(i);
        t.checkStatus();
        return t;
    }

    /**
     * Nothing is cached: each call constructs a DistribControl from the element's id and location.
     */
    private static DistribControl getControl(DistribElement el)
    {
        return new DistribControl(el.id, el.getLocation());
    }

    // хранилище реквизитов
    private static final Hashtable<String, DistribElement> idMap = new Hashtable<String, DistribElement>();
    /**
     * uripathMap is keyed by the configured URI path of elements that got a web app, while idMap
     * holds every element that parsed, keyed by id. Both are static, are filled only by init, and
     * are shared by all instances and by getResource; Hashtable synchronizes each single get or
     * put.
     */
    private static final Hashtable<String, DistribElement> uripathMap = new Hashtable<String, DistribElement>();

    private static final Logger logger = LoggerFactory.getLogger(DistribManagerImpl.class);

}
