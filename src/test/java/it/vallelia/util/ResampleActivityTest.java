/*
 * Checks the output resolution, bit rate and frame rate that ResampleActivity picks when it is
 * created. settings() writes a small clip and points every file descriptor at shadow metadata
 * under one key, so MediaMetadataRetriever reports the given size, rotation, frame count and
 * duration. It then builds the activity from an add_video URL that carries the query. Each
 * assertion reads the fields the activity set in create().
 */
package it.vallelia.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ResampleActivityTest {

	/** ResampleActivity's settings for a clip of this size, rotation and frame rate, asked with this query. */
	private static ResampleActivity settings(int width, int height, int rotation, int fps, String query) throws IOException {
		Context app = RuntimeEnvironment.getApplication();
		File clip = new File(app.getCacheDir(), "clip.mp4");
		Files.write(clip.toPath(), new byte[]{1, 2, 3});
		// Every descriptor maps to the key "clip", so whatever descriptor the activity opens sees
		// the metadata registered below; the file bytes themselves are not what is read.
		DataSource.setFileDescriptorTransform((fd, offset) -> "clip");
		ShadowMediaMetadataRetriever.addMetadata("clip", MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "" + width);
		ShadowMediaMetadataRetriever.addMetadata("clip", MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "" + height);
		ShadowMediaMetadataRetriever.addMetadata("clip", MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "" + rotation);
		ShadowMediaMetadataRetriever.addMetadata("clip", MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT, "" + fps * 10);
		ShadowMediaMetadataRetriever.addMetadata("clip", MediaMetadataRetriever.METADATA_KEY_DURATION, "10000");
		Intent intent = new Intent(app, ResampleActivity.class).setData(Uri.fromFile(clip))
				.putExtra(ResampleActivity.PARAM_URL, "vallelia://add_video?return_url=x" + query);
		return Robolectric.buildActivity(ResampleActivity.class, intent).create().get();
	}

	private static void assertSize(int width, int height, ResampleActivity resample) {
		// Comparing one "WxH" string shows both dimensions in a single failure message.
		assertEquals(width + "x" + height, resample.mOutputResolution.getWidth() + "x" + resample.mOutputResolution.getHeight());
	}

	@Test
	public void outputSizeBitRateAndFrameRate() throws IOException {
		// landscape: the width asked, the height from the aspect, both multiples of 16
		ResampleActivity landscape = settings(1920, 1080, 0, 25, "&video_width=640&video_height=360&video_bitrate=1000000");
		// The asked 640 wide at 16:9 gives 360 high, which is not a multiple of 16; the expected
		// 352 is 22 × 16.
		assertSize(640, 352, landscape);
		assertEquals(1000000, landscape.mOutputBitRate);
		assertEquals(25, landscape.mOutputFrameRate);
		// turned by 90 degrees the clip is portrait: the height asked, the width from the aspect
		assertSize(192, 352, settings(1920, 1080, 90, 25, "&video_width=640&video_height=360"));
		// nothing asked: 720p at 512 kbit/s, and no more than 30 frames a second
		ResampleActivity defaults = settings(1920, 1080, 0, 60, "");
		// 1280 = 80 × 16 and 720 = 45 × 16, so the default size needs no rounding.
		assertSize(1280, 720, defaults);
		assertEquals(512000, defaults.mOutputBitRate);
		// The clip runs at 60 frames a second, so this is the cap at work.
		assertEquals(30, defaults.mOutputFrameRate);
	}
}
