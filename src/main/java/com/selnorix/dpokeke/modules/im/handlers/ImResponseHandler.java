/*
 * Callback base class in which every method is empty, so a caller subclasses it and overrides only
 * the overloads its request can trigger. ImApiClient picks the overload by the shape of the
 * result, e.g. contacts with status, or a message id with messages and status.
 */
package com.selnorix.dpokeke.modules.im.handlers;

import com.selnorix.dpokeke.modules.im.models.ChatMessage;
import com.selnorix.dpokeke.modules.im.models.Contact;
import com.selnorix.dpokeke.modules.im.models.ImStatus;

public class ImResponseHandler
  {
    public void onSuccess (Contact[] contacts, ImStatus status) {}

    /**
     * Message List
     * @param messages
     * @param status
     */
    public void onSuccess (ChatMessage[] messages, ImStatus status) {}

    public void onSuccess (String[] messages) {}

    public void onSuccess () {}

    public void onSuccess (
      int messageId, ChatMessage[] messages, ImStatus status
    ) {
    }

    public void onSuccess (ImStatus status) {}

    public void onFailure (String[] messages) {}

  /**
   * IM service access denied
   * @param isRedirect
   */
    public void onFailure (Boolean isRedirect) {}
  }
