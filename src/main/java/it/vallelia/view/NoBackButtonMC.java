/*
 * A MediaController that finishes its host activity on the back key instead of passing the key on;
 * its context must be a FragmentActivity, or the cast throws ClassCastException.
 */
package it.vallelia.view;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.widget.MediaController;

class NoBackButtonMC extends MediaController {
	
	public NoBackButtonMC(Context context) {
		super(context);
	}
	
	@Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
        	((FragmentActivity)getContext()).finish();
            return true;
        }
        return super.dispatchKeyEvent(event);
    }
}
