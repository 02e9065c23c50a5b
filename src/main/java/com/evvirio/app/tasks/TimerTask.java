/*
 * Waits the given number of milliseconds off the UI thread, then calls the handler on the UI
 * thread.
 */
package com.evvirio.app.tasks;

import android.os.AsyncTask;

public class TimerTask extends AsyncTask<Void, Void, Void> {

    public interface Handler {
        void onTimerFinished();
    }

    private Handler _handler;
    private long _duration;

    public TimerTask(Handler handler, long duration) {
        _handler = handler;
        _duration = duration;
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            Thread.sleep(_duration);
        } catch (Exception e) {

        }

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        if (_handler != null) {
            _handler.onTimerFinished();
        }
    }
}
