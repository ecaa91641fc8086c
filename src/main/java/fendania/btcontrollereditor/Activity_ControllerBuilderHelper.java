package fendania.btcontrollereditor;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

/**
 * Shown once, before the builder first opens: how the editor works, then a button that opens the
 * builder for the controller already set in Inputer.
 */
public class Activity_ControllerBuilderHelper extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_controllerbuilderhelper);

		Button btnBuilderHelperStart = (Button) findViewById(R.id.btnBuilderHelperStart);
		btnBuilderHelperStart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Tools.stat("ControllerBuilderHelper", "Starting editor activity");
				startActivity(new Intent(getApplicationContext(), Activity_ControllerBuilder.class));
				finish();
			}
		});
	}
}
