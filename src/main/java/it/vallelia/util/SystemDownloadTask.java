/*
 * Wraps the platform DownloadManager, with one file per instance. The constructor and the chained
 * setters build a request. start() registers a completion receiver on the given context, enqueues
 * the request and adds the task to a static set. When the matching completion broadcast arrives,
 * the receiver reads the row's status and reports success (with the local URI) or failure (with
 * the status code) to the listener; done() then unregisters the receiver and drops the task from
 * the set. cancel() removes the download and also ends in done(). Setters only affect the download
 * if they are called before start().
 */
package it.vallelia.util;

import android.annotation.TargetApi;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import it.vallelia.BabyApp;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class SystemDownloadTask {

	/**
	 * One manager, taken from the application instance, is shared by every task for enqueue, query
	 * and remove.
	 */
	static private final DownloadManager gDM = (DownloadManager) BabyApp.gInstance
	    .getSystemService(Context.DOWNLOAD_SERVICE);
	/**
	 * Holds each task between start() and done(), keeping it reachable while its receiver waits;
	 * its size is the count returned by getDownloadsCount.
	 */
	static private Set<SystemDownloadTask> mTasks = Collections.synchronizedSet(new HashSet<SystemDownloadTask>());

	private Context mContext;
	private DownloadManager.Request mRequest;
	/**
	 * Download id returned by enqueue. It is 0 until start() runs, and it is the key both for
	 * matching broadcasts and for cancel().
	 */
	private long mCurrent;

	private BroadcastReceiver mReceiver;
	public static interface onDownloadComplete {
		public void onDownloadCompleted(Uri localUri);

		public void onDownloadFailed(int status);
	}

	private onDownloadComplete mListener;
	/**
	 * Starts true, is cleared by start() and set true again by done(), so it reads false while
	 * the download runs.
	 */
	private boolean mCancelled = true;

	public static int getDownloadsCount() {
		return mTasks.size();
	}
	/**
	 * Clearing mContext after unregistering makes a second call skip the unregister step.
	 */
	private void done() {
		mCancelled = true;
		if (mContext != null && mReceiver != null) {
			mContext.unregisterReceiver(mReceiver);
			mContext = null;
		}
		mTasks.remove(this);
	}

	public SystemDownloadTask setDestination(String dst) {
		mRequest.setDestinationUri(Uri.parse("file://" + dst));
		return this;
	}

	public SystemDownloadTask setTitle(String title) {
		mRequest.setTitle(title);
		return this;
	}

	public SystemDownloadTask setDestinationInExternalPublicDir(String dir, String fileName) {
		// Creates the public folder first so the request has a directory to write into.
		Environment.getExternalStoragePublicDirectory(dir).mkdirs();
		mRequest.setDestinationInExternalPublicDir(dir, fileName);
		return this;
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public SystemDownloadTask allowScanningByMediaScanner() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			this.mRequest.allowScanningByMediaScanner();
		}
		return this;
	}

	public SystemDownloadTask setDescription(String title) {
		mRequest.setDescription(title);
		return this;
	}

	public SystemDownloadTask(Context context, String url) {
		mContext = context;
		mRequest = new DownloadManager.Request(Uri.parse(url));
	}

	public SystemDownloadTask setOnDownloadCompleteListener(onDownloadComplete delegate) {
		this.mListener = delegate;
		return this;
	}

	public boolean isCancelled() {
		return mCancelled;
	}

	public SystemDownloadTask start() {
		mReceiver = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				// The broadcast is sent for every download in the system; its id and the query by
				// mCurrent keep only this task's row.
				if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)
						&& intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) == mCurrent) {
					DownloadManager.Query query = new DownloadManager.Query();
					query.setFilterById(mCurrent);
					Cursor c = gDM.query(query);
					try {
						// An empty cursor means the row is gone (the user removed the download):
						// the listener is not called, and the task is finished all the same.
						if (c.moveToFirst()) {

							int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
							int status = c.getInt(columnIndex);
							if (mListener != null) {
								if (status == DownloadManager.STATUS_SUCCESSFUL) {
									mListener.onDownloadCompleted(
									    Uri.parse(c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI))));
								} else {
									mListener.onDownloadFailed(status);
								}
							}
						}
						done();
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						c.close();
					}
				}
			}
		};
		// The receiver is registered before enqueue so that a download finishing at once still
		// finds it listening.
		mContext.registerReceiver(mReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		mCurrent = gDM.enqueue(mRequest);
		mCancelled = false;
		mTasks.add(this);
		return this;
	}

	public synchronized void cancel() {
		gDM.remove(mCurrent);
		done();
	}
}
