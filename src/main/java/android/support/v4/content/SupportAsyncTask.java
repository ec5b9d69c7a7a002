package android.support.v4.content;

import android.os.AsyncTask;

import java.util.concurrent.Executor;

/**
 * An AsyncTask that starts on the executor it is given and hands itself back, so that the caller
 * can keep it and cancel it later.
 */
public abstract class SupportAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

	@SafeVarargs
	public final SupportAsyncTask<Params, Progress, Result> executeOnSupportExecutor(Executor exec, Params... params) {
		executeOnExecutor(exec, params);
		return this;
	}
}
