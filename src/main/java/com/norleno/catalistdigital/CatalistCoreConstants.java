/*
 * Shared string literals, including the text forms of true and false used as values in database
 * selections.
 */
package com.norleno.catalistdigital;

public class CatalistCoreConstants {

	public static final String EMPTY_STRING = "";
	
	public static final String NULL = "null";
	
	public static final String SPACE = " ";
	
	public static final String SLASH = "/";
	
	public static final String TRUE = "true";
	
	public static final String FALSE = "false";

}
