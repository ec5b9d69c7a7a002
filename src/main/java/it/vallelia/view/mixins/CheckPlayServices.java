/*
 * Activity base that holds subclass work until Google Play Services is available. Each resume
 * checks availability. Success calls onPlayServicesOk. A recoverable error shows the platform's
 * error dialog under a request code, and any other error shows a toast and finishes. The dialog's
 * outcome returns through onActivityResult, which calls the hook on OK or finishes on cancel.
 */
package it.vallelia.view.mixins;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import it.vallelia.util.ResourceHelper;

/**
 * Check availability of Google Play Services
 *
 */
@SuppressWarnings("deprecation")
public abstract class CheckPlayServices extends FragmentActivity {

	/**
	 * Request code that routes the error dialog's result back to the case below; results with any
	 * other code go to the superclass.
	 */
	private final static int REQUEST_CODE_RECOVER_PLAY_SERVICES = 1000;

	protected abstract void onPlayServicesOk();

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_CODE_RECOVER_PLAY_SERVICES:
			// Result codes other than OK and CANCELED fall through with no action.
			if (resultCode == RESULT_OK) {
				onPlayServicesOk();
			} else if (resultCode == RESULT_CANCELED) {
				Toast.makeText(this, ResourceHelper.resolveResource("common_google_play_services_install_title", "string"), Toast.LENGTH_SHORT).show();
				finish();
			}
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	protected boolean checkPlayServices() {
		boolean ok = true;
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				showErrorDialog(resultCode);
			} else {
				Toast.makeText(this, ResourceHelper.resolveResource("common_google_play_services_unsupported_text", "string"), Toast.LENGTH_LONG).show();
				finish();
			}
			// Both the dialog path and the finish path return false, so onResume skips the hook
			// until a dialog result arrives.
			ok = false;
		}
		return ok;
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (checkPlayServices()) {
			// Service already present
			onPlayServicesOk();
		}
	}

	@SuppressWarnings("deprecation")
	private void showErrorDialog(int code) {
		Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(code, this,
				REQUEST_CODE_RECOVER_PLAY_SERVICES);
		errorDialog.setOnCancelListener(new Dialog.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		});
		errorDialog.show();

	}


}
