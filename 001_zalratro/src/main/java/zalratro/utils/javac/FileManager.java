/*
 * Captures class files produced by a JavaCompiler in memory, as byte arrays keyed by class name,
 * and forwards every other output kind to the wrapped manager. getStandardFileManager builds the
 * underlying manager, reading sources as Cp1251, with a class path that getDefaultClasspath
 * gathers from the running JVM and its class loaders. After compiling through a FileManager
 * wrapping that manager, getOutputData returns the captured bytes.
 */
package zalratro.utils.javac;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.tools.FileObject;
import javax.tools.ForwardingJavaFileManager;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileManager;
import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.StandardLocation;

public class FileManager extends
		ForwardingJavaFileManager<JavaFileManager> {
	
	/**
	 * Charset passed to the standard file manager for reading source files.
	 */
	public static final String CHARSET = "Cp1251";

	public static StandardJavaFileManager getStandardFileManager(
			JavaCompiler jc) throws IOException {
		List<File> cp = new ArrayList<File>();
		// The separator is escaped because split takes a regular expression.
		for( String x: getDefaultClasspath().split("\\" + File.pathSeparatorChar) )
			cp.add(new File(x)); 
		StandardJavaFileManager fileManager = jc.getStandardFileManager(null,
				null, Charset.forName(CHARSET));
		fileManager.setLocation(StandardLocation.CLASS_PATH, cp);
		return fileManager;
	}

	public FileManager(JavaFileManager fileManager) {
		super(fileManager);
	}

	@Override
	public JavaFileObject getJavaFileForOutput( JavaFileManager.Location location, String className, JavaFileObject.Kind kind, FileObject sibling ) throws IOException {
		switch (kind) {
			case CLASS:
				// Keeps one object per class name; a second request for the same class returns the
				// same object, whose openOutputStream then throws "File already open".
				OutputJavaFileObject f = files.get(className);
				if( f == null ){
					f = new OutputJavaFileObject(className);
					files.put(className, f);
				}
				return f;
			default:
				return super.getJavaFileForOutput(location, className, kind, sibling);
		}
	}
	
	private final Map<String, OutputJavaFileObject> files = new HashMap<String, OutputJavaFileObject>();
	
	/**
	 * Returns a new map; a class whose stream was never opened maps to null.
	 */
	public Map<String, byte[]> getOutputData(){
		Map<String, byte[]> ret = new HashMap<String, byte[]>();
		for( Map.Entry<String, OutputJavaFileObject> t: files.entrySet() )
			ret.put(t.getKey(), t.getValue().getBytes());
		return ret;
	}
	
	private class OutputJavaFileObject extends SimpleJavaFileObject {

		ByteArrayOutputStream buf = null;
		private final String name;
		
		OutputJavaFileObject(String name) {
			super( URI.create("stream:///" + name.replace('.', '/') + Kind.CLASS.extension), Kind.CLASS);
			this.name = name;
		}

		@Override
		public String getName(){
			return name;
		}
		
		@Override
		public OutputStream openOutputStream() throws IOException {
			if(buf != null)
				throw new IOException("File already open");
			return (buf = new ByteArrayOutputStream());
		}
		
		public byte[] getBytes(){
			return buf != null ? buf.toByteArray() : null;
		}

	}
	
	
	/**
	 * Joins java.class.path, then URLClassLoader URLs from the context loader up through its
	 * parents, then sun.boot.class.path when set. Entries may repeat. A URL that cannot be turned
	 * into a File keeps its raw URL path.
	 */
	public static String getDefaultClasspath(){
		StringBuffer buf = new StringBuffer();
		buf = buf.append(System.getProperty("java.class.path"))
				 .append(File.pathSeparatorChar);
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		while (cl != null) {
			if (cl instanceof URLClassLoader) {
				URL[] urls = ((URLClassLoader) cl).getURLs();
				for( int i = 0; urls != null && i < urls.length; i++ ){
					String path = urls[i].getPath();
					try {
						path = new File(urls[i].toURI()).getPath();
					} catch (Exception e) {
						// not a plain file URL; keep the raw path
					}
					buf = buf.append(path).append(File.pathSeparatorChar);
				}
			}
			cl = cl.getParent();
		}
		// This property is absent on some JVMs; the string then ends with a separator.
		String bootClassPath = System.getProperty("sun.boot.class.path");
		if (bootClassPath != null){
			buf.append(bootClassPath);
		}
		return buf.toString();
	}


}
