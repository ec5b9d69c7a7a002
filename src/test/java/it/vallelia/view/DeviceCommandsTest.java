/*
 * Checks two link commands of a web page, each behind a runtime permission. add_contact writes a
 * contact into a content provider that the test registers in place of the phone's contacts. The
 * test then checks which data kinds the page inserted and that a second contact with the same name
 * gets a numbered name. scan_code asks for the camera, starts the scanner, and loads the return
 * URL with the scanned text and its format.
 */
package it.vallelia.view;

import static it.vallelia.Host.follow;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import com.google.zxing.client.android.CaptureActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import it.vallelia.Host;

/** add_contact (its photo decodes: native graphics) and scan_code, each behind its permission. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeviceCommandsTest {

	/** The phone's contacts as the app reaches them: the rows it inserts, found by given and family name. */
	public static class Contacts extends ContentProvider {
		/**
		 * Every ContentValues the app inserts, in insertion order; the test reads their mimetypes.
		 */
		final List<ContentValues> rows = new ArrayList<>();

		public boolean onCreate() { return true; }
		public String getType(Uri uri) { return null; }
		public int delete(Uri uri, String s, String[] a) { return 0; }
		public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }

		public Uri insert(Uri uri, ContentValues v) {
			rows.add(v);
			// The new row id is the count of rows so far, so ids start at 1 and never repeat.
			return ContentUris.withAppendedId(uri, rows.size());
		}

		/**
		 * Matches only by given and family name, taken in that order from args; the app's lookup
		 * must pass both as selection arguments.
		 */
		public Cursor query(Uri uri, String[] cols, String s, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(cols);
			rows.stream().filter(v -> args[0].equals(v.get(StructuredName.GIVEN_NAME)) && args[1].equals(v.get(StructuredName.FAMILY_NAME)))
					.forEach(v -> c.addRow(new Object[cols.length]));
			return c;
		}
	}

	private static String confirmed(WebActivity page) {
		// Waits for the confirmation dialog, takes its message, presses the positive button, and
		// waits for the page to finish before returning the text.
		Host.waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		Dialog d = ShadowDialog.getLatestDialog();
		String text = ((TextView) d.findViewById(android.R.id.message)).getText().toString();
		d.findViewById(android.R.id.button1).performClick();
		Host.waitUntil(page::isFinishing);
		return text;
	}

	@Test
	public void contactsAreAddedAndCodesScanned() {
		// Registered under the contacts authority, so the app's contact writes land in this
		// provider.
		Contacts contacts = Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
		BabyMainActivity main = Host.startMap();
		WebActivity page = Host.helpPage(main);
		String add = "vallelia://add_contact?contact_name=Museo&contact_surname=Brettii&contact_cell=333123"
				+ "&contact_work_email=info%40museo.example&contact_url=https%3A%2F%2Fmuseo.example&contact_company=Comune"
				+ "&contact_home_city=Cosenza&contact_work_street=Via+Roma+1";
		follow(page.getWindow().getDecorView(), add + "&contact_img=https%3A%2F%2Fapp.example%2Ficons%2Flogo.png");
		ShadowActivity.PermissionsRequest asked = shadowOf(page).getLastRequestedPermission();
		// The permission request must come before any insert: nothing is written until the result
		// arrives.
		assertEquals(0, contacts.rows.size());
		shadowOf(page.getApplication()).grantPermissions(asked.requestedPermissions);
		page.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
				new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
		assertEquals("Contatto Museo Brettii salvato in rubrica", confirmed(page));
		// Only the suffix after '/' is kept, sorted, so insertion order does not matter. The two
		// postal addresses are the home city and the work street.
		assertEquals("email_v2 name organization phone_v2 photo postal-address_v2 postal-address_v2 website",
				contacts.rows.stream().map(v -> v.getAsString("mimetype")).filter(Objects::nonNull)
						.map(m -> m.substring(m.indexOf('/') + 1)).sorted().collect(Collectors.joining(" ")));
		page = Host.helpPage(main);
		follow(page.getWindow().getDecorView(), add);
		// Same given and family name again: the query finds the first contact, so the new one is
		// saved with " (1)".
		assertEquals("Contatto Museo Brettii (1) salvato in rubrica", confirmed(page));

		page = Host.helpPage(main);
		View root = page.getWindow().getDecorView();
		String scan = "vallelia://scan_code?scan_type=qr&scan_return_url=https%3A%2F%2Fapp.example%2Fscan.php";
		follow(root, scan);
		// Without the camera permission the first follow only asks for it and starts nothing.
		assertEquals(Manifest.permission.CAMERA, shadowOf(page).getLastRequestedPermission().requestedPermissions[0]);
		shadowOf(page.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		// After the grant the same link starts the scanner for a result.
		follow(root, scan);
		Intent start = shadowOf(page).getNextStartedActivityForResult().intent;
		CaptureActivity scanner = Robolectric.buildActivity(CaptureActivity.class, start).setup().get();
		((EditText) scanner.findViewById(android.R.id.edit)).setText("VL-2024");
		scanner.findViewById(android.R.id.button1).performClick();
		// The scanner's result is handed back to the page as if it had returned by itself.
		shadowOf(page).receiveResult(start, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
		Uri loaded = Uri.parse(shadowOf(Host.webView(root)).getLastLoadedUrl());
		assertEquals("/scan.php", loaded.getPath());
		assertEquals("VL-2024", loaded.getQueryParameter("scan_result"));
		// scan_type=qr comes back as the QR_CODE format name.
		assertEquals("QR_CODE", loaded.getQueryParameter("scan_result_type"));
	}
}
