/*
 * Shows a one-button warning dialog from dialog_warning with a title and message; its button
 * dismisses it. The dialog is returned, or null when the context is null or any step throws. The
 * two-argument form takes its title from the warning string, and ShowRememberChoiceMsg uses the
 * info title.
 */
package fendania.btcontrollereditor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

public class Class_Warning {

	public static AlertDialog Show(Context context, String strWarning){
		// The title comes from the app's warning string resource.
		return Show(context, strWarning, context.getResources().getString(R.string.warning));
	}
	
	public static AlertDialog Show(Context context, String strWarning, String strTitle){
		try{
			if(context != null){
				AlertDialog.Builder builderWarning = new AlertDialog.Builder(context);
				builderWarning.setCancelable(true);
				// The context must be an Activity for this cast; any other kind is caught below
				// and gives null.
				builderWarning.setView(((Activity)context).getLayoutInflater().inflate(R.layout.dialog_warning, null));

				final AlertDialog dialogWarning = builderWarning.create();
				// The title bar is removed before show(), where this request must happen.
				dialogWarning.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialogWarning.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
				dialogWarning.show();

				//Ok
				Button btnWarningOk = (Button) dialogWarning.findViewById(R.id.btnWarningOk);
				// The OK button only dismisses the dialog; callers can add other behaviour through
				// the returned dialog.
				btnWarningOk.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						dialogWarning.dismiss();
					}
				});

				//body
				TextView tvWarningContent = (TextView) dialogWarning.findViewById(R.id.tvWarningContent);
				tvWarningContent.setText(strWarning);
				
				//title
				TextView tvWarningTitle = (TextView) dialogWarning.findViewById(R.id.tvWarningTitle);
				tvWarningTitle.setText(strTitle);
				return dialogWarning;
			}else{
				Tools.stat("Class_Warning", "CONTEXT IS NULL!");
			}
		}catch(Exception ex){
			Tools.stat("Class_warning", "Error displaying: " + ex.getMessage());
		}
		
		// Reached when the context is null or any step above threw.
		return null;
	}
	
	/* Warn user that if they select the "Always use this method" checkbox, this will affect more than just the hud button layout */
	public static void ShowRememberChoiceMsg(Context context){
		Class_Warning.Show(
				context, 
				context.getResources().getString(R.string.remember_choice_warning_text),
				context.getResources().getString(R.string.info));
	}

}
