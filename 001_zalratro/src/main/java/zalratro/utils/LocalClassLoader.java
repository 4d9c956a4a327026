/*
 * Loads classes child-first: a name is looked up among classes this loader already defined, then
 * in raw bytes queued by addClassData, then as a .class file under the added directories, and only
 * then through the parent loader. Bytes become classes lazily on first request and are cached by
 * their binary name, with lookup and definition done under the loader's own lock.
 */
package zalratro.utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.tools.JavaFileObject;

public class LocalClassLoader extends ClassLoader {
    private final List<File> classPath = new ArrayList<File>();
    private final Map<String, Class<?>> classMap = new HashMap<String, Class<?>>();
    private final Map<String, byte[]> classData = new HashMap<String, byte[]>();

    public LocalClassLoader(ClassLoader parent) {
        super(parent);
    }

    public LocalClassLoader() {
        this(Thread.currentThread().getContextClassLoader());
    }

    public void addClassPath(String path) {
        addClassPath(new File(path));
    }

    public void addClassPath(File dir) {
        classPath.add(dir);
    }

    public synchronized Class<?> registerClass(byte[] classBytes) {
        // Passing a null name lets the bytes supply the class name, so the cache key comes from
        // the bytes, not from the caller.
        Class<?> t = defineClass(null, classBytes, 0, classBytes.length);
        classMap.put(t.getName(), t);
        return t;
    }

    public synchronized void addClassData(String name, byte[] classBytes) {
        classData.put(name, classBytes);
    }

    @Override
    protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        Class<?> t = classMap.get(name);
        if (t == null) {
            byte x[] = classData.get(name);
            // Queued bytes are defined on the first request only; later requests hit classMap,
            // where registerClass stored the result.
            if (x != null) {
                return registerClass(x);
            }

            // искать в списке папок
            String pathName = name.replaceAll("\\.",
                    "\\" + File.separatorChar)
                    + JavaFileObject.Kind.CLASS.extension;
            // A name such as a.b.C becomes a/b/C.class, or a\b\C.class on Windows, where the added
            // backslash keeps replaceAll from reading the separator as an escape; the first
            // directory holding the file wins, and a file that fails to read is skipped for the
            // next directory.
            for (File dir : classPath) {
                File f = new File(dir, pathName);
                if (f.exists() && f.isFile()) {
                    try {
                        t = registerClass(Utils.loadBytes(f));
                        break;
                    } catch (IOException e) {
                        // Нельзя сделать isFile()==true, а потом exception !!!
                    }
                }
            }
        }
        if (t == null) {
            // Only names unknown to both maps and all directories reach the parent loader.
            t = super.loadClass(name, resolve);
        }
        return t;
    }
}
