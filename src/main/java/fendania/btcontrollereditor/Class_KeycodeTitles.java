/*
 * Fixed display titles for the key code groups, in order, ending with ALL.
 */
package fendania.btcontrollereditor;

public final class Class_KeycodeTitles {

    public static final String[] KEYCODETITLES = {
        "DPAD", 
        "CONTROLLER", 
        "NUMPAD",
        "LETTERS",
        "NUMBERS",
        "SYMBOLS",
        "SYSTEM",
        "OTHER",
        "ALL"
        };
	
}
