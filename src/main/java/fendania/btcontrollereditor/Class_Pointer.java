/*
 * Keeps an ordered list of key characters held down by one pointer. Reads past the end return an
 * empty string, and removals past the end do nothing.
 */
package fendania.btcontrollereditor;

import java.util.ArrayList;

public class Class_Pointer {

	private ArrayList<String> lKeyCharList = new ArrayList<String>();

	public Class_Pointer(){
		
	}
	
	public Class_Pointer(String sKeyCharacter){
		AddKeyDown(sKeyCharacter);
	}
	
	public void AddKeyDown(String sKeyCharacter){
		lKeyCharList.add(sKeyCharacter);
	}

	public String GetKeyDown(int iPosition){
		if(iPosition < lKeyCharList.size()){
			return lKeyCharList.get(iPosition);
		}
		return "";
	}

	public int GetSize(){
		return lKeyCharList.size();
	}

	/**
	 * Only the upper bound is checked, so a negative index still throws.
	 */
	public void ClearKeyDown(int j) {
		if(j < lKeyCharList.size()){
			lKeyCharList.remove(j);
		}
	}
	
}
