/*
 * Plays the video whose URL arrives in the intent extra PARAM_URL in a full-screen VideoView with
 * a NoBackButtonMC controller. The activity listens for its own player events: the progress bar is
 * hidden once the media is prepared, the activity finishes when playback completes, and on error a
 * non-cancelable dialog offers to open the URL in another app or to close. The playback position
 * in milliseconds is kept in mPos; it is captured on pause, restored on resume and saved across
 * recreation.
 */
package it.vallelia.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.VideoView;

import it.vallelia.R;

public class MultimediaPlayerActivity extends FragmentActivity implements
		MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	
	/**
	 * The tag lets onError find an error dialog that is already showing and replace it.
	 */
	private static final String TAG_ERROR_DIALOG = "PLAYER_ON_ERROR";

    public static final String PARAM_URL = "url";
    
    private MediaController mController;
    private VideoView mMediaPlayer;
    private ProgressBar mProgress;
    
    /**
     * A value of 0 means start from the beginning; seeks only happen when it is positive.
     */
    private int mPos = 0;
    private String mUrl = null;
    
    
    public static class PlayerErrorDialog extends DialogFragment {

        public static DialogFragment newInstance(String url) {
        	DialogFragment f = new PlayerErrorDialog();
            Bundle args = new Bundle();
            args.putString(PARAM_URL, url);
            f.setArguments(args);
            return f;
        }

        private FragmentActivity mActivity;
        private Uri mVideoUri;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The URL comes from the fragment arguments, so it survives recreation. The activity
            // is cached for use by the click handlers.
            mVideoUri = Uri.parse(getArguments().getString(PARAM_URL));
            mActivity = getActivity();
            setCancelable(false);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.video_error_title)
                    .setMessage(R.string.video_error_message)
                    .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                	mActivity.startActivity(new Intent(
                                            Intent.ACTION_VIEW).setDataAndType(
                                                    mVideoUri, "video/*"));
                                    mActivity.finish();
                                }
                            }
                    )
                    .setNegativeButton(android.R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                	mActivity.finish();
                                }
                            }
                    )
                    .setCancelable(false)
                    .show();
        }

    }

    
    @Override    
    protected void onCreate(Bundle savedInstanceState) {        
        super.onCreate(savedInstanceState);
        
        // The saved position lets playback resume where it stopped before the activity was
        // recreated.
        if (savedInstanceState != null) {
        	mPos = savedInstanceState.getInt("position",0);
        	mUrl = savedInstanceState.getString("url");
        }
        setContentView(R.layout.mediaplayer);
        
        mProgress = (ProgressBar)findViewById(R.id.progress);
      
        mMediaPlayer = (VideoView)findViewById(R.id.video);
        // The URL is read from the intent on every creation. An empty or missing one finishes the
        // activity before any player setup.
        mUrl = getIntent().getStringExtra(PARAM_URL);
        
        // Verifica URL
        if (TextUtils.isEmpty(mUrl)) {
        	this.finish();
        } else {
	        mMediaPlayer.setVideoPath(mUrl);
	     // Media plaer controller
	        mController = new NoBackButtonMC(this);
	        mController.setMediaPlayer(mMediaPlayer);
	        mMediaPlayer.setMediaController(mController);
	        // Abilita il preparation listener per nascondere la progress
	        mMediaPlayer.setOnPreparedListener(this);
	        // Abilita il completion listener per uscire alla fine
	        mMediaPlayer.setOnCompletionListener(this);
	        // Abilita l'error listener
	        mMediaPlayer.setOnErrorListener(this);
	        
	        // Richiesta focus
	        mMediaPlayer.requestFocus();
	        // Riposiziona campo
	        if (mPos > 0) {
	        	// The seek happens before start, so playback resumes from the saved offset.
	        	mMediaPlayer.seekTo(mPos);
	        }
	        // Avvia il player
        	mMediaPlayer.start();
        }
        
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    	// The position must be read before suspend, because suspend releases the underlying
    	// player.
    	mPos = mMediaPlayer.getCurrentPosition();
        mMediaPlayer.suspend();
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	// Resuming rebuilds the player, so the stored position is sought again.
    	mMediaPlayer.resume();
    	if (mPos > 0) {
        	mMediaPlayer.seekTo(mPos);
        }
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	// These keys match the ones read back in onCreate.
    	outState.putInt("position", mPos);
    	outState.putString("url", mUrl);
    }
    
    @Override
	public void onPrepared(MediaPlayer mp) {
    	// INVISIBLE keeps the progress bar's space, so the layout does not shift.
    	mProgress.setVisibility(View.INVISIBLE);
	}
    
	@Override
	public void onCompletion(MediaPlayer mp) {
		finish();
	}
	
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {

		// Error dialog
		FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // Any earlier dialog is removed in the same transaction, so at most one error dialog is
        // shown.
        Fragment prev = fm.findFragmentByTag(TAG_ERROR_DIALOG);
        if (prev != null) {
            ft.remove(prev);
        }
		PlayerErrorDialog.newInstance(mUrl).show(ft, TAG_ERROR_DIALOG);
		
		// Returning true marks the error as handled, so the completion listener is not called as
		// well.
		return true;
	}    
}
