/*
 * An Android screen that lets the user pick a video, preview it on a SurfaceView, pass it through
 * ResampleActivity and upload the resampled file as a multipart form, then show the server's HTML
 * reply in a WebView. onCreate reads the PARAM_URL extra, collects its query parameter names (a
 * return_url parameter replaces the upload target) and opens the video chooser once storage
 * permissions are granted. The chosen URI becomes mUri and a thumbnail. The resample button
 * launches ResampleActivity, and its RESULT_OK reply starts uploadVideo. The flags surfaceCreated,
 * uploadInProgress and finishUpload gate playback, resampling and the back button across these
 * callbacks.
 */
package it.vallelia.view;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.roryhool.commonvideolibrary.Intents;
import com.roryhool.commonvideolibrary.MediaHelper;

import it.vallelia.R;
import it.vallelia.util.DeviceHelper;
import it.vallelia.util.FileUtils;
import it.vallelia.util.MultipartUtility;
import it.vallelia.util.ResampleActivity;
import it.vallelia.view.mixins.ActionBarBrandActivity;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;

public class UploadVideoActivity extends ActionBarBrandActivity implements SurfaceHolder.Callback {
    private static final String TAG = "VideoManager";
    /**
     * Request code for the resample button's launch; a RESULT_OK reply carries the
     * "resampled_video" extra and starts the upload.
     */
    private static final int RESULT_SAMPLE = 2134;

    private static final int SELECT_PICTURE = 10009;
    /**
     * Matched in onActivityResult by the branch that copies picked content to a temp file and
     * sends it on to resampling.
     */
    private static final int RESULT_CODE_PICK_VIDEO = 3;
    private static final int SELECT_VIDEO_CODE = 2321;
    private static final int RESULT_CODE_RESIZE_VIDEO = 4;
    /**
     * Ties the permission dialog opened by selectVideo to the matching case in
     * onRequestPermissionsResult.
     */
    private static final int MY_PERMISSIONS_REQUEST_READ_WRITE_STORAGE = 443;
    /**
     * Extra key for the launch URL whose query parameters become upload form fields; it is also
     * forwarded to ResampleActivity.
     */
    public static final String PARAM_URL = "PARAM_URL";

    private File tempFile;
    private ProgressBar progressBar;
    private TextView select_text;
    private TextView textCenter;
    private View resamplingButton;
    private EditText editText;
    private SurfaceView surfaceView;
    private ImageView placeholderImage;
    private View playImage;
    private Uri mUri;
    private MediaPlayer mediaPlayer;
    private SurfaceHolder holder;
    /**
     * Set by startUpload and never cleared here, so once an upload starts the resample button
     * stays inert for the rest of this activity's life.
     */
    private boolean uploadInProgress = false;
    private AsyncTask<?, ?, ?> mUploadTask;
    private long lastBackPressTime;
    private static final long BACKPRESS_TIME = 2000;
    /**
     * False from the start of uploadVideo until onPostExecute; while false, leaving requires two
     * back presses.
     */
    private boolean finishUpload = true;
    /**
     * Mirrors the SurfaceHolder callbacks; playback is refused while false because the player
     * needs a live surface to draw on.
     */
    private boolean surfaceCreated = false;
    private String url;
    private static final String RECENT_VIDEO_KEY = "RECENT_VIDEO_KEY";
    private String filename;
    /**
     * Decoded query parameter names of query_url in order of first appearance, refilled by every
     * parseQuery call.
     */
    Set<String> qparams;

