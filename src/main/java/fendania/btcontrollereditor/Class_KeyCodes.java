/*
 * Two static string arrays for key codes, both null until assigned.
 */
package fendania.btcontrollereditor;

public class Class_KeyCodes {
	public static String[] sKeyCodesHexChars;

	public static String[] sKeyCodeArrayValues;

}
