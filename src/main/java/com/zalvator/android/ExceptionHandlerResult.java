package com.zalvator.android;

/**
 * Result of an ExceptionHandlerAsyncTask's background work: either its result or the exception it threw.
 */
public class ExceptionHandlerResult<Result> {
    private Result result = null;
    private Exception exception = null;

    public Result getResult() {
        return result;
    }

    public void setResult(Result result) {
        this.result = result;
    }

    public Exception getException() {
        return exception;
    }

    public void setException(Exception exception) {
        this.exception = exception;
    }

    public boolean hasThrownException() {
        return exception != null;
    }
}
