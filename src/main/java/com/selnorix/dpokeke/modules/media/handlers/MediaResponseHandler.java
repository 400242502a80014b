package com.selnorix.dpokeke.modules.media.handlers;

import com.selnorix.dpokeke.modules.media.models.Media;

/**
 * Media Response Handler
 */
public class MediaResponseHandler {

    /**
     * Success
     */
    public void onSuccess() {}

    /**
     * Success
     * @param media Media records
     */
    public void onSuccess(Media[] media) {}

    /**
     * Success
     * @param photos Media records
     * @param count All media count
     */
    public void onSuccess(Media[] photos, int count) {}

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
