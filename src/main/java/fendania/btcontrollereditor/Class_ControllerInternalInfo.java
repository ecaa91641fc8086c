/*
 * Keeps a shared static list of controller details parsed from a comma-separated list file.
 * KeepControllerList writes the site's response to a temporary file in the app's private files
 * folder, replaces the old list with it, then calls LoadSavedControllerListIntoMemory, which
 * clears and refills lControllers. The lookup and setter methods then search that list by exact,
 * case-sensitive controller name and act on the first match only.
 */
package fendania.btcontrollereditor;

import android.app.Activity;
import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class Class_ControllerInternalInfo {

	/**
	 * Shared by every caller; its contents are replaced only when a list file exists, so a missing
	 * file leaves the previous entries in place.
	 */
	public static ArrayList<Class_ControllerDetails> lControllers = new ArrayList<Class_ControllerDetails>();

	/**
	 * Loads data from a flat file populated with the most recent controller 
	 * list.
	 * 
	 * @see Class_ControllerDetails
	 */
	public static void LoadSavedControllerListIntoMemory(File dir){

		Tools.stat("LoadSavedControllerListIntoMemory", "Loading controller list file");
		File fControllerList = new File(dir + "/" + "controllerList.txt");

		if(fControllerList.exists()){
			InputStream instream = null;
			InputStreamReader inputreader = null;
			BufferedReader buffreader = null;
			try {
				// Cleared before reading, so a read error partway through leaves only the lines
				// parsed so far.
				lControllers.clear();
				String line;
				instream = new FileInputStream(fControllerList);

				// if file the available for reading
				if (instream != null) {

					// prepare the file for reading
					inputreader = new InputStreamReader(instream);
					buffreader = new BufferedReader(inputreader);

					// read every line of the file into the line-variable, on line at a time
					while (( line = buffreader.readLine()) != null) {
						// Expected line layout after the leading tag: name, author, XML path,
						// description, downloads, thumbs up, thumbs down, availability date,
						// category id, zip folder, size — twelve fields in all.
						if(line.startsWith("C")) {
							String[] strItem = line.split(",");
							// Lines with fewer than twelve fields are skipped without a message.
							if(strItem.length > 11){
								try{
									// A bad number throws inside this inner try, so only that one
									// line is dropped and reading goes on. Each new entry also
									// checks the disk for its downloaded XML.
									Class_ControllerDetails ControllerInfoTmp = new Class_ControllerDetails(strItem[1], strItem[2], strItem[3], strItem[4], Integer.parseInt(strItem[5]), Integer.parseInt(strItem[6]), Integer.parseInt(strItem[7]), strItem[8], Integer.parseInt(strItem[9]), strItem[10], Integer.parseInt(strItem[11]));
									lControllers.add(ControllerInfoTmp);
								}catch(Exception e){
									e.printStackTrace();
								}	
							}
						}
					}
				}

				if(buffreader != null){
					buffreader.close();
				}
				if(inputreader != null){
					inputreader.close();
				}
				if(instream != null){
					instream.close();
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Tools.stat("LoadSavedControllerListIntoMemmory", "Done");
	}



	/**
	 * Keeps the site's controller list as controllerList.txt in the files folder (written to
	 * controllerList.tmp first, then renamed over the old list) and reloads it into memory.
	 */
	public static void KeepControllerList(Context context, String strControllerListResponse){
		try
		{
			FileOutputStream outputStream;
			// MODE_PRIVATE replaces any earlier temp file and writes into the same folder that
			// getFilesDir() returns below.
			outputStream = context.openFileOutput("controllerList.tmp", Activity.MODE_PRIVATE);
			// getBytes uses the platform default charset, the same one the InputStreamReader in
			// the loader uses.
			outputStream.write(strControllerListResponse.getBytes());
			outputStream.close();
			Tools.stat("Ion", "Controllers written to internal");

			File fOldFile = new File(context.getFilesDir() + "/controllerList.txt");
			if (fOldFile.exists())
			{
				// The old list is deleted first so the rename below has no existing target in its
				// way.
				fOldFile.delete();
			}
			File f = new File(context.getFilesDir() + "/controllerList.tmp");
			if (f.exists())
			{
				Tools.stat("Ion", "Temp Controller List exists, renaming to final");
				f.renameTo(new File(context.getFilesDir() + "/controllerList.txt"));
			}
		} catch (Exception e)
		{
			Tools.stat("Ion", "Error: " + e.getMessage());
			e.printStackTrace();
		}

		Tools.stat("Ion", "Cleearing controller list");
		// Runs even when writing failed, so memory then reflects whichever list file is on disk.
		Class_ControllerInternalInfo.LoadSavedControllerListIntoMemory(context.getFilesDir());
	}

	/*
	 * Gets details for a controller specified by the ControllerName
	 * 
	 * @return Class_ControllerDetails
	 * */
	public static Class_ControllerDetails GetControllerDetailsByXMLName(String sXMLName){
		if(lControllers != null){
			for(int i=0; i<lControllers.size(); i++){
				// Returns the first entry whose name equals sXMLName exactly; null when there is
				// no match.
				if(lControllers.get(i).sControllerName.equals(sXMLName)){
					return lControllers.get(i);
				}
			}
		}
		return null;
	}

	public static void SetDownloadCount(String strControllerName, int iDownloadCount){
		for(int i=0; i<lControllers.size(); i++){
			if(lControllers.get(i).sControllerName.equals(strControllerName)){
				lControllers.get(i).iDownloads = iDownloadCount;
				// Also rechecks bDownloaded, so a download count update picks up a newly saved XML
				// file.
				lControllers.get(i).CheckIfDownloaded();
				break;
			}
		}
	}

	/**
	 * Does nothing when no entry has that name.
	 */
	public static void SetThumbsUpCount(String strControllerName, int iThumbsUpCount){
		for(int i=0; i<lControllers.size(); i++){
			if(lControllers.get(i).sControllerName.equals(strControllerName)){
				lControllers.get(i).iThumbsUp = iThumbsUpCount;
				break;
			}
		}
	}

	public static void SetThumbsDownCount(String strControllerName, int iThumbsDownCount){
		for(int i=0; i<lControllers.size(); i++){
			if(lControllers.get(i).sControllerName.equals(strControllerName)){
				lControllers.get(i).iThumbsDown = iThumbsDownCount;
				break;
			}
		}
	}



}
