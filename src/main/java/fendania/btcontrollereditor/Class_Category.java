/*
 * Maps numeric category ids from 0 to 16 to display names through getCategoryName, with one switch
 * case per constant. An id outside 0 to 16 gives "". For example, GENSIS (6) gives "Genesis" and
 * KEYBOARD (13) gives the plural "Keyboards".
 */
package fendania.btcontrollereditor;

public class Class_Category {

	/**
	 * The ids do not follow declaration order: NEW is 0, the consoles and MAME take 1 to 12, and
	 * the general groups take 13 to 16.
	 */
	public static final int KEYBOARD = 13;	
	public static final int GAMES = 14;
	public static final int PC = 15;
	public static final int OTHER = 16;
	public static final int NEW = 0;
	
	public static final int NES = 1;
	public static final int SNES = 2;
	public static final int N64 = 3;
	public static final int GBA = 4;
	
	public static final int MASTERSYSTEM = 5;
	public static final int GENSIS = 6;
	public static final int SATURN = 7; 
	public static final int DREAMCAST = 8;
	
	public static final int PSP = 9;
	public static final int PSX = 10;
	public static final int PS2 = 11;
	public static final int MAME = 12;
		
	public static String getCategoryName(int iCategoryID){

		
		String sCategoryName;
		
		switch (iCategoryID){
		
		case NEW:
			sCategoryName = "New";
			break;
		case NES:
			sCategoryName = "Nes";
			break;
			
		case SNES:
			sCategoryName = "Snes";
			break;
		case N64:
			sCategoryName = "N64";
			break;
			
		case GBA:
			sCategoryName = "Gba";
			break;
			
		case PSX:
			sCategoryName = "Psx";
			break;
			
		case PS2:
			sCategoryName = "Ps2";
			break;
			
		case PSP:
			sCategoryName = "Psp";
			break;
			
		case MAME:
			sCategoryName = "Mame";
			break;
			
		case KEYBOARD:
			sCategoryName = "Keyboards";
			break;
		case MASTERSYSTEM:
			sCategoryName = "Master System";
			break;
		case GENSIS:
			sCategoryName = "Genesis";
			break;
		case SATURN:
			sCategoryName = "Saturn";
			break;
		case DREAMCAST:
			sCategoryName = "Dreamcast";
			break;
		case GAMES:
			sCategoryName = "Games";
			break;
		case PC:
			sCategoryName = "PC";
			break;
		case OTHER:
			sCategoryName = "Other";
			break;
		default:
			sCategoryName = "";
		}
		
		return sCategoryName;
	}
}
