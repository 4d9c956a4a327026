/*
 * Runs FileJavaCompiler, created with the relative path "2", on the name "Test".
 */
package zalratro.utils.javac;

import ServiceClass.FileJavaCompiler;

import java.io.File;

public class Main {
	
	public static void main( String... args ) throws Exception {
		FileJavaCompiler jc = new FileJavaCompiler(new File("2"));
		jc.compile("Test");
	}

}
