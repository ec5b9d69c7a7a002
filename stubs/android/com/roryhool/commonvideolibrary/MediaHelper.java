/*
 * Replacement, written for this project, for commonvideolibrary's MediaHelper (the library is not
 * served): a video's thumbnail and metadata, read through the platform's MediaMetadataRetriever
 * (and MediaExtractor's track format for what the retriever does not give).
 */
package com.roryhool.commonvideolibrary;

import android.graphics.Bitmap;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.widget.ImageView;

import java.io.FileDescriptor;

public class MediaHelper {

	/** timeUs: the frame's time in microseconds. */
	public static Bitmap GetThumbnailFromVideo(FileDescriptor descriptor, long timeUs) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(descriptor);
			return retriever.getFrameAtTime(timeUs);
		} finally {
			release(retriever);
		}
	}

	public static int GetWidth(FileDescriptor descriptor) {
		return Integer.parseInt(extract(descriptor, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
	}

	public static int GetHeight(FileDescriptor descriptor) {
		return Integer.parseInt(extract(descriptor, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
	}

	/** Degrees clockwise, 0 when the file gives none. */
	public static int GetRotation(FileDescriptor descriptor) {
		String rotation = extract(descriptor, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
		return rotation == null ? 0 : Integer.parseInt(rotation);
	}

	/**
	 * Frames per second: frame count over duration, else the track's own frame rate, else 30.
	 */
	public static int GetFrameRate(FileDescriptor descriptor) {
		String frames = extract(descriptor, MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT);
		String duration = extract(descriptor, MediaMetadataRetriever.METADATA_KEY_DURATION);
		if (frames != null && duration != null && Long.parseLong(duration) > 0)
			return Math.round(Long.parseLong(frames) * 1000f / Long.parseLong(duration));
		MediaFormat format = videoFormat(descriptor);
		if (format != null && format.containsKey(MediaFormat.KEY_FRAME_RATE))
			return format.getInteger(MediaFormat.KEY_FRAME_RATE);
		return 30;
	}

	/** Seconds between key frames as the track gives it, else 1. */
	public static int GetIFrameInterval(FileDescriptor descriptor) {
		MediaFormat format = videoFormat(descriptor);
		if (format != null && format.containsKey(MediaFormat.KEY_I_FRAME_INTERVAL))
			return format.getInteger(MediaFormat.KEY_I_FRAME_INTERVAL);
		return 1;
	}

	/** Shows the video's first frame in view; false when no frame can be read. */
	public static boolean setThumbnail(ImageView view, Uri uri) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(view.getContext(), uri);
			Bitmap frame = retriever.getFrameAtTime();
			if (frame == null)
				return false;
			view.setImageBitmap(frame);
			return true;
		} catch (RuntimeException e) {
			return false;
		} finally {
			release(retriever);
		}
	}

	private static String extract(FileDescriptor descriptor, int key) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(descriptor);
			return retriever.extractMetadata(key);
		} finally {
			release(retriever);
		}
	}

	private static MediaFormat videoFormat(FileDescriptor descriptor) {
		MediaExtractor extractor = new MediaExtractor();
		try {
			extractor.setDataSource(descriptor);
			for (int i = 0; i < extractor.getTrackCount(); i++) {
				MediaFormat format = extractor.getTrackFormat(i);
				String mime = format.getString(MediaFormat.KEY_MIME);
				if (mime != null && mime.startsWith("video/"))
					return format;
			}
		} catch (Exception e) {
			// no readable track: the callers fall back
		} finally {
			extractor.release();
		}
		return null;
	}

	private static void release(MediaMetadataRetriever retriever) {
		try {
			retriever.release();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
