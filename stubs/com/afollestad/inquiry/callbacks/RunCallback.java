package com.afollestad.inquiry.callbacks;

/**
 * Part of the stand-in for the Inquiry library (see Inquiry): receives a finished query's result.
 */
public interface RunCallback<RunResult> {

    void result(RunResult result);

}
