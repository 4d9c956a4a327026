/*
 * Adds in-place editing to a static text resource. A request with mode=commit moves the source
 * file to a .bak copy and saves the posted text_page in its place; mode=rollback copies that .bak
 * back; both then reload and render the resource. Only users listed in the location's editors
 * element may do either. load must run first so the editor list is filled and the source file name
 * is known.
 */
package ServiceClass;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.util.HashSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class GStaticHTMLResourceExt extends GStaticHTMLResource {

    private static final Logger logger = LoggerFactory.getLogger(GStaticHTMLResourceExt.class);

    public final static int ST_TEXT_MODE_NONE     = 0;
    public final static int ST_TEXT_MODE_COMMIT   = 2;
    public final static int ST_TEXT_MODE_ROLLBACK = 3;
    public final static int ST_TEXT_MODE_CANCEL   = 4;
    /**
     * User names allowed to commit or roll back, filled by load; ! or % stands for any named user.
     */
    private HashSet<String> editors = new HashSet<String>();

    /**
     * Mode of the latest request handled by this instance.
     */
    private int mode = ST_TEXT_MODE_NONE;


    @Override
    public void load() throws Exception {
        super.load();

        // infcfg.xml must be present next to the resource even when a plain file is served, or
        // load fails.
        URL url = getLocalResource("infcfg.xml");
        if ( url == null ) {
            throw new Exception("infcfg.xml not found");
        }
        // Each element child named user, in any letter case, adds its name attribute.
        Element tmp = (Element)getLocation().getProperty("editors");
        if (tmp != null) {
            NodeList nd = tmp.getChildNodes();
            for (int i = 0; i < nd.getLength(); i++) {
                if (nd.item(i).getNodeType() == Node.ELEMENT_NODE) {
                    Element elem = (Element)nd.item(i);
                    if (elem.getNodeName().equalsIgnoreCase("user"))
                        editors.add(elem.getAttribute("name"));
                }
            }
        }
    }

    /**
     * An exact match always grants access; for users other than an empty name or *, a ! or % entry
     * grants it too. Example: editors {%} let user operator edit but not a request without a
     * session user, which is checked as *.
     */
    private boolean isEditable(String user) {
        boolean found = editors.contains(user);
        if (!found && !user.equals("") && !user.equals("*")) {
            found = editors.contains("!") || editors.contains("%");
        }
        return found;
    }

    @Override
    public void writeToResponse(HttpServletRequest request, HttpServletResponse response) throws Exception {
        mode = makeMode(request);
        // Without a userInfo session attribute the user is checked as *.
        GUserInfo user = (GUserInfo)request.getSession().getAttribute("userInfo");

        switch (mode) {
        case ST_TEXT_MODE_COMMIT:
            logger.info("resource commit");
            if ( !isEditable(user == null ? "*" : user.userName) )
                throw new Exception("Ошибка доступа к ресурсу в режиме фиксации изменений");
            saveTextResource(request.getParameter("text_page"));
            // Reloading after the file changes makes the rendered content the new text.
            load();
            super.writeToResponse(request, response);
            break;
        case ST_TEXT_MODE_ROLLBACK:
            logger.info("resource rollback");
            if ( !isEditable(user == null ? "*" : user.userName) )
                throw new Exception("Ошибка доступа к ресурсу в режиме отката изменений");
            restoreTextResource();
            load();
            super.writeToResponse(request, response);
            break;
        case ST_TEXT_MODE_CANCEL:
            super.writeToResponse(request, response);
            break;
        case ST_TEXT_MODE_NONE:
        default:
            super.writeToResponse(request, response);
            break;
        }
    }

    /**
     * Matches the mode parameter ignoring case; a missing or unknown value means plain rendering.
     */
    private int makeMode(HttpServletRequest request) {
        String sm = request.getParameter("mode");
        if (sm == null || sm == "")
            return ST_TEXT_MODE_NONE;
        else {
            if (sm.equalsIgnoreCase("commit"))
                return ST_TEXT_MODE_COMMIT;
            else if (sm.equalsIgnoreCase("rollback"))
                return ST_TEXT_MODE_ROLLBACK;
            else if (sm.equalsIgnoreCase("cancel"))
                return ST_TEXT_MODE_CANCEL;
            else
                return ST_TEXT_MODE_NONE;
        }
    }

    /**
     * Keeps one backup level: the old .bak is deleted, the current file is renamed to .bak, and
     * the text is written in the file charset, with null giving an empty file. A rollback
     * therefore returns to the version before the latest commit. The resource URL must use the
     * file scheme for new File(URI).
     */
    private void saveTextResource(String txt) throws Exception  {
        File fsrc = new File(getLocation().getLocalResource(getSrcFileName()).toURI());
        File fbak = new File(getBackFileName(fsrc.getAbsolutePath()));

        logger.info("source: " + fsrc );
        logger.info("backup: " + fbak );

        if ( fbak.exists() && !fbak.delete() )
            throw new IOException("Ошибка записи (delete backup copy)");
        if ( !fsrc.renameTo(fbak) )
            throw new IOException("Ошибка записи (renameTo)");

        OutputStreamWriter writer = new OutputStreamWriter(
                new FileOutputStream(fsrc), getFileCharset());
        try {
            writer.write(txt != null ? txt : "");
        } finally {
            writer.close();
        }
    }

    /**
     * With no backup nothing changes. Otherwise the backup is copied byte for byte over the
     * source, which is created if missing, and the backup stays, so repeated rollbacks give the
     * same file.
     */
    private void restoreTextResource() throws Exception {
        File fsrc = new File(getLocation().getLocalResource(getSrcFileName()).toURI());
        File fbak = new File(getBackFileName(fsrc.getAbsolutePath()));

        if ( !fbak.exists() ) {
            return;
        }
        if (!fsrc.exists()) {
            if (!fsrc.createNewFile()) {
                throw new IOException("Ошибка создания файла (createNewFile)");
            }
        }

        FileInputStream input = new FileInputStream(fbak);
        byte[] buf;
        try {
            buf = new byte[input.available()];
            input.read(buf);
        } finally {
            input.close();
        }

        FileOutputStream output = new FileOutputStream(fsrc);
        try {
            output.write(buf);
        } finally {
            output.close();
        }
    }

    /**
     * Replaces everything from the last dot of the path with .bak, or appends .bak when there is
     * no dot. Example: /data/page.html gives /data/page.bak.
     */
    private String getBackFileName(String source) {
        int dot_idx;
        if ( (dot_idx = source.lastIndexOf('.')) >= 0) {
            return source.substring(0, dot_idx) + ".bak";
        } else {
            return source + ".bak";
        }
    }

}
