/*
 * Describes the check_new_messages backend request by name and data map, and in handler turns its
 * response into a notification about the most recent sender.
 */
package com.selnorix.dpokeke.modules.im.models;

import com.selnorix.application.models.LanguagePages;
import com.selnorix.application.models.Notifications;
import com.selnorix.backend.models.ARequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ImBackendRequest extends ARequest
  {
  /**
   * ImBackendRequest
   * @return  String
   */
    @Override
    public String getName ()
    {
      return "check_new_messages";
    }

  /**
   * ImBackendRequest
   * @return  Map
   */
    @Override
    public Map<String, Object> getData ()
    {
      return new HashMap<String, Object>() {{
          put("module", "im");
          put("model",  "im_contact_list_model");
          put("method", "check_new_messages");
        }};
    }

    @Override
    public void handler (Map<String, Object> response)
    {
      // count_new is cast directly to Double, so it must arrive as one; a value that rounds to 0,
      // e.g. 0.4, means no notification.
      if (response.containsKey("count_new") &&
        Math.round((Double) response.get("count_new")) != 0) {
        if (response.containsKey("contacts")) {
          ArrayList contacts = (ArrayList) response.get("contacts");
          if (contacts.size() != 0) {
            // getLastContact picks the entry with the latest date_update; the id passed to push is
            // derived from that date, not taken from a server id.
            final ImContact contact = ImContact.getLastContact(contacts);
            if (null != contact) {
              Notifications.getInstance()
                .push(LanguagePages.getInstance().get("im_new_message")
                  .replace("[sender]",
                  contact.getContactUser().getOutputName()),
                  getName(),
                  contact.getId()
                );
            }
          }
        }
      }
    }
  }
