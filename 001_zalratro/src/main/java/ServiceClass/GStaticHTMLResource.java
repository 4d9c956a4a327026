/*
 * Loads a static text resource by reading a file's characters, decoded with fileCharset, into the
 * base class; the charset defaults to koi8-r. The file is the data location itself when that is an
 * existing regular file, otherwise the one named by FileName in an infcfg.xml config. Location
 * properties and config attributes set the content type, output charset and file charset.
 */
package ServiceClass;

import zalratro.utils.MimeMap;
import zalratro.utils.XmlUtils;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import org.w3c.dom.Element;

public class GStaticHTMLResource extends StaticHTMLResource {
    private String srcFileName = null;
    private boolean simpleReg = false;

    private String fileCharset = DEFAULT_FILE_CHARSET;

    public static final String DEFAULT_FILE_CHARSET = "koi8-r";

    public String getFileCharset() {
        return fileCharset;
    }

    @Override
    public void load() throws Exception {
    	String value = null;

        // Location properties are read first; on the config path loadConfig then sets fileCharset
        // again, replacing this value with the attribute or the default.
        value = (String)getLocation().getProperty("file-charset");
        if (value != null) this.fileCharset = value;

        value = (String)getLocation().getProperty("charset");
        if (value != null)
            setCharset(value);

        boolean ct_found = false;

        value = (String)getLocation().getProperty("content-type");
        if (value != null) {
            setContentType(value);
            ct_found = true;
        }

        File f = new File(getDataLocation());

        // For a plain file the content type comes from its name through MimeMap, unless a
        // content-type property was given.
        simpleReg = (f.exists() && f.isFile());

        if (simpleReg) {
            srcFileName = f.getName();
            if (!ct_found) {
                setContentType(MimeMap.getContentTypeFor(srcFileName, getContentType()));
            }
        } else {
            loadConfig(XmlUtils.loadDocument(getLocalResource("infcfg.xml")));
        }

        if (simpleReg) {
            // The location's data location becomes the file's parent so the bare file name
            // resolves against it; the finally block resets it to getDataLocation() even when the
            // lookup throws.
            getLocation().setDataLocation(f.getParent());
        }

        InputStream stream;
        try {
			stream = getLocalResourceAsStream(srcFileName);
			if (stream == null)
				throw new Exception("Stream don't make");
        } finally {
            if (simpleReg) {
                getLocation().setDataLocation(getDataLocation());
            }
        }

        Reader r = new InputStreamReader(stream, this.fileCharset);
        try {
            loadChars(r);
        } finally {
            r.close();
        }
    }

	@Override
    protected void loadConfig(Element root) throws Exception {

        super.loadConfig(root);

        Element tmp = XmlUtils.findElementByTagNameIgnoreCase(root, "FileName");
        if (tmp == null)
            throw new Exception("element not found: FileName");

        srcFileName = XmlUtils.getTextContent(tmp);

        if (root.hasAttribute("content-type"))
            setContentType(root.getAttribute("content-type"));

        if (root.hasAttribute("charset"))
            setCharset(root.getAttribute("charset"));

        this.fileCharset = root.hasAttribute("file-charset")
        		? root.getAttribute("file-charset") : DEFAULT_FILE_CHARSET;
    }

    public String getSrcFileName() {
        return srcFileName;
    }

    public void setSrcFileName(String srcFileName) {
        this.srcFileName = srcFileName;
    }

}
