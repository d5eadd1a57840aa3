package com.weltetor.mylibrary.oaidsystem;

/**
 * Callback for an asynchronous OAID lookup; either result or error is reported.
 */
public interface IGetter {

    void onOAIDGetComplete(String result);

    void onOAIDGetError(Exception error);
}
