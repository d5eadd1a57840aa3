package com.weltetor.mylibrary.http

interface ConfigureCallback {
    /**
     * code and message come from the request outcome as the caller reports it; the meaning of each
     * code is defined by that caller.
     */
    fun onCallBack(code:Int,message:String)
}
