/*
 * Follows the add_video command from a web page through to the upload. UploadVideoActivity asks
 * for storage, lets the user choose a clip and shows a thumbnail frame. On send it hands the clip
 * to ResampleActivity and uploads what comes back with the command's parameters, showing the
 * answer in its WebView. A second screen built from the same intent checks the player preview, and
 * that two backs during an upload close the screen with no answer shown.
 */
package it.vallelia.view;

import static it.vallelia.Host.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import backend.BackendServer;
import it.vallelia.Host;
import it.vallelia.R;
import it.vallelia.util.ResampleActivity;
import it.vallelia.util.ValleliaUriParser;

@RunWith(RobolectricTestRunner.class)
public class UploadVideoActivityTest {

	/**
	 * The frame registered for the clip; its 32-pixel width, seen again in the thumbnail, shows
	 * that the thumbnail came from the retriever.
	 */
	private final Bitmap frame = Bitmap.createBitmap(32, 18, Bitmap.Config.ARGB_8888);

	/** The chooser hands back the clip; the thumbnail shows; the send button runs ResampleActivity and hands on its result. */
	private void chooseAndSend(UploadVideoActivity upload, Uri clip) {
		// The chooser wraps a request for any video.
		IntentForResult chooser = shadowOf(upload).getNextStartedActivityForResult();
		assertEquals("video/*", ((Intent) chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
		shadowOf(upload).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(clip));
		ImageView thumbnail = (ImageView) upload.findViewById(R.id.image_placeholder);
		assertEquals(View.VISIBLE, thumbnail.getVisibility());
		assertEquals(frame.getWidth(), ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getWidth());

		upload.findViewById(R.id.resempling_video_text).performClick();
		IntentForResult asked = shadowOf(upload).getNextStartedActivityForResult();
		assertEquals(clip, asked.intent.getData());
		// ResampleActivity is built from the very intent the upload screen started and runs until
		// it finishes itself. Its result code and data are then passed back, as the platform does
		// for startActivityForResult.
		ResampleActivity resample = Robolectric.buildActivity(ResampleActivity.class, asked.intent).setup().get();
		waitUntil(resample::isFinishing);
		shadowOf(upload).receiveResult(asked.intent, shadowOf(resample).getResultCode(), shadowOf(resample).getResultIntent());
	}

	@Test
	public void chosenVideoIsResampledUploadedAndTheAnswerShown() throws IOException {
		BackendServer.start();
		Context app = RuntimeEnvironment.getApplication();
		File file = new File(app.getCacheDir(), "clip.mp4");
		byte[] video = "a clip of the Sila, as the camera roll holds it".getBytes(StandardCharsets.UTF_8);
		Files.write(file.toPath(), video);
		Uri clip = Uri.fromFile(file);
		// what the platform reads of the clip, through its descriptor or its Uri
		DataSource.setFileDescriptorTransform((fd, offset) -> "clip");
		ShadowMediaMetadataRetriever.addMetadata("clip", MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1920");
		ShadowMediaMetadataRetriever.addMetadata("clip", MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "1080");
		// The frame is registered for the clip's Uri at time 1.
		ShadowMediaMetadataRetriever.addFrame(app, clip, 1, frame);

		WebActivity page = Robolectric.buildActivity(WebActivity.class,
				new Intent().putExtra(WebActivity.PARAM_URL, "https://app.example/poidetail.php?pos_id=p101")).setup().get();
		ValleliaUriParser.ManageBabyotUrl("vallelia://add_video?return_url=" + Uri.encode("https://app.example/upload.php")
				+ "&pos_id=p101&video_width=640&video_height=360&video_bitrate=1000000", page, null, null);
		Intent start = shadowOf(page).getNextStartedActivity();
		UploadVideoActivity upload = Robolectric.buildActivity(UploadVideoActivity.class, start).setup().get();
		assertArrayEquals(new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"},
				shadowOf(upload).getLastRequestedPermission().requestedPermissions);
		Host.answerPermissions(upload, true);
		chooseAndSend(upload, clip);

		// while it uploads, one back only warns
		upload.onBackPressed();
		assertEquals(upload.getString(R.string.press_again_to_exit), ShadowToast.getTextOfLatestToast());
		assertFalse(upload.isFinishing());
		View web = upload.findViewById(R.id.webView1);
		waitUntil(() -> web.getVisibility() == View.VISIBLE);
		assertTrue(shadowOf((android.webkit.WebView) web).getLastLoadDataWithBaseURL().data.contains("Caricamento ricevuto"));
		BackendServer.Hit sent = BackendServer.uploads().get(0);
		// The uploaded file matches the bytes written above, so here the clip came through
		// ResampleActivity unchanged.
		assertArrayEquals(video, sent.files.get("video_file").data);
		assertEquals("p101", sent.get("pos_id"));
		assertEquals("640", sent.get("video_width"));
		assertEquals("9774d56d682e549c", sent.get("uuid"));
		assertEquals("ValleLia", sent.get("dapp"));

		// back twice during an upload closes the screen, and the upload is dropped
		ActivityController<UploadVideoActivity> again = Robolectric.buildActivity(UploadVideoActivity.class, start).setup();
		chooseAndSend(again.get(), clip);

		// the preview: a clip the player can't open plays nothing; one it can plays, sized to its frame
		SurfaceView surface = (SurfaceView) again.get().findViewById(R.id.preview_image);
		// Hands the preview surface's holder to the activity, as the surface callback would.
		again.get().surfaceCreated(surface.getHolder());
		View placeholder = again.get().findViewById(R.id.image_placeholder);
		// No media info is registered for the clip yet, so the shadow player cannot open it and
		// nothing plays.
		placeholder.performClick();
		// From here on, the player knows the clip: 5000 ms long and ready with no delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, clip), new ShadowMediaPlayer.MediaInfo(5000, 0));
		// Every player created from here on reports a 1920x1080 video through the fields its
		// shadow reads.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> {
			ReflectionHelpers.setField(shadow, "videoWidth", 1920);
			ReflectionHelpers.setField(shadow, "videoHeight", 1080);
		});
		placeholder.performClick();
		// The surface keeps the frame's aspect: 300 × 1080 / 1920 = 168.75, which integer division
		// cuts to 168.
		assertEquals(300 * 1080 / 1920, surface.getLayoutParams().height);
		surface.performClick(); // playing: a tap pauses it
		assertEquals(View.VISIBLE, again.get().findViewById(R.id.image_play).getVisibility());

		// Two backs in a row finish the screen. After destroy and one more second, the WebView is
		// still hidden, so the dropped upload's answer never shows.
		again.get().onBackPressed();
		again.get().onBackPressed();
		assertTrue(again.get().isFinishing());
		again.destroy();
		Host.pass(1000);
		assertEquals(View.GONE, again.get().findViewById(R.id.webView1).getVisibility());
	}
}
