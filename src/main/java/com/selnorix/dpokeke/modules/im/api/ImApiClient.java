/*
 * Wraps the three instant-messaging API calls behind one lazily created singleton. getContacts,
 * getMessages and postMessage each build RequestParams, post them through ApiClient and turn the
 * JSON reply into model objects for an ImResponseHandler. Every success callback climbs the same
 * ladder. Server errors become onFailure with their texts, and a missing or malformed "data" map
 * becomes the generic API error. Otherwise "im_status" is loaded into an ImStatus and a list of
 * maps is converted element by element, with bad elements logged and skipped. A transport-level
 * failure always reports the generic API error, and nested maps and lists are cleared once
 * converted.
 */
package com.selnorix.dpokeke.modules.im.api;

import android.util.Log;

import com.google.gson.internal.LinkedTreeMap;
import com.loopj.android.http.RequestParams;
import com.selnorix.api.ApiClient;
import com.selnorix.api.handlers.ApiResponseHandler;
import com.selnorix.api.models.ApiMessage;
import com.selnorix.application.Base;
import com.selnorix.application.util.Utils;
import com.selnorix.dpokeke.modules.im.handlers.ImResponseHandler;
import com.selnorix.dpokeke.modules.im.models.ChatMessage;
import com.selnorix.dpokeke.modules.im.models.Contact;
import com.selnorix.dpokeke.modules.im.models.ImStatus;

import java.util.ArrayList;
import java.util.Map;

