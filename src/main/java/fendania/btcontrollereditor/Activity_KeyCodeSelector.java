/*
 * Hosts the keycode drawer fragment in a frame built in code and passes a chosen keycode back to
 * whichever activity started this one. The fragment is added only on a fresh start. A key picked
 * through request 99 returns through ReturnResult, which sets result code 1 with the code in the
 * "Keycode" extra and closes the screen.
 */
package fendania.btcontrollereditor;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.FrameLayout;

public class Activity_KeyCodeSelector extends FragmentActivity {
    
    /**
     * Id given to the frame built in code, so the fragment transaction has a container to add
     * into.
     */
    private static final int CONTENT_VIEW_ID = 779;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final FrameLayout frame = new FrameLayout(this);
        frame.setId(CONTENT_VIEW_ID);
        setContentView(frame, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // On recreation the fragment manager restores the fragment itself, so adding it again
        // would stack a second copy.
        if (savedInstanceState == null) {
            setInitialFragment();
        }
    }

    private void setInitialFragment() {

        final FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.remove(Fragment_KeycodeDrawer.newInstance());
        fragmentTransaction
                .add(CONTENT_VIEW_ID, Fragment_KeycodeDrawer.newInstance()).commitAllowingStateLoss();
    }
    
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        Tools.stat("Activity_ControllerBuilder", "onActivityResult: " + resultCode);

        switch (requestCode) {
        case 99:
            if (resultCode != RESULT_CANCELED) {

                // A result without the extra yields keycode 0.
                int intKeyCode = data.getIntExtra("Keycode", 0);
                Tools.stat("onActivityResult", "keycode selected: " + intKeyCode);
                ReturnResult(intKeyCode);
            }
            break;

        }

    }
    
    public void ReturnResult(int intKeycode) {

        Intent returnIntent = new Intent();
        returnIntent.putExtra("Keycode", intKeycode);
        // When this activity is embedded in a parent, the result has to go through the parent to
        // reach the caller.
        if (getParent() == null) {
            setResult(1, returnIntent);
        } else {
            // Called by child activity
            getParent().setResult(1, returnIntent);

        }
        finish();
    }
    
    
    
}
