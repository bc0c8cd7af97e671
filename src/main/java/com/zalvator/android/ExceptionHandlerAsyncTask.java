/*
 * Runs background work through the subclass's safeDoInBackground and wraps the return value or any
 * thrown Exception in an ExceptionHandlerResult. A failure therefore travels to the task's result
 * instead of escaping the worker thread. doInBackground is final, so subclasses cannot bypass the
 * wrapper.
 */
package com.zalvator.android;

import android.os.AsyncTask;

/**
 * Utility class to handle exception during background work.
 */
public abstract class ExceptionHandlerAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, ExceptionHandlerResult<Result>> {
    @Override
    protected final ExceptionHandlerResult<Result> doInBackground(Params... params)
    {
        ExceptionHandlerResult<Result> result = new ExceptionHandlerResult<>();

        try
        {
            result.setResult(this.safeDoInBackground(params));
        }
        catch(Exception e)
        {
            result.setException(e);
        }

        return result;
    }

    protected abstract Result safeDoInBackground(Params... params);
}
