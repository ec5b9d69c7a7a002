/*
 * Runs the add_pic command from a web page through to the upload. The command starts
 * UploadImageActivity, which asks for storage, opens an image picker, scales and re-encodes the
 * picture and posts it with the command's parameters. It then shows the server's answer or the
 * connection error in its WebView. Native graphics mode makes Bitmap encoding and decoding work on
 * real pixels, so sizes and JPEG bytes can be checked.
 */
package it.vallelia.view;

import static it.vallelia.Host.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import backend.BackendServer;
import it.vallelia.Host;
import it.vallelia.R;
import it.vallelia.util.ValleliaUriParser;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UploadImageActivityTest {

	/**
	 * Compared as an array, so the order of the request matters.
	 */
	private static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

	/** The page's add_pic command opens the upload screen. */
	private static UploadImageActivity addPic(Activity page, String query) {
		// The extra query is appended after the encoded return_url, so it must start with & or be
		// empty. The screen is then built from the intent the page started.
		ValleliaUriParser.ManageBabyotUrl("vallelia://add_pic?return_url=" + Uri.encode("https://app.example/upload.php") + query, page, null, null);
		return Robolectric.buildActivity(UploadImageActivity.class, shadowOf(page).getNextStartedActivity()).setup().get();
	}

	/** The picker hands back the picture the user chose. */
	private static void pick(UploadImageActivity upload, Uri picture) {
		IntentForResult picker = shadowOf(upload).getNextStartedActivityForResult();
		// The picker is a chooser; the request it wraps must be a GET_CONTENT for any image.
		Intent asked = picker.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, asked.getAction());
		assertEquals("image/*", asked.getType());
		shadowOf(upload).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picture));
	}

	private static String answer(UploadImageActivity upload) {
		WebView web = (WebView) upload.findViewById(R.id.webView1);
		waitUntil(() -> web.getVisibility() == View.VISIBLE);
		// Returns the data last loaded into the WebView, read only once the view is shown.
		return shadowOf(web).getLastLoadDataWithBaseURL().data;
	}

	@Test
	public void pictureIsResizedUploadedAndTheAnswerShown() throws IOException {
		BackendServer.start();
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		WebActivity page = Robolectric.buildActivity(WebActivity.class,
				new Intent().putExtra(WebActivity.PARAM_URL, "https://app.example/poidetail.php?pos_id=p101")).setup().get();

		// storage refused: a toast, and the screen closes
		UploadImageActivity refused = addPic(page, "&pos_id=p101");
		assertArrayEquals(STORAGE, shadowOf(refused).getLastRequestedPermission().requestedPermissions);
		Host.answerPermissions(refused, false);
		assertEquals(refused.getString(R.string.permission_refused), ShadowToast.getTextOfLatestToast());
		assertTrue(refused.isFinishing());

		// allowed: the picture fits 60x60 with its aspect, as JPEG, with every parameter
		UploadImageActivity upload = addPic(page, "&pos_id=p101&pic_height=60&pic_width=60&pic_compress=80");
		Host.answerPermissions(upload, true);
		pick(upload, Uri.fromFile(file));
		assertTrue(answer(upload).contains("Caricamento ricevuto"));
		BackendServer.Hit sent = BackendServer.uploads().get(0);
		assertEquals("https://app.example/upload.php", sent.get("return_url"));
		assertEquals("p101", sent.get("pos_id"));
		assertEquals("80", sent.get("pic_compress"));
		assertEquals("9774d56d682e549c", sent.get("uuid"));
		assertEquals("en", sent.get("dlang"));
		byte[] jpeg = sent.files.get("pic_file").data;
		Bitmap resized = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
		assertEquals(60, resized.getWidth());
		assertEquals(40, resized.getHeight());
		// 0xFF 0xD8 is the JPEG start-of-image marker, so the PNG was re-encoded before it was
		// sent.
		assertEquals((byte) 0xFF, jpeg[0]);
		assertEquals((byte) 0xD8, jpeg[1]);

		// a height alone: the same aspect, at full JPEG quality (every quantizer 1)
		UploadImageActivity high = addPic(page, "&pic_height=60");
		pick(high, Uri.fromFile(file));
		answer(high);
		jpeg = BackendServer.uploads().get(1).files.get("pic_file").data;
		// With only a height, 200 to 60 is a scale of 0.3, so the width is 300 × 0.3 = 90.
		assertEquals(90, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth());
		// Finds the first DQT marker, 0xFF 0xDB. After the two marker bytes, two length bytes and
		// one precision and table byte, offset 5 holds the table's first quantizer.
		int dqt = 0;
		while (jpeg[dqt] != (byte) 0xFF || jpeg[dqt + 1] != (byte) 0xDB)
			dqt++;
		assertEquals(1, jpeg[dqt + 5]);

		// a failed upload shows the connection problem
		BackendServer.fail("/upload.php", 500);
		UploadImageActivity failed = addPic(page, "");
		pick(failed, Uri.fromFile(file));
		assertEquals(failed.getString(R.string.connection_problem), answer(failed));
	}
}
