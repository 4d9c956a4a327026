/*
 * Serves a directory tree under this resource's data location by mapping each request path to a
 * resource location that is built on first use. writeToResponse normalizes the path, then takes a
 * cached location or resolves a new one, and hands the request to the resource that location
 * builds. Resolution keeps paths inside the base directory, then picks the resource kind. An
 * infcfg.xml in a directory decides it; otherwise the first index file found is used, and a plain
 * file is served as is. A cached entry is dropped on the next request once its file has gone from
 * disk.
 */
package ServiceClass;

import Servlets.HttpError;
import Servlets.RequestInfo;

import zalratro.utils.XmlUtils;

import java.io.File;
import java.nio.file.Path;
import java.util.concurrent.ConcurrentHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class FileTreeWrapper extends GResource
{
	private static final Logger logger=LoggerFactory.getLogger(FileTreeWrapper.class);
	
	/**
	 * Nothing is preloaded; every path is resolved lazily on its first request.
	 */
	public void load() throws Exception
	{
	}
	
	public void writeToResponse(HttpServletRequest req, HttpServletResponse res)
		throws Exception
	{
		// The path falls back from the resolved resource path to the servlet path info, then to
		// the empty string, and loses one leading slash, so "/docs/a.html" becomes the key
		// "docs/a.html".
		String path=RequestInfo.getRequestInfo(req).getResourcePath();
		if(path==null)
			path=req.getPathInfo();
		if(path==null)
			path="";
		if(path.startsWith("/"))
			path=path.substring(1);
		
		GResourceLocation location=cache.get(path);
		// A cached location whose file was deleted is evicted and resolved again, which may now
		// end in a 404.
		if(location!=null && !new File(location.getDataLocation()).exists())
		{
			logger.debug("remove resource from cache, path=\""+path+"\"");
			cache.remove(path);
			location=null;
		}
		
		if(location==null)
		{
			logger.debug("resolve resource, path=\""+path+"\"");
			location=resolveResource(path);
			if(location==null)
				throw new HttpError(HttpServletResponse.SC_NOT_FOUND,"\u0420\u0435\u0441\u0443\u0440\u0441 \u043d\u0435 \u043d\u0430\u0439\u0434\u0435\u043d: "+path);
			
			cache.put(path,location);
		}
		
		location.getResource(locator).writeToResponse(req,res);
	}
	
	/**
	 * Keyed by the normalized request path; two concurrent requests may both resolve the same
	 * path, and the later put wins.
	 */
	private Map<String, GResourceLocation> cache=new ConcurrentHashMap<>();
	
	private GResourceLocation resolveResource(String path)
		throws Exception
	{
		File f=new File(getDataLocation(),path);
		// Both paths are normalized before comparing, so "../x" lands outside the base and yields
		// null, hence a 404.
		if(!isWithin(new File(getDataLocation(),""),f))
			return null;
		if(!f.exists())
			return null;
		
		// Each new location copies the cache, client cache and areas settings from this wrapper's
		// own location.
		GResourceLocation location=new GResourceLocation(classLoader);
		location.setAlias(path);
		location.setCache(getLocation().cache);
		location.setClientCache(getLocation().clientCache);
		location.setAreas(getLocation().areas);
		if(tryLoadLocation(f,location))
			return location;
		else
			return null;
	}
	
	private static boolean isWithin(File base, File f)
	{
		Path b=base.toPath().toAbsolutePath().normalize();
		Path p=f.toPath().toAbsolutePath().normalize();
		return p.startsWith(b);
	}
	
	private String appendPathItem(String path, String item)
	{
		if(!path.endsWith("/"))
			path+="/";
		return path+item;
	}
	
	private static final String[] indexFiles={
		"index",
		"index.html",
		"index.htm",
	};
	
	private boolean tryLoadLocation(File f, GResourceLocation location)
		throws Exception
	{
		// A recursive call on an index file overwrites the data location, so the location ends up
		// pointing at the file actually found.
		location.setDataLocation(f.getAbsolutePath());
		
		if(f.isDirectory())
		{
			if(tryLoadConfig(f,location))
				return true;
			
			// Index names are tried in array order; for a directory "docs" holding index.html, the
			// alias becomes "docs/index.html".
			for(String /* RO */ t:indexFiles)
			{
				File f1=new File(f,t);
				if(!f1.exists())
					continue;
				
				if(tryLoadLocation(f1,location)==false)
					continue;
				
				location.setAlias(appendPathItem(location.getAlias(),t));
				return true;
			}
			return false;
		}
		
		location.setClassName(GFileResource.class.getName());
		return true;
	}
	
	protected boolean tryLoadConfig(File dir, GResourceLocation location)
		throws Exception
	{
		File f=new File(dir,"infcfg.xml");
		if(!f.exists() || !f.isFile())
			return false;
		
		Document doc=XmlUtils.loadDocument(f);
		Element root=doc.getDocumentElement();
		{
			// Checks run in a fixed order: transformer attribute, then a CLASS element with a
			// name, then a FileName element. A config matching none returns false, so index files
			// are tried next.
			if(root.hasAttribute("transformer"))
			{
				location.setClassName(GDynamicHTMLResource.class.getName());
				return true;
			}
			
			Element el=XmlUtils.findElementByTagNameIgnoreCase(root,"CLASS");
			if(el!=null && el.hasAttribute("name"))
			{
				String className=el.getAttribute("name");
				// A class that cannot be loaded throws here, and the exception propagates out of
				// writeToResponse.
				Class<?> clazz=classLoader.loadClass(className);
				location.setClassName(getJavaImpl(clazz));
				return true;
			}

			el=XmlUtils.findElementByTagNameIgnoreCase(root,"FileName");
			if(el!=null)
			{
				location.setClassName(GStaticHTMLResource.class.getName());
				return true;
			}
		}
		
		return false;
	}
	
	private String getJavaImpl(Class<?> clazz)
	{
		if(GFormHandler.class.isAssignableFrom(clazz))
			return GFormResource.class.getName();
		
		if(XMLGenerator.class.isAssignableFrom(clazz))
			return GJavaResource.class.getName();
		
		// any other class is served as a web service
		return GWebServiceResource.class.getName();
	}
}
