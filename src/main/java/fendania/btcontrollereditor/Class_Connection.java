package fendania.btcontrollereditor;

import android.app.Activity;
import android.os.Environment;

public class Class_Connection {

	/*
	 * 
	 * Checks that internet connection exists and the external sdcard is mounted
	 * It also checks to ensure that the necessary data folders are created
	 * 
	 * */
	
	public static boolean CheckNetAndSD(Activity mActivity){
		// Stays false unless all three checks pass. They run in order (storage, data folders,
		// network), so only the first failure shows a warning.
		boolean bReturn = false;
	    Tools.stat("CheckNetAndSD", "Checking");
		//Make sure sdcard is mounted
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
			Tools.stat("CheckNetAndSD", "Media Mounted");
			//Make sure app folders are created
			if(Tools.CreateDataFolders()){
				Tools.stat("CheckNetAndSD", "Dirs Exist");
				if(Tools.IsConnected(mActivity)){
					Tools.stat("CheckNetAndSD", "Internet Connected");
					bReturn = true;
				}else{
					Class_Warning.Show(mActivity,"No internet connection found");
				}
			}else{
				Class_Warning.Show(mActivity,mActivity.getResources().getString(R.string.error_while_accessing_sdcard_warning));
			}
		}else{
			Class_Warning.Show(mActivity,mActivity.getResources().getString(R.string.no_storage_warning));
			
		}
		return bReturn;
	}
	
}
