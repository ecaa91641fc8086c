/*
 * Hosts a full-screen MainGamePanel, sized from Tools' stored screen width and height, as the
 * whole content of this activity. A result that arrives under the KEYCODE_SELECT request code
 * passes the chosen key code to that panel, and the menu key asks the panel to show its settings
 * menu.
 */
package fendania.btcontrollereditor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

public class Activity_ControllerBuilder extends Activity {
	private static final int KEYCODE_SELECT = 1336;
	private static final String TAG = Activity_ControllerBuilder.class.getSimpleName();
	
	private MainGamePanel mgp;
    
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
    	
        super.onCreate(savedInstanceState);
        // The title feature has to be requested before setContentView, because Android rejects
        // window features once the content has been installed.
        requestWindowFeature(Window.FEATURE_NO_TITLE); 
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
            WindowManager.LayoutParams.FLAG_FULLSCREEN);
        Tools.stat(TAG, "onCreate: starting MainGamePanel");
        mgp = new MainGamePanel(this, Tools.intScreenWidth, Tools.intScreenHeight);
        Tools.stat(TAG, "onCreate: MainGamePanel done");
        setContentView(mgp);
        Tools.stat(TAG, "Content View set");
        
        
    }
	 @Override
	 protected void onActivityResult (int requestCode, int resultCode, Intent data) {
		 Tools.stat("Activity_ControllerBuilder", "onActivityResult: " + resultCode);
		 switch(requestCode) {
		 	case KEYCODE_SELECT:
		 	{
		 		// The Intent is only read when the result was not cancelled. A result without a
		 		// "Keycode" extra passes 0 to the panel.
		 		if (resultCode != RESULT_CANCELED) {
			 		int intKeyCode = data.getIntExtra("Keycode", 0);
			 		Tools.stat("onActivityResult", "keycode selected: " + intKeyCode);
			 		if( mgp != null) { mgp.setKeycodeResult(intKeyCode); }	
		 		}
		 		break;
		 	}
		 }
	 }
	 
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)  {
	    
		// Anything the panel throws while opening the menu is only logged, so the key press still
		// reaches the default handling below.
		try {
			Tools.stat("ControllerBuilder.onKeyDown", keyCode + " was pressed");
			// Menu key opens the settings menu
			if(keyCode == KeyEvent.KEYCODE_MENU) {
				if(mgp != null) {
					mgp.ShowSettingsMenu();	
				}
			}
		} catch(Exception ex) {
			Tools.stat("onKeyDown", "Error: " + ex.getMessage());
		}
		 // Every key, including the menu key, is always passed on, so back and other keys keep their normal
		 // behaviour.
		 return super.onKeyDown(keyCode, event);
	}
   
}
