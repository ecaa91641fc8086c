/*
 * Holds one controller entry from the site's list: its name, author, description, counts,
 * category, zip folder and size. The constructor builds the full-size image, small image and XML
 * addresses from fixed bases, then checks whether the XML already sits in the local controller
 * folder. CheckIfNew is a separate call that needs a Context; it compares the availability date
 * with the stored last-update time to flag fresh entries.
 */
package fendania.btcontrollereditor;

import android.content.Context;
import android.preference.PreferenceManager;

import java.io.File;
import java.util.GregorianCalendar;

public class Class_ControllerDetails {

	String sControllerName = "";
	String sCreatedBy = "";
	String sControllerImageURL = "";
	String sControllerImageSmallURL = "";
	String sControllerXMLURL = "";
	String sDescription = "";
	String sMadeAvailableDate = "";

	int iDownloads = 0;
	int iThumbsUp = 0;
	int iThumbsDown = 0;

	int iCategoryID = -1;
	String sZipFolderName = "";

	int iImgXmlFileSize = 0; 

	boolean bDownloaded = false;
	boolean bNew = false;

	public Class_ControllerDetails(String _sControllerName, 
			String _sCreatedBy, 
			String _sControllerXMLURL, 
			String _sDescription, 
			int _iDownloads, 
			int _iThumbsUp, 
			int _iThumbsDown, 
			String _sMadeAvailableDate, 
			int _iCategoryID, 
			String _sZipFolderName,
			int _iImgXmlFileSize){
		sControllerName = _sControllerName;
		sCreatedBy = _sCreatedBy;
		// For a zip folder "abc" and name "Pad" this gives BTWebSiteImageURL +
		// "?controllerid=abc&imagefilename=Pad.png"; the small image uses the same folder with a
		// fixed small.png.
		sControllerImageURL = Constants.BTWebSiteImageURL + "?controllerid=" + _sZipFolderName + "&imagefilename=" + _sControllerName + ".png";
		sControllerImageSmallURL = Constants.BTWebSiteImageURL + "?controllerid=" + _sZipFolderName + "&imagefilename=small.png";
		sControllerXMLURL = Constants.BTWebSiteControllerBase + _sControllerXMLURL;
		sDescription = _sDescription;
		iDownloads = _iDownloads;
		iThumbsUp = _iThumbsUp;
		iThumbsDown = _iThumbsDown;
		sMadeAvailableDate = _sMadeAvailableDate;
		iCategoryID = _iCategoryID;
		sZipFolderName = _sZipFolderName;
		iImgXmlFileSize = _iImgXmlFileSize;
		CheckIfDownloaded();
	}

	public void CheckIfNew(Context mContext){
		// With no stored lLastUpdate the value is 0, the epoch, so any readable availability date
		// after it counts as new.
		long lLastUpdate = PreferenceManager.getDefaultSharedPreferences(mContext).getLong("lLastUpdate", 0);
		GregorianCalendar calLastUpdate = new GregorianCalendar();
		GregorianCalendar calMadeAvailableDate = new GregorianCalendar();
		
		//create a new date from the "yyyy-mm-dd" availability string
		try{
			calLastUpdate.setTimeInMillis(lLastUpdate);
			String[] sDates = sMadeAvailableDate.split("-");
			// Calendar months start at 0, so a month part of 3 is set as 2; the time of day stays
			// that of the moment the calendar was created. Fewer than three parts, or a
			// non-number, throws and is caught below.
			calMadeAvailableDate.set(Integer.parseInt(sDates[0]), Integer.parseInt(sDates[1])-1, Integer.parseInt(sDates[2]));
		}catch(Exception ex){
			// A date that cannot be read marks nothing new.
			ex.printStackTrace();
			return;
		}
		
		//if the last update is before the date, then it's brand new
		if(calMadeAvailableDate.after(calLastUpdate)){
			// bNew is only ever set to true here and never cleared by this class.
			bNew = true;
		}
	}

	public boolean CheckIfDownloaded(){
		// The expected local file is the controller name plus ".xml" under
		// Tools.strBTControllerDir; the result is also kept in bDownloaded.
		File f = new File(Tools.strBTControllerDir + sControllerName + ".xml");
		bDownloaded =  f.exists();
		return bDownloaded;
	}
}
