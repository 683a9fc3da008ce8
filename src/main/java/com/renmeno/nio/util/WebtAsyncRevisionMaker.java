/*
 * Generates the WebtAsyncRevision source file that holds the revision string VersionInfo prints,
 * so it must run before that class is compiled.
 */
package com.renmeno.nio.util;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;

public class WebtAsyncRevisionMaker {
	
	public static final int VERSION_NUMBER = 0x02000301;
	public static final String VERSION_STRING = "2.0.3.1";
	public static final String UTIL_VERSION = "webtutil-8.0.0.0-forJEUS8.1";
	public static final String JEUS_VERSION = "8 FIX#1";
	public static final String WEBT_VERSION = "WebT-7.0.x.x-forJEUS8.0";
	public static final String JDK_VERSION = "JDK1.7, JDK1.8";
	
	public static void main(String[] args) {
		try {
			// Runs only when given exactly one argument, the revision; any other argument count
			// writes nothing.
			if( args.length == 1 ) {
				String org_revision = args[0];
				System.out.println(org_revision);
				// Overwrites the file at a path relative to the working directory, so the tool has
				// to be run from the project root.
				BufferedWriter out = new BufferedWriter(new FileWriter ("src/main/java/com/renmeno/nio/util/WebtAsyncRevision.java", false));
				out.write("package com.renmeno.nio.util;");out.newLine();
				out.write("public class WebtAsyncRevision {");out.newLine();
				out.write("\tpublic static String revision = \"" + org_revision + "\";");out.newLine();
				out.write("}");out.newLine();
				out.close ();
			}
		}
		catch (IOException e){
			e.printStackTrace();
		}
	}
}