    /**
     * Default upload endpoint; parseQuery replaces it when the launch URL carries return_url.
     */
    String remoteurl = "https://app.videoshare.example/submit_poi.php";
    private Uri query_url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_videochoose);
        url = getIntent().getStringExtra(PARAM_URL);
        // The launch intent must carry PARAM_URL, because its query is parsed right below and
        // again before every upload.
        query_url = Uri.parse(url);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        textCenter = (TextView) findViewById(R.id.text_center);
        parseQuery();
        select_text = (TextView) findViewById(R.id.select_video_text);
        select_text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectVideo();
            }
        });

        resamplingButton = findViewById(R.id.resempling_video_text);
        surfaceView = (SurfaceView) findViewById(R.id.preview_image);
        holder = surfaceView.getHolder();
        surfaceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Needs an existing player, so the first playback must come from the placeholder
                // tap, which only checks mUri and the surface.
                if (!videoIsNotReady()) {
                    placeholderSetVisibility(View.INVISIBLE);
                    // Tapping again after a pause calls startVideo, which builds a new player, so
                    // playback restarts from the beginning instead of resuming.
                    if (surfaceCreated && mediaPlayer.isPlaying()) {
                        mediaPlayer.pause();
                        playImage.setVisibility(View.VISIBLE);
                    } else {
                        startVideo();
                    }
                }
            }
        });

        placeholderImage = (ImageView) findViewById(R.id.image_placeholder);
        playImage = findViewById(R.id.image_play);

        holder.addCallback(this);

        placeholderImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mUri == null || !surfaceCreated) {
                    return;
                }

                placeholderSetVisibility(View.INVISIBLE);
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                    playImage.setVisibility(View.VISIBLE);
                } else {
                    startVideo();
                }
            }
        });

        resamplingButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Ignored once an upload has begun.
                if (!uploadInProgress) {
                    resampling();
                }
            }
        });

        // The chooser opens as soon as the screen is created, without waiting for a tap.
        selectVideo();
    }

    private boolean videoIsNotReady() {
        // True until a player has been created, a video chosen and the surface is alive.
        return mediaPlayer == null || mUri == null || !surfaceCreated;
    }

    private void placeholderSetVisibility(final int visibility) {
        playImage.setVisibility(visibility);
        placeholderImage.setVisibility(visibility);
    }

    /**
     * Stops any playback before handing the current mUri to ResampleActivity under RESULT_SAMPLE.
     */
    private void resampling() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }

        Intent intent = new Intent(this, ResampleActivity.class);
        intent.setData(mUri);
        intent.putExtra(PARAM_URL, url);
        startActivityForResult(intent, RESULT_SAMPLE);
    }

    private void selectVideo() {
        int permstorage = ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
        int permwstorage = ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Both read and write must be granted; if either is missing, both are requested and the
        // chooser opens from onRequestPermissionsResult instead.
        if (permstorage != PackageManager.PERMISSION_GRANTED || permwstorage != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_READ_WRITE_STORAGE);
        } else {
            Intent intent = Intents.GetLaunchVideoChooserIntent(this);
            startActivityForResult(intent, SELECT_VIDEO_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode){
            case MY_PERMISSIONS_REQUEST_READ_WRITE_STORAGE:
                // Results arrive in request order, read then write; any denial, or an empty array
                // from a cancelled dialog, shows a toast and closes the screen.
                if(grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED &&
                        grantResults[1] == PackageManager.PERMISSION_GRANTED){
                    Intent intent = Intents.GetLaunchVideoChooserIntent(this);
                    startActivityForResult(intent, SELECT_VIDEO_CODE);
                } else {
                    Toast.makeText(this, R.string.permission_refused, Toast.LENGTH_LONG).show();
                    finish();
                }
                break;
        }
    }

    /**
     * Splits the encoded query on '&', takes each segment's text before its first '=', decodes it
     * and keeps only the first occurrence. Example: "a=1&b&a=2" gives segment "a" (separator at
     * 1), then "b" (the next '=' at 7 lies past the '&' at 5, so the name runs to 5), then "a"
     * again, which the set drops, so the result is [a, b].
     */
    private Set<String> getQueryParameterNames(Uri uri) {
        if (uri.isOpaque()) {
            throw new UnsupportedOperationException("This isn't a hierarchical URI.");
        }

        String query = uri.getEncodedQuery();
        if (query == null) {
            return Collections.emptySet();
        }

        Set<String> names = new LinkedHashSet<String>();
        int start = 0;
        do {
            int next = query.indexOf('&', start);
            if (next == -1) {
                next = query.length();
            }

            int separator = query.indexOf('=', start);
            if (separator > next || separator == -1) {
                separator = next;
            }

            String name = query.substring(start, separator);
            names.add(Uri.decode(name));

            // Move start past the '&' to the next parameter.
            start = next + 1;
        } while (start < query.length());

        // Wrapped so callers cannot alter the set stored in qparams.
        return Collections.unmodifiableSet(names);
    }

    private void parseQuery() {
        qparams = getQueryParameterNames(query_url);
        // When return_url is present, the upload goes to it and the WebView uses it as its base
        // URL.
        if (qparams.contains("return_url")) {
            remoteurl = query_url.getQueryParameter("return_url");
        }
    }

    /**
     * The tempFile parameter shadows the field, so the file deleted after upload is the resampled
     * one passed in, not the copied temp file.
     */
    private void uploadVideo(final File tempFile) {
        startUpload();
        finishUpload = false;
        // The serial executor runs uploads one at a time in submission order.
        mUploadTask = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                String res = null;
                HttpURLConnection httpConn = null;
                try {
                    MultipartUtility multipart = new MultipartUtility(remoteurl, "UTF-8");
                    // The MultipartUtility above was already built with remoteurl, so it uses the
                    // value parseQuery set during onCreate; this call refreshes qparams before the
                    // loop.
                    parseQuery();

                    if (qparams != null) {
                        // Every launch-URL parameter is sent, including return_url itself; for a
                        // repeated name getQueryParameter returns only its first value.
                        for (String k : qparams) {
                            String val = query_url.getQueryParameter(k);
                            Log.i(TAG, String.format("PARAM %s -> %s", k, val));
                            multipart.addFormField(k, val);
                        }
                    }

                    Map<String, String> dinfo = DeviceHelper.getDeviceInfo();
                    for (String k : dinfo.keySet()) {
                        String val = dinfo.get(k);
                        Log.i(TAG, String.format("PARAM %s -> %s", k, val));
                        multipart.addFormField(k, val);
                    }

                    InputStream inputStream = new FileInputStream(tempFile);
                    multipart.addFilePart("video_file", inputStream, tempFile.getName());

                    httpConn = multipart.execute();
                    Log.i(TAG, "multipart " + multipart.toString());

                    // Only an HTTP 200 body is kept; any other status or any exception leaves res
                    // null.
                    if (httpConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        InputStream responseStream = new BufferedInputStream(httpConn.getInputStream());
                        res = IOUtils.toString(responseStream);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (httpConn != null) {
                        httpConn.disconnect();
                    }
                }
                return res;
            }

            @Override
            protected void onPostExecute(String res) {
                // A null result is replaced by the localized connection-problem text, so the
                // WebView always shows something.
                if (res == null) {
                    res = getString(R.string.connection_problem);
                }
                // The resampled file is removed whether the upload succeeded or failed.
                if (tempFile.exists()) {
                    tempFile.delete();
                }
                finishUpload = true;

                final WebView mWebView = (WebView) findViewById(R.id.webView1);
                WebSettings sett = mWebView.getSettings();
                sett.setJavaScriptEnabled(true);
                String ua = sett.getUserAgentString();
                // Appends a fixed token to the WebView's default user agent for pages loaded from
                // the reply.
                ua += " ValleLia_Android";
                sett.setUserAgentString(ua);
                mWebView.setWebViewClient(BabyWebViewClient.getInstance());
                mWebView.setVisibility(View.VISIBLE);
                // The endpoint serves as the base URL, so relative links in the returned HTML
                // resolve against it; it is also the history URL.
                mWebView.loadDataWithBaseURL(remoteurl, res, "text/html", "UTF-8", remoteurl);
            }
        }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    /**
     * Hides the picker, preview and resample controls and shows the progress bar; the UI work is
     * posted through runOnUiThread so the method works from any thread.
     */
    private void startUpload() {
        uploadInProgress = true;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                select_text.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                surfaceView.setVisibility(View.GONE);
                placeholderImage.setVisibility(View.GONE);
                playImage.setVisibility(View.GONE);
                textCenter.setText(getString(R.string.uploading));
                resamplingButton.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        // The action bar's home/up item closes the screen; other items go to the superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled chooser is ignored, leaving the previous selection in place.
        if (requestCode == SELECT_VIDEO_CODE && resultCode == RESULT_OK) {
            loadUri(data.getData());
        } else if (requestCode == RESULT_CODE_PICK_VIDEO) {
            // Unlike the other branches, this one does not check resultCode before reading the
            // returned data.
            final Uri uri = data.getData();
            // Copy the picked content into a temp file and send it to resampling
            if (uri != null) {
                Cursor returnCursor = getContentResolver().query(uri, null, null, null, null, null);
                if (returnCursor != null) {
                    try {
                        if (returnCursor.moveToFirst()) {
                            int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                            // The provider's display name becomes the temp file's name.
                            String name = returnCursor.getString(nameIndex);
                            Log.i(TAG, "Display Name: " + name);

                            int sizeIndex = returnCursor.getColumnIndex(OpenableColumns.SIZE);
                            String size = null;
                            // Size is only logged; "Unknown" covers providers that leave the
                            // column null.
                            if (!returnCursor.isNull(sizeIndex)) {
                                size = returnCursor.getString(sizeIndex);
                            } else {
                                size = "Unknown";
                            }
                            Log.i(TAG, "Size: " + size);
                            tempFile = FileUtils.saveTempFile(name, this, uri);
                            editText.setText(tempFile.getPath());
                            // Sends the copied file to ResampleActivity under
                            // RESULT_CODE_RESIZE_VIDEO, whose reply is only logged below.
                            compress(null);
                        }
                    } finally {
                        if (returnCursor != null) {
                            returnCursor.close();
                        }
                    }
                }
            }
        } else if (requestCode == RESULT_CODE_RESIZE_VIDEO) {
            Log.i(TAG, "resize video " + resultCode);
        } else if (requestCode == RESULT_SAMPLE && resultCode == RESULT_OK) {
            // The reply carries the output as a URI string; only its path is used to build the
            // File to upload, and the upload starts immediately.
            Uri uriOutputVideo = Uri.parse(data.getStringExtra("resampled_video"));
            File ov = new File(uriOutputVideo.getPath());
            uploadVideo(ov);
        }
    }

    private void loadUri(final Uri uri) {
        // The URI is also saved in this activity's private preferences under RECENT_VIDEO_KEY; the
        // thumbnail is shown only when MediaHelper reports success.
        if (uri != null) {
            resamplingButton.setVisibility(View.VISIBLE);
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString(RECENT_VIDEO_KEY, uri.toString());
            // Apply the edits!
            editor.apply();

            mUri = uri;
            if (MediaHelper.setThumbnail(placeholderImage, mUri)) {
                placeholderSetVisibility(View.VISIBLE);
            }
        } else {
            // A null result clears the selection and hides the preview, though the resample button
            // is still shown.
            mUri = null;
            resamplingButton.setVisibility(View.VISIBLE);
            placeholderSetVisibility(View.INVISIBLE);
        }
    }

    private void deleteTempFile() {
        // Only the field copy made by the pick branch is deleted; the resampled file is removed by
        // the upload task.
        if (tempFile != null && tempFile.exists()) {
            tempFile.delete();
        }
    }

    @Override
    public void onBackPressed() {
        if (finishUpload) {
            deleteTempFile();
            super.onBackPressed();
        } else {
            // Example while uploading: a press at 10000 ms with lastBackPressTime 0 passes 0 <
            // 8000, so it toasts and stores 10000; a press at 11500 fails 10000 < 9500 and exits,
            // while one at 12500 passes 10000 < 10500 and toasts again.
            if (lastBackPressTime < System.currentTimeMillis() - BACKPRESS_TIME) {
                Toast.makeText(this, getResources().getString(R.string.press_again_to_exit), Toast.LENGTH_SHORT).show();
                lastBackPressTime = System.currentTimeMillis();
            } else {
                deleteTempFile();
                super.onBackPressed();
            }
        }
    }

    @Override
    protected void onDestroy() {
        if (mUploadTask != null && !mUploadTask.isCancelled()) {
            // Cancelling interrupts the upload thread, and AsyncTask then skips onPostExecute, so
            // the resampled file is not deleted by the task.
            mUploadTask.cancel(true);
        }
        deleteTempFile();
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        super.onDestroy();
    }

    public void compress(View view) {
        Intent intent = new Intent(this, ResampleActivity.class);
        intent.putExtra(PARAM_URL, url);
        // Uses the field tempFile, so it must be called after the pick branch has set it.
        intent.setData(Uri.fromFile(tempFile));
        startActivityForResult(intent, RESULT_CODE_RESIZE_VIDEO);
    }

    @Override
    public void surfaceCreated(final SurfaceHolder holder) {
        // The holder is kept so startVideo can attach new players to it.
        this.holder = holder;
        surfaceCreated = true;
    }

    @Override
    public void surfaceChanged(final SurfaceHolder holder, final int format, final int width, final int height) {
    }

    @Override
    public void surfaceDestroyed(final SurfaceHolder holder) {
        surfaceCreated = false;
    }

    private void startVideo() {
        if (mUri == null || !surfaceCreated) {
            return;
        }
        // Each start releases the old player and creates a new one.
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        // create() hands back a prepared player, or null when the clip can't be opened.
        mediaPlayer = MediaPlayer.create(this, mUri);
        if (mediaPlayer == null) {
            return;
        }
        mediaPlayer.setDisplay(holder);
        // The listener is called directly instead of being registered, because create() already
        // returned a prepared player.
        new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                int videoWidth = mp.getVideoWidth();
                int videoHeight = mp.getVideoHeight();
                // Fits the video in a 300 dp square converted to pixels; at density 2.0 that is
                // 600 px.
                int previewWidth = (int) (300 * getResources().getDisplayMetrics().density);
                int previewHeight = (int) (300 * getResources().getDisplayMetrics().density);
                ViewGroup.LayoutParams videoViewParams = surfaceView.getLayoutParams();
                // Example: a 1920x1080 video in a 600 px box gets width 600 and height
                // 600*1080/1920 = 337 by integer division; the top and bottom margins are
                // (600-337)/2 = 131 and the side margins are 0, which centres it.
                if (videoWidth > videoHeight) {
                    videoViewParams.width = previewWidth;
                    videoViewParams.height = previewWidth * videoHeight / videoWidth;
                } else {
                    videoViewParams.width = previewHeight * videoWidth / videoHeight;
                    videoViewParams.height = previewHeight;
                }
                if (videoViewParams instanceof ViewGroup.MarginLayoutParams) {
                    ((ViewGroup.MarginLayoutParams) videoViewParams).topMargin = (previewHeight - videoViewParams.height) / 2;
                    ((ViewGroup.MarginLayoutParams) videoViewParams).leftMargin = (previewWidth - videoViewParams.width) / 2;
                    ((ViewGroup.MarginLayoutParams) videoViewParams).bottomMargin = (previewHeight - videoViewParams.height) / 2;
                    ((ViewGroup.MarginLayoutParams) videoViewParams).rightMargin = (previewWidth - videoViewParams.width) / 2;
                }
                surfaceView.setLayoutParams(videoViewParams);
                mp.start();
            }
        }.onPrepared(mediaPlayer);
    }

}
