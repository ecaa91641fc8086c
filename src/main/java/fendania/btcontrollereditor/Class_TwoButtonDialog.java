/*
 * Builds and shows a custom dialog from dialog_okcancel with a title, body and two labelled
 * buttons, and returns it so the caller can attach the OK action. Cancel dismisses the dialog; OK
 * gets no listener here. A null context, or any exception, is logged and gives null.
 */
package fendania.btcontrollereditor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

public class Class_TwoButtonDialog {

	public static AlertDialog Create(Context context, 
			String strContent, 
			String strTitle, 
			String strOK, 
			String strCancel){
		try{
			if(context != null){
				AlertDialog.Builder builderWarning = new AlertDialog.Builder(context);
				builderWarning.setCancelable(true);
				// The cast requires the context to be an Activity; any other context throws, is
				// caught below, and null is returned.
				builderWarning.setView(((Activity)context).getLayoutInflater().inflate(R.layout.dialog_okcancel, null));

				final AlertDialog dialogWarning = builderWarning.create();
				// requestWindowFeature must come before show(), which is why the title bar is
				// removed at this step.
				dialogWarning.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialogWarning.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
				// The lookups below run after show(), once the dialog's content views are in
				// place.
				dialogWarning.show();

				//Ok
				Button btnOkCancel_OK = (Button) dialogWarning.findViewById(R.id.btnOkCancel_OK);
				btnOkCancel_OK.setText(strOK);
				
				//Cancel
				Button btnOkCancel_Cancel = (Button) dialogWarning.findViewById(R.id.btnOkCancel_Cancel);
				btnOkCancel_Cancel.setText(strCancel);
				btnOkCancel_Cancel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialogWarning.dismiss();
					}
				});

				//body
				TextView tvOkCancelContent = (TextView) dialogWarning.findViewById(R.id.tvOkCancelContent);
				tvOkCancelContent.setText(strContent);
				
				//title
				TextView tvOkCancelTitle = (TextView) dialogWarning.findViewById(R.id.tvOkCancelTitle);
				tvOkCancelTitle.setText(strTitle);
				return dialogWarning;
			}else{
				Tools.stat("Class_Warning", "CONTEXT IS NULL!");
			}
		}catch(Exception ex){
			Tools.stat("Class_warning", "Error displaying: " + ex.getMessage());
		}
		
		return null;
	}
	


}
