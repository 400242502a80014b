package com.selnorix.dpokeke.modules.media.handlers;

/**
 * Likes Response Handler
 */
public class LikesResponseHandler {

    /**
     * Success
     */
    public void onSuccess() {}

    /**
     * Success
     * @param messages List of messages
     */
    public void onSuccess(String[] messages) {}

    /**
     * Failure
     * @param errors Errors list
     */
    public void onFailure(String[] errors) { }


}
