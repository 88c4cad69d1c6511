package clar.hindimusic.luna;

import android.os.AsyncTask;

/**
 * Base of the background look-ups behind the track info dialog. The activity keeps the running one so
 * that it can cancel it; a cancelled task never reaches its receiver, because the result is handed on
 * in onPostExecute, which AsyncTask skips after cancel.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /**
     * Runs on the background thread.
     */
    abstract Result lookUp(Params source);

    /**
     * Runs on the main thread, and only for a task that was not cancelled.
     */
    abstract void deliver(Result result);

    @Override
    protected final Result doInBackground(Params... sources) {
        // Only the first parameter is used. execute() with none throws
        // ArrayIndexOutOfBoundsException.
        return lookUp(sources[0]);
    }

    @Override
    protected final void onPostExecute(Result result) {
        deliver(result);
    }
}
