/*
 * Runs start-up work in the background behind a spinner dialog: a subclass prepares the database,
 * then the shared Model singleton loads its data and is handed to a listener. The context is held
 * weakly and also serves as the listener when it implements OnStartupAsyncTaskListener.
 * onPostExecute reports either a finish, with the model and the first input bundle, or an abort,
 * with an error text.
 */
package com.welderel.app;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import com.welderel.app.interfaces.OnStartupAsyncTaskListener;
import com.welderel.app.models.Model;

import java.lang.ref.WeakReference;

public abstract class StartupAsyncTask extends AsyncTask<Bundle, Integer, Model>
{
    private ProgressDialog mProgressDialog;
    /**
     * Stays null unless the constructor's context implements the listener interface, in which case
     * onPostExecute reports nothing.
     */
    private OnStartupAsyncTaskListener mListener;
    private Bundle savedInstanceState;
    /**
     * Reset to "" in each onPreExecute. Any non-empty value makes onPostExecute report an abort,
     * even when a model was returned.
     */
    private String errorMessage;

    /**
     * Held weakly so the running task does not keep the context alive; get() may return null once
     * the context is gone.
     */
    protected WeakReference<Context> weakContext;

    public StartupAsyncTask(Context aContext)
    {
        this.weakContext = new WeakReference<>(aContext);
        if (aContext instanceof OnStartupAsyncTaskListener)
        {
            mListener = (OnStartupAsyncTaskListener) aContext;
        }
    }

    /**
     * Called on the background thread before the model loads, so implementations must not touch
     * views.
     */
    protected abstract void prepareDatabase();

    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();
        this.errorMessage = "";
        Context context = this.weakContext.get();

        // setup progressDialog
        if (this.mProgressDialog == null)
        {
            this.mProgressDialog = new ProgressDialog(context);
            this.mProgressDialog.setIndeterminate(false);
            this.mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            this.mProgressDialog.setMessage(context.getString(R.string.progress_dialog_loading_content));
        }

        this.mProgressDialog.show();
    }

    @Override
    protected Model doInBackground(Bundle... params)
    {
        // Only the first bundle is read, and it is passed unchanged to
        // onStartupAsyncTaskListenerFinished.
        this.savedInstanceState = params[0];
        this.publishProgress(20);
        this.prepareDatabase();
        this.publishProgress(60);
        // init model and data
        Context context = this.weakContext.get();

        Model model = Model.getInstance();
        model.setContext(context);
        // The ready flag stays false for the whole of loadData and becomes true only after it
        // returns.
        model.setReady(false);
        this.publishProgress(80);
        model.loadData();
        model.setReady(true);

        this.publishProgress(100);

        return model;
    }

    @Override
    protected void onProgressUpdate(Integer... values)
    {
        super.onProgressUpdate(values);
        if (this.mProgressDialog != null)
        {
            this.mProgressDialog.setProgress(values[0]);
        }
    }

    @Override
    protected void onPostExecute(Model result)
    {
        super.onPostExecute(result);
        Context context = this.weakContext.get();
        if (this.mProgressDialog != null)
        {
            this.mProgressDialog.dismiss();
        }

        // error occurred?
        if (this.errorMessage.length() > 0)
        {
            if (this.mListener != null)
            {
                this.mListener.onStartupAsyncTaskListenerAborted(this.errorMessage);
            }
        } else if (result != null)
        {
            if (this.mListener != null)
            {
                this.mListener.onStartupAsyncTaskListenerFinished(result, this.savedInstanceState);
            }
        } else if (this.mListener != null)
        {
            this.mListener.onStartupAsyncTaskListenerAborted(context.getResources().getString(R.string.routeOperation_routeCouldNotBeFound));
        }
    }
}
