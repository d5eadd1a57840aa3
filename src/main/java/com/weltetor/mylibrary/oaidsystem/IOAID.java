package com.weltetor.mylibrary.oaidsystem;

/**
 * A vendor-specific OAID source.
 */
public interface IOAID {

    /**
     * Whether this source can be used on the current device.
     */
    boolean supported();

    void doGet(IGetter listener);
}
