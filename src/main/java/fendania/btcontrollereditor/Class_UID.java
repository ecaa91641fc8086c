package fendania.btcontrollereditor;

import android.content.Context;
import android.preference.PreferenceManager;

import java.util.UUID;

/**
 * The id of this installation, sent as Uid to the controller site. It is made on the first call
 * and kept in the preferences, so it stays the same on every later call and start.
 */
public class Class_UID {

	private static final String PREF_UID = "sInstallationUid";

	public static synchronized String id(Context context) {
		String sUid = PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_UID, "");
		if (sUid.equals("")) {
			sUid = UUID.randomUUID().toString();
			Tools.SavePrefString(PREF_UID, sUid, context);
		}
		return sUid;
	}
}
