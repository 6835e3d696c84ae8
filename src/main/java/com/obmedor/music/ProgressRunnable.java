package com.obmedor.music;

import android.os.AsyncTask;

/** The cancellable base of the track info lookups. */
abstract class ProgressRunnable<Params, Result> extends AsyncTask<Params, Void, Result> {
	// TODO(Track info dialog)
}