public class ImApiClient
  {
    /**
     * Sent as the "count" parameter of every getMessages request.
     */
    private static final int messagesCount = 10;
    /**
     * Endpoint paths passed to ApiClient.post, one for each public method.
     */
    private static final String getContactsMethod    = "im/get_contact_list",
                                getMessagesMethod    = "im/get_messages",
                                postMessageMethod    = "im/post_message";
    private static ImApiClient instance              = null;

    /**
     * Synchronized so that concurrent first calls create a single instance; every later call
     * returns that same object.
     */
    public static synchronized ImApiClient getInstance ()
    {
      if (null == instance) {
        instance = new ImApiClient();
      }
      return instance;
    }

    /**
     * Gets IM contacts
     * @param ImResponseHandler handler
     */
    public void getContacts (final ImResponseHandler handler)
    {
      // The contacts request carries no parameters of its own.
      RequestParams params = new RequestParams();
      ApiClient.getInstance().post(
      getContactsMethod, params, new ApiResponseHandler() {
        @Override
        public void onSuccess(
          Map<String, Object> jsonResponse,
          ArrayList<ApiMessage> errors,
          ArrayList<ApiMessage> messages
        ) {
          // Server errors take precedence over the payload: each ApiMessage text is collected,
          // e.g. two errors give a two-element array, and "data" is never read.
          if (!errors.isEmpty()) {
            ArrayList<String> errMessages = new ArrayList<>();
            for (ApiMessage message : errors) {
              errMessages.add(message.getText());
            }
            handler.onFailure(errMessages.toArray(
            new String[errMessages.size()])); errMessages.clear();
          } else {
            if (!jsonResponse.containsKey("data")) {
              handler.onFailure(Base.getApiError());
            } else {
              Map<String, Object> data = null;
              // The unchecked cast only checks for a Map at run time. If "data" holds e.g. a
              // string, the ClassCastException is logged, data stays null and is replaced below by
              // an empty map, which then fails the im_status check.
              try {
                data = (Map<String, Object>) jsonResponse.get("data");
              } catch (Exception ex) {
                Log.e("IM_API", null != ex.getMessage()
                ? ex.getMessage()
                : Base.getApiError()[0]
                );
              }
              data = (null != data ? data : new LinkedTreeMap<String, Object>());
              if (!data.containsKey("im_status")) {
                handler.onFailure(Base.getApiError());
              } else {
                Map<String, Object> status = null;
                try {
                  status = (Map<String, Object>) data.get("im_status");
                } catch (Exception ex) {
                  Log.e("IM_API", null != ex.getMessage() ? ex.getMessage() : Base.getApiError()[0]);
                }
                // im_service_access may arrive as text or as a parsed number, so a zero can show
                // up as "0" or "0.0"; either form is reported through onFailure(true). The return
                // also skips the clearing and super.onSuccess below.
                if (null != status && status.containsKey("im_service_access")) {
                  String access = String.valueOf(status.get("im_service_access"));
                  if (access.equals("0") || access.equals("0.0")) {
                    handler.onFailure(true);
                    return;
                  }
                }
                // A null status, e.g. after a failed cast, becomes an empty map, so ImStatus keeps
                // its defaults, both false.
                status = (null != status ? status : new LinkedTreeMap<String, Object>());
                ImStatus imStatus = new ImStatus();
                try {
                  imStatus.load(status);
                } catch (Exception ex) {
                  Log.e("IM_API", null != ex.getMessage() ? ex.getMessage() : Base.getApiError()[0]);
                }
                // ImStatus kept only booleans, so clearing the source map does not change it.
                status.clear();
                ArrayList<Map<String, Object>> contacts = null;
                try {
                  // A missing "list" key yields null, which the loop treats as an empty list, so
                  // the handler then gets an empty Contact array.
                  contacts = (ArrayList<Map<String, Object>>) data.get("list");
                } catch (Exception ex) {
                  Log.e("IM_API", null != ex.getMessage()
                  ? ex.getMessage()
                  : Base.getApiError()[0]
                  );
                }
                ArrayList<Contact> contactList = new ArrayList<>();
                for (Map<String, Object> element : (null != contacts ? contacts :
                new ArrayList<Map<String, Object>>())) {
                  try {
                    // Contact.load throws on e.g. a non-numeric count_new; that contact is logged
                    // and left out, while the rest are still delivered.
                    contactList.add((new Contact()).load(element));
                  } catch (Exception ex) {
                    Log.e("IM_API", null != ex.getMessage()
                    ? ex.getMessage()
                    : Base.getApiError()[0]
                    );
                  }
                }
                if (null != contacts) {
                  contacts.clear();
                }
                // The array is built before contactList is cleared, so the handler keeps its own
                // Contact[].
                handler.onSuccess(
                contactList.toArray(new Contact[contactList.size()]), imStatus
                ); contactList.clear();
              }
              // super.onSuccess runs after this, so when the cast succeeded it sees jsonResponse
              // with an emptied data map.
              data.clear();
            }
          }
          // Reached after every branch that does not return, so super.onSuccess also runs after
          // the handler has been given a failure.
          super.onSuccess(jsonResponse, errors, messages);
        }

        @Override
        public void onFailure(
          Map<String, Object> jsonResponse,
          ArrayList<ApiMessage> errors,
          ArrayList<ApiMessage> messages
        ) {
          // Whatever the failure details are, the caller only ever receives Base.getApiError().
          handler.onFailure(Base.getApiError());
          super.onFailure(jsonResponse, errors, messages);
        }
      });
    }

    /**
     * Get list of messages for contact
     * @param contactId
     * @param handler ImResponseHandler
     */
    public void getMessages (int contactId, final ImResponseHandler handler)
    {
      RequestParams params = new RequestParams();
      // The contact id and messagesCount are the only parameters sent.
      params.put("id_contact", contactId);
      params.put("count",      messagesCount );
      ApiClient.getInstance().post(
      getMessagesMethod, params, new ApiResponseHandler() {
        @Override
        public void onSuccess(
          Map<String, Object> jsonResponse,
          ArrayList<ApiMessage> errors,
          ArrayList<ApiMessage> messages
        ) {
          if (!errors.isEmpty()) {
            ArrayList<String> errMessages = new ArrayList<>();
            for (ApiMessage message : errors) {
              errMessages.add(message.getText());
            }
            handler.onFailure(errMessages.toArray(
            new String[errMessages.size()])); errMessages.clear();
          } else {
            if (!jsonResponse.containsKey("data")) {
              handler.onFailure(Base.getApiError());
            } else {
              Map<String, Object> data = null;
              try {
                data = (Map<String, Object>) jsonResponse.get("data");
              } catch (Exception ex) {
                Log.e("IM_API", null != ex.getMessage()
                ? ex.getMessage()
                : Base.getApiError()[0]
                );
              }
              data = (null != data ? data : new LinkedTreeMap<String, Object>());
              // Unlike getContacts, im_service_access is not checked here; it only feeds
              // ImStatus.load.
              if (!data.containsKey("im_status")) {
                handler.onFailure(Base.getApiError());
              } else {
                Map<String, Object> status = null;
                try {
                  status = (Map<String, Object>) data.get("im_status");
                } catch (Exception ex) {
                  Log.e("IM_API", null != ex.getMessage()
                  ? ex.getMessage()
                  : Base.getApiError()[0]
                  );
                }
                status = (null != status ? status : new LinkedTreeMap<String, Object>());
                ImStatus imStatus = new ImStatus();
                try {
                  imStatus.load(status);
                } catch (Exception ex) {
                  Log.e("IM_API", null != ex.getMessage() ? ex.getMessage() : Base.getApiError()[0]);
                }
                status.clear();
                ArrayList<Map<String, Object>> messagesData = null;
                try {
                  // Messages are read from "msg" directly under data; a missing key or a wrong
                  // type gives an empty result.
                  messagesData = (ArrayList<Map<String, Object>>) data.get("msg");
                } catch (Exception ex) {
                  Log.e("IM_API", null != ex.getMessage() ? ex.getMessage() : Base.getApiError()[0]);
                }
                ArrayList<ChatMessage> messageList = new ArrayList<>();
                for (Map<String, Object> element : (null != messagesData ? messagesData :
                new ArrayList<Map<String, Object>>())) {
                  try {
                    // Inserting at index 0 reverses the server order: a list [a, b, c] is
                    // delivered as [c, b, a].
                    messageList.add(0, (new ChatMessage()).load(element));
                  } catch (Exception ex) {
                    Log.e("IM_API", null != ex.getMessage()
                    ? ex.getMessage()
                    : Base.getApiError()[0]
                    );
                  }
                }
                if (null != messagesData) {
                  messagesData.clear();
                }
                handler.onSuccess(
                messageList.toArray(new ChatMessage[messageList.size()]), imStatus
                ); messageList.clear();
              }
              data.clear();
            }
          }
          super.onSuccess(jsonResponse, errors, messages);
        }

        @Override
        public void onFailure(
          Map<String, Object> jsonResponse,
          ArrayList<ApiMessage> errors,
          ArrayList<ApiMessage> messages
        ) {
          handler.onFailure(Base.getApiError());
          super.onFailure(jsonResponse, errors, messages);
        }
      });
    }

    /**
     * Post a message
     * @param contactId
     * @param message
     * @param handler ImResponseHandler
     */
    public void postMessage (
      int contactId, String message, final ImResponseHandler handler
    ) {
      RequestParams params = new RequestParams();
      params.put("id_contact", contactId);
      params.put("text",       message   );
      ApiClient.getInstance().post(
      postMessageMethod, params, new ApiResponseHandler() {
        @Override
        public void onSuccess(
          Map<String, Object> jsonResponse,
          ArrayList<ApiMessage> errors,
          ArrayList<ApiMessage> messages
        ) {
          if (!errors.isEmpty()) {
            ArrayList<String> errMessages = new ArrayList<>();
            for (ApiMessage message : errors) {
              errMessages.add(message.getText());
            }
            handler.onFailure(errMessages.toArray(
            new String[errMessages.size()])); errMessages.clear();
          } else {
            if (!jsonResponse.containsKey("data")) {
              handler.onFailure(Base.getApiError());
            } else {
              Map<String, Object> data = null;
              try {
                data = (Map<String, Object>) jsonResponse.get("data");
              } catch (Exception ex) {
                Log.e("IM_API", null != ex.getMessage()
                ? ex.getMessage()
                : Base.getApiError()[0]
                );
              }
              data = (null != data ? data : new LinkedTreeMap<String, Object>());
              // A data-level "error" entry ends the call with its text as the single failure
              // message, e.g. {"error":"x"} gives onFailure(["x"]). The return skips the clearing
              // and super.onSuccess.
              if (data.containsKey("error")) {
                try {
                  String errMessage = String.valueOf(data.get("error"));
                  handler.onFailure(new String[]{errMessage});
                  return;
                } catch (Exception ex) {
                  ex.printStackTrace();
                }
              }
              // Both keys are required; if either one is missing, the generic API error is
              // reported instead.
              if (data.containsKey("im_status") && data.containsKey("messages")) {
                Map<String, Object> status = null;
                try {
                  status = (Map<String, Object>) data.get("im_status");
                } catch (Exception ex) {
                  Log.e("IM_API", null != ex.getMessage()
                  ? ex.getMessage()
                  : Base.getApiError()[0]
                  );
                }
                status = (null != status ? status : new LinkedTreeMap<String, Object>());
                ImStatus imStatus = new ImStatus();
                try {
                  imStatus.load(status);
                } catch (Exception ex) {
                  Log.e("IM_API", null != ex.getMessage()
                  ? ex.getMessage()
                  : Base.getApiError()[0]
                  );
                }
                status.clear();
                // Stays 0 when o_msg_id is absent.
                int messageId = 0;
                if (data.containsKey("o_msg_id")) {
                  messageId = Utils.toInt(data.get("o_msg_id"));
                }
                Map<String, Object> messagesMap = null;
                try {
                  // Here the list sits one level deeper, under data.messages.msg, whereas
                  // getMessages reads data.msg.
                  messagesMap = (Map<String, Object>) data.get("messages");
                } catch (Exception ex) {
                  Log.e("IM_API", null != ex.getMessage()
                  ? ex.getMessage()
                  : Base.getApiError()[0]
                  );
                }
                messagesMap = (null != messagesMap ? messagesMap : new LinkedTreeMap<String, Object>());
                ArrayList<Map<String, Object>> messagesData = null;
                try {
                  messagesData = (ArrayList<Map<String, Object>>) messagesMap.get("msg");
                } catch (Exception ex) {
                  Log.e("IM_API", null != ex.getMessage()
                  ? ex.getMessage()
                  : Base.getApiError()[0]
                  );
                }
                ArrayList<ChatMessage> messageList = new ArrayList<>();
                for (Map<String, Object> element : (null != messagesData ? messagesData :
                new ArrayList<Map<String, Object>>())) {
                  ChatMessage chatMessage = new ChatMessage();
                  try {
                    // Same reversal as in getMessages: the last server entry ends up first.
                    messageList.add(0, chatMessage.load(element));
                  } catch (Exception ex) {
                    Log.e("IM_API", null != ex.getMessage()
                    ? ex.getMessage()
                    : Base.getApiError()[0]
                    );
                  }
                }
                messagesMap.clear();
                if (null != messagesData) {
                  messagesData.clear();
                }
                // This overload takes the message id first, and that id may be 0.
                handler.onSuccess(
                messageId, messageList.toArray(new ChatMessage[messageList.size()]), imStatus
                ); messageList.clear();
              } else {
                handler.onFailure(Base.getApiError());
              }
              data.clear();
            }
          }
          super.onSuccess(jsonResponse, errors, messages);
        }

        @Override
        public void onFailure(
          Map<String, Object> jsonResponse,
          ArrayList<ApiMessage> errors,
          ArrayList<ApiMessage> messages
        ) {
          handler.onFailure(Base.getApiError());
          super.onFailure(jsonResponse, errors, messages);
        }
      });
    }
  }
