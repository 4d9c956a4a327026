/*
 * Compiles one Java source file from a given directory with the JDK's system compiler and writes
 * the class file into that same directory. compile throws if no compiler is available, or if
 * compilation fails, with the collected compiler output as the message. The static variant builds
 * the compiler from a data location path.
 */
package ServiceClass;

import zalratro.utils.javac.FileManager;

import java.io.File;
import java.io.StringWriter;
import java.util.Arrays;

import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.StandardLocation;
import javax.tools.ToolProvider;

public class FileJavaCompiler{
  final File dir;

  public FileJavaCompiler(File dir){
    this.dir=dir;
  }

  public void compile(String className) throws Exception {
    JavaCompiler jc=ToolProvider.getSystemJavaCompiler();
    if ( jc==null )
      throw new Exception("Java-компилятор не установлен");
    StandardJavaFileManager fileManager = FileManager.getStandardFileManager(jc);
    fileManager.setLocation(StandardLocation.SOURCE_PATH,Arrays.asList(new File[]{dir}));
    fileManager.setLocation(StandardLocation.CLASS_OUTPUT,Arrays.asList(new File[]{dir}));
    JavaFileObject src=fileManager.getJavaFileForInput(StandardLocation.SOURCE_PATH,className,JavaFileObject.Kind.SOURCE);
    StringWriter out=new StringWriter();
    // The class name is resolved against the source path, so a.B maps to a/B.java under dir.
    Boolean result=jc.getTask(out, fileManager, null, null, null,Arrays.asList(new JavaFileObject[]{src})).call();
    if ( result==null || !result )
      throw new Exception(out.toString());
  }

  public static void compile(String dataLocation,String className) throws Exception {
    new FileJavaCompiler( new File(dataLocation) ).compile(className);
  }
  
}
