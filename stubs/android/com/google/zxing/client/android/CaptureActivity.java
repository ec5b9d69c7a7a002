/*
 * Plain stand-in, written for this project, for the barcode scanner's CaptureActivity (the camera
 * scanner is a device, and no artifact holding this class is served). The user types the code
 * (field android.R.id.edit) and taps OK (android.R.id.button1). The code is reported in the first
 * of the intent's SCAN_FORMATS that can carry it, checked by encoding it with zxing core; the
 * activity then finishes with RESULT_OK, SCAN_RESULT and SCAN_RESULT_FORMAT. Back cancels.
 */
package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;

public class CaptureActivity extends Activity implements View.OnClickListener {

	private EditText mCode;
	private String[] mFormats;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String formats = getIntent().getStringExtra("SCAN_FORMATS");
		// Without SCAN_FORMATS only QR_CODE is allowed, and SCAN_MODE is ignored, while the
		// scanner app reads more formats.
		mFormats = (formats == null ? BarcodeFormat.QR_CODE.name() : formats).split(",");

		mCode = new EditText(this);
		mCode.setId(android.R.id.edit);
		mCode.setSingleLine(true);
		mCode.setHint(TextUtils.join(", ", mFormats));
		Button ok = new Button(this);
		ok.setId(android.R.id.button1);
		ok.setText(android.R.string.ok);
		ok.setOnClickListener(this);

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(mCode, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		layout.addView(ok, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		setContentView(layout);
	}

	@Override
	public void onClick(View v) {
		String code = mCode.getText().toString().trim();
		String format = formatOf(code);
		if (format == null) {
			mCode.setError(TextUtils.join(", ", mFormats));
			return;
		}
		Intent result = new Intent();
		// Just these two extras, where the scanner app can add SCAN_RESULT_BYTES and
		// SCAN_RESULT_ORIENTATION.
		result.putExtra("SCAN_RESULT", code);
		result.putExtra("SCAN_RESULT_FORMAT", format);
		setResult(RESULT_OK, result);
		finish();
	}

	/** The first allowed format that can encode the code, or null. */
	private String formatOf(String code) {
		for (String name : mFormats) {
			try {
				new MultiFormatWriter().encode(code, BarcodeFormat.valueOf(name.trim()), 0, 0);
				return name.trim();
			} catch (Exception e) {
				// this format cannot carry the code (or no writer for it): try the next
			}
		}
		return null;
	}
}
