/*
 * Prints the library's version banner, including the build revision from the generated
 * WebtAsyncRevision class, and returns the version as a string.
 */
package com.renmeno.nio.util;

public class VersionInfo {

	public static final int VERSION_NUMBER = 0x02000301;
	
	public static void main(String[] args)
	{
		System.out.println("Java CS NIO Library for webtAsync-2.0.3.1-r" + WebtAsyncRevision.revision);
		System.out.println(" for JDK1.7, JDK1.8");
		System.out.println(" for webtutil-8.0.0.0-forJEUS8.1");
		System.out.println(" for WebT-7.0.x.x-forJEUS8.0");
		System.out.println(" [for JEUS8 FIX#1]");
	}
	
	public static String version(){
		return "2.0.3.1";
	}
}
