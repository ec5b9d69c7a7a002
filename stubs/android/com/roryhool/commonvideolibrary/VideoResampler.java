/*
 * Plain stand-in, written for this project, for commonvideolibrary's VideoResampler (the library
 * is not served, and no served package transcodes video): start() does NOT re-encode. It copies
 * the clips' bytes to the output file unchanged and logs (tag "VideoResampler") the settings it
 * was given: width, height, bit rate, frame rate and I-frame interval.
 */
package com.roryhool.commonvideolibrary;

import android.net.Uri;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

public class VideoResampler {

	private final List<SamplerClip> mClips = new ArrayList<SamplerClip>();
	private Uri mOutput;
	private int mWidth;
	private int mHeight;
	private int mBitRate;
	private int mFrameRate;
	private int mIFrameInterval;

	public void addSamplerClip(SamplerClip clip) {
		mClips.add(clip);
	}

	/** A Uri whose path is the output file. */
	public void setOutput(Uri output) {
		mOutput = output;
	}

	public void setOutputResolution(int width, int height) {
		mWidth = width;
		mHeight = height;
	}

	public void setOutputBitRate(int bitRate) {
		mBitRate = bitRate;
	}

	public void setOutputFrameRate(int frameRate) {
		mFrameRate = frameRate;
	}

	public void setOutputIFrameInterval(int iFrameInterval) {
		mIFrameInterval = iFrameInterval;
	}

	public void start() throws IOException {
		Log.i("VideoResampler", "output=" + mOutput.getPath() + " width=" + mWidth + " height=" + mHeight
				+ " bitrate=" + mBitRate + " framerate=" + mFrameRate + " iframeinterval=" + mIFrameInterval);
		FileOutputStream out = new FileOutputStream(mOutput.getPath());
		try {
			FileChannel target = out.getChannel();
			for (SamplerClip clip : mClips) {
				// The clip's descriptor stays open (the clip closes it); MediaHelper may have moved it.
				FileChannel source = new FileInputStream(clip.getFileDescriptor()).getChannel();
				source.position(0);
				long size = source.size();
				long done = 0;
				while (done < size) {
					long n = target.transferFrom(source, target.position(), size - done);
					if (n <= 0)
						break;
					done += n;
					target.position(target.position() + n);
				}
			}
		} finally {
			out.close();
		}
	}
}
