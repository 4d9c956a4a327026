/*
 * Builds an XML listing of the regular files in the directory named by the owner's "browse-dir"
 * property, resolved against the project root. An optional "file-filters" property limits the
 * listing to a comma-separated set of extensions. Each file becomes a "file" element with its
 * name, length, last-modified time and a hidden flag.
 */
package ServiceClass;

import zalratro.utils.Utils;
import zalratro.utils.XmlUtils;

import java.io.File;
import java.io.FileFilter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class GDirListResource extends GAbstractXMLGenerator
{
	public Document getXML(HttpServletRequest request, GResourceLocator locator) throws Exception
	{
		// The owner must be a GStdJavaClassResource; any other owner fails the cast.
		GStdJavaClassResource stdOwner = (GStdJavaClassResource)getOwner();
		String root_path = locator.getProjectRoot();
		String browse_path = stdOwner.getProperty("browse-dir");
		if(browse_path == null)
			throw new Exception("Parameter 'browse-dir' not found");
		
		String ffilter = stdOwner.getProperty("file-filters");
		// Stays null when no filters are set, and listFiles with a null filter returns every
		// entry.
		GDirListResource.BrowseFileFilter browsefilter = null;
		if(ffilter != null)
		{
			browsefilter = new GDirListResource.BrowseFileFilter();
			StringTokenizer st = new StringTokenizer(ffilter, ",");
			while(st.hasMoreTokens())
				browsefilter.addExtension(st.nextToken());
		}
		
		browse_path = Utils.getPath(root_path, browse_path);
		File files[] = (new File(browse_path)).listFiles(browsefilter);
		// listFiles returns null when the path is missing or is not a directory.
		if(files == null)
			throw new Exception("Parameter 'browse-dir' not directory");
		
		Document doc = XmlUtils.newDocument("fullXML");
		Element root = doc.getDocumentElement();
		for(int i = 0; i < files.length; i++)
		{
			if(!files[i].isFile())
				continue;
			
			Element f = doc.createElement("file");
			String fullname = files[i].getName();
			int ex_idx = fullname.lastIndexOf(File.separator);
			if(ex_idx >= 0)
				f.setAttribute("name", fullname.substring(ex_idx));
			else
				f.setAttribute("name", fullname);
			
			if(files[i].isHidden())
				f.setAttribute("hidden", "yes");
			f.setAttribute("length", String.valueOf(files[i].length()));
			// Formatted in the JVM's default time zone, which the pattern prints by its short
			// name.
			String dt = (new SimpleDateFormat("dd.MM.yyyy 'at' HH:mm:ss z")).format(new Date(files[i].lastModified()));
			f.setAttribute("last-modified", dt);
			root.appendChild(f);
		}
		
		return doc;
	}
	
	static class BrowseFileFilter implements FileFilter
	{
		public boolean accept(File f)
		{
			if(f != null)
			{
				if(f.isDirectory())
					return false;
				
				String extension = getExtension(f);
				// Only the key set matters; the stored value is just a non-null marker.
				if(extension != null && filters.get(getExtension(f)) != null)
					return true;
			}
			
			return false;
		}
		
		public String getExtension(File f)
		{
			String filename = f.getName();
			// A name with no dot, a leading dot only, or a trailing dot has no extension:
			// ".profile" and "a." give null, while "A.TXT" gives "txt".
			int i = filename.lastIndexOf('.');
			if(i > 0 && i < filename.length() - 1)
				return filename.substring(i + 1).toLowerCase();
			
			return null;
		}
		
		public void addExtension(String extension)
		{
			// Stored lower-cased to match getExtension; spaces around a token are kept, so " txt"
			// never matches.
			filters.put(extension.toLowerCase(), this);
		}
		
		private Hashtable filters;
		
		BrowseFileFilter()
		{
			filters = new Hashtable();
		}
	}
	
}
