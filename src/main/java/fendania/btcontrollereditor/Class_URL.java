package fendania.btcontrollereditor;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class Class_URL {

	/*	Take in a url string and find the resolved redirect for it.
	 * 	This should be able to take in any type of URL but be aware that a bad 
	 * 	connection can cause big problems, like blocking the gui. So, this 
	 * 	should be used in backgound services.
	 * 
	 */
	public static URL resolveURLRedirect(String strUrl){
		URL secondURL = null;
		try {
			URL url = new URL(strUrl);
			HttpURLConnection ucon = (HttpURLConnection) url.openConnection(); // open a new connection to the url that you've entered.
			ucon.setInstanceFollowRedirects(false); // do not follow redirects automatically
			// With no Location header, new URL(null) throws MalformedURLException, which leads to
			// the fallback below.
			secondURL = new URL(ucon.getHeaderField("Location"));  // the "Location" header holds the redirect target
			
		}
		catch (MalformedURLException e) {
			e.printStackTrace();
			Tools.stat("Class_URL", "Error resolving url redirect");
		}
		catch (IOException e) {
			e.printStackTrace();
			Tools.stat("Class_URL", "Error resolving url redirect");
		}
		// Any failure falls back to the fixed base URL, so callers get null only if that literal
		// fails to parse.
		if(secondURL == null){
			try {
				secondURL = new URL("http://controllers.example");
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
		}
		return secondURL;
	}
	
}
