/*
 * A location that falls back from the file system to the class path. When no file exists under the
 * data path, the same name is looked up through the class loader under relativePath. It also keeps
 * an XML association element and copies param children of an element into the location's
 * properties.
 */
package ServiceClass;

import java.net.URL;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class GResourceLocationExt extends GResourceLocation {
    private String relativePath = null;
    private Element association = null;

    public GResourceLocationExt(ClassLoader classLoader) {
        super(classLoader);
    }

    public Element getAssociation() {
        return association;
    }

    public void setAssociation(Element association) {
        this.association = association;
    }

    public void setRelativePath(String relativePath) {
        this.relativePath = relativePath;
        }

    public String getRelativePath() {
        return relativePath;
        }

    /**
     * Если ресурс не найден в файловой системе, он ищется
     * через загрузчик классов по пути relativePath/name
     */
    @Override
    public URL getLocalResource(String name) throws Exception {
        // Example: with relativePath "components/fck", a name "editor.js" missing on disk leads to
        // classLoader.getResource("components/fck/editor.js"). A null name looks up relativePath
        // itself.
        URL url = super.getLocalResource(name);
        if (url == null && relativePath != null) {
            String tmp = relativePath;
            if (name != null) {
                tmp += ("/" + name);
            }
            url = classLoader.getResource(tmp);
        }
        return url;
        }

    protected void loadPropertys(Element node) {
        NodeList nd = node.getChildNodes();
        for(int i=0; i < nd.getLength(); i++) {
            if(nd.item(i).getNodeType() == Node.ELEMENT_NODE) {
                Element elem = (Element)nd.item(i);
                // Only element children named param, in any letter case, are read. With a value
                // attribute the string is stored; otherwise the element itself is stored, so
                // readers of that property must handle both types.
                if(elem.getNodeName().equalsIgnoreCase("param")) {
                    if (elem.hasAttribute("value")) {
                        setProperty(elem.getAttribute("name"), elem.getAttribute("value"));
                    }
                    else {
                        setProperty(elem.getAttribute("name"), elem);
                        }
                    }
                    }
                }

            }
}
