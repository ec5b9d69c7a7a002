/*
 * Re-encodes the video given as intent data into an MP4 in the app cache and returns the path of
 * that file as the activity result. onCreate reads the target width, height and bitrate from query
 * parameters of the PARAM_URL extra, and loadVideoUri then reads the clip's size, rotation, frame
 * rate and key-frame interval. resampleVideo turns these fields into output settings and starts
 * ResampleTask, which runs VideoResampler on a worker thread. onPostExecute closes the clip and
 * finishes with RESULT_OK and the path, or with RESULT_CANCELED. Leaving early takes two back
 * presses within BACKPRESS_TIME.
 */
package it.vallelia.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import com.facebook.login.widget.ProfilePictureView;
import com.roryhool.commonvideolibrary.MediaHelper;
import com.roryhool.commonvideolibrary.Resolution;
import com.roryhool.commonvideolibrary.SamplerClip;
import com.roryhool.commonvideolibrary.VideoResampler;

import it.vallelia.R;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class ResampleActivity extends Activity {
	/**
	 * Result extra key, holding the output path as text.
	 */
	public static final String RESAMPLED_VIDEO = "resampled_video";
	public static final String PARAM_URL = "PARAM_URL";
	
	/**
	 * Written by resampleVideo and read by ResampleTask on its worker thread, so they must be set
	 * before the task is executed.
	 */
	int mOutputBitRate;
	int mOutputFrameRate;
	int mOutputIFrameInterval;
	Resolution mOutputResolution;
	/**
	 * Filled by loadVideoUri and read by resampleVideo, so loading must come first.
	 */
	int mInputWidth;
	int mInputHeight;
	
	private int mRotation;
	private int frameRate;
    private int frameInterval;

	ImageView mVideoThumbnail;
    private SamplerClip mClip;
    private File mOutputFile;
	private AsyncTask<Uri, Void, Uri> resemple;
	
	private String videoOutWidth;
	private String videoOutHeight;
	private String videoOutBitrate;
	private Uri uriParams;
	private String url;
	private long lastBackPressTime;
	private long BACKPRESS_TIME = 2000;
	
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_resample);
        
        mVideoThumbnail = (ImageView)findViewById(R.id.selected_video_thumbnail);
        
        Intent intent = getIntent();
        Uri uri = intent.getData();
        url =  getIntent().getStringExtra(PARAM_URL);
        uriParams = Uri.parse(url);
        // A missing parameter comes back null, and resampleVideo then falls back to 720p and
        // 512000 bits per second.
        videoOutWidth = uriParams.getQueryParameter("video_width");
        videoOutHeight = uriParams.getQueryParameter("video_height"); 
        videoOutBitrate = uriParams.getQueryParameter("video_bitrate");
        
        // Without intent data nothing is resampled, and the activity stays open until the user
        // leaves it.
        if (uri != null) {
        	try {
        		loadVideoUri(uri);
        	} catch (Exception e) {
        		e .printStackTrace();
        		Toast.makeText(this, R.string.impossible_to_retrive_informations_about_this_video, Toast.LENGTH_LONG).show();
        		finish();
        		return;
        	}
        	
        	File outputDir = getCacheDir();
            try {
				// createTempFile makes an empty file with a unique name that starts with
				// "resampled" and ends with ".mp4".
				mOutputFile = File.createTempFile("resampled", ".mp4", outputDir);
			} catch (IOException e) {
				e.printStackTrace();
			}
            resampleVideo(mOutputFile); 
       }
    }

	/**
	 * Throws if the clip cannot be opened or read, and onCreate then shows an error and finishes.
	 * The rotation is kept so resampleVideo can invert the aspect ratio of rotated clips.
	 */
	public void loadVideoUri(Uri uri) throws Exception {
        mClip = new SamplerClip(this, uri);
        
        FileDescriptor descriptor = mClip.getFileDescriptor();
        
        Bitmap thumbnail = MediaHelper.GetThumbnailFromVideo(descriptor,0);

        mVideoThumbnail.setImageBitmap(thumbnail);
        mInputWidth = MediaHelper.GetWidth(descriptor);
		mInputHeight = MediaHelper.GetHeight(descriptor);
		mRotation = MediaHelper.GetRotation(descriptor);
        
        frameRate = MediaHelper.GetFrameRate(descriptor);
		frameInterval = MediaHelper.GetIFrameInterval(descriptor);
    }
	
	
	public void resampleVideo(File outputfile) {
		
		// Estraggo risoluzione video in uscita
		try {
			int video_out_width = Integer.parseInt(videoOutWidth);
			int video_out_height = Integer.parseInt(videoOutHeight);
			
			// aspect is height over width of the stored frame, and a 90 or 270 degree rotation
			// inverts it to match the frame as shown. Example: 1920x1080 rotated 90 gives 0.5625,
			// inverted to about 1.778.
			double aspect = mInputHeight * 1.0 / mInputWidth;
			if (mRotation == 90 || mRotation == 270)
				aspect = 1/aspect;
			
			//portrait
			int dst_height, dst_width;
			// Both sides are rounded down to multiples of 16, the usual codec macroblock size. The
			// requested height drives a portrait output. Example: aspect 1.778 with video_height
			// 640 gives height 640 and width round(360) = 360, floored to 352.
			if (aspect > 1.0) {
				dst_height = (video_out_height / 16) * 16;
				dst_width = ((int) Math.round(dst_height / aspect) / 16) * 16;

			} else {

				dst_width = (video_out_width / 16) * 16;
				// Uses the requested width before rounding. Example: aspect 0.5625 with
				// video_width 640 gives width 640 and height round(360) = 360, floored to 352.
				dst_height = ((int) Math.round(video_out_width * aspect) / 16) * 16;
	
				
			}
			 
			
			
			mOutputResolution = new Resolution(dst_width, dst_height);
			
			Log.i(ProfilePictureView.TAG,"mOutputResolution " + mOutputResolution.getWidth() + "x" + mOutputResolution.getHeight());
			
		} catch(Exception e) {
			// Any failure above, such as a missing or non-numeric size, selects 720p.
			mOutputResolution = Resolution.RESOLUTION_720P;
		}
		
		try {
			// Bitrate is in bits per second.
			mOutputBitRate = Integer.parseInt(videoOutBitrate);
		} catch(Exception e)
			{mOutputBitRate = 512 * 1000;}
		
		// Caps the frame rate at 30, so 60 becomes 30 while 24 stays 24.
		if (frameRate > 30)
			mOutputFrameRate = 30;
		else
			mOutputFrameRate = frameRate;

		mOutputIFrameInterval = frameInterval;
		// The task reference is kept so that back can cancel it.
		resemple = new ResampleTask().execute(Uri.parse(outputfile.getPath()));
	}

	
	 private class ResampleTask extends AsyncTask<Uri, Void, Uri> {
	        @Override
	        protected Uri doInBackground(Uri... params) {
	            final Uri uri = params[0];

	            VideoResampler resampler = new VideoResampler();

	            resampler.addSamplerClip(mClip);

	            resampler.setOutput(uri);
	            resampler.setOutputResolution(mOutputResolution.getWidth(), mOutputResolution.getHeight());
	            resampler.setOutputBitRate(mOutputBitRate);
	            resampler.setOutputFrameRate(mOutputFrameRate);
	            resampler.setOutputIFrameInterval(mOutputIFrameInterval);

	            try {
	                resampler.start();
	            } catch (Throwable e) {
	                e.printStackTrace();
	                // The activity finishes from the worker thread, and onPostExecute then runs
	                // with null, closes the clip and sets RESULT_CANCELED again.
	                ResampleActivity.this.setResult(RESULT_CANCELED);
	                ResampleActivity.this.finish();
	                // a failed resample must not be reported as a result
	                return null;
	            }

	            return uri;
	        }

		@Override
		protected void onPostExecute(Uri uri) {
			// Closed in both branches, once the encode is over.
			mClip.close();
		
			if (uri != null ) {
				Intent intent = new Intent();
				intent.putExtra(RESAMPLED_VIDEO, uri.toString());
				ResampleActivity.this.setResult(RESULT_OK, intent);
				finish();
			} else {
				Toast.makeText(ResampleActivity.this, R.string.video_error_resample, Toast.LENGTH_LONG).show();
				ResampleActivity.this.setResult(RESULT_CANCELED);
                ResampleActivity.this.finish();
			}
		}
		
	    }

		@Override
		public void onBackPressed() {
			// lastBackPressTime starts at 0, so the first press always shows the hint. A later
			// press within 2000 ms of the recorded time cancels and exits.
			if(lastBackPressTime < System.currentTimeMillis() - BACKPRESS_TIME) {
				  Toast.makeText(this, getResources().getString(R.string.press_again_to_exit), Toast.LENGTH_SHORT).show();
				  lastBackPressTime = System.currentTimeMillis();
			 } else {
				 // We are cancelling the resample by user, we have to cancel task and clip
				  if (resemple != null)
					  resemple.cancel(true);
				  
				  if (mClip != null)
					  mClip.close();
				  
				  // Finishes without setting a result, which the caller receives as
				  // RESULT_CANCELED.
				  super.onBackPressed();
			 }
		  }
}
