/*
 * Turns a parsed JSON response map into two lists of ApiMessage, errors and successes, and passes
 * them to callbacks that subclasses override. onSuccess(Map) and onFailure(Map) call
 * parseResponseMessages. It fills one list from the "error" and "errors" keys and another from
 * "success", each through readMessages. readMessages picks a conversion by the exact runtime class
 * of the value under the key. In most branches it then empties that value in place, so the
 * response keeps the emptied collection. The default three-argument callbacks clear the response
 * and both lists, and the status-code callbacks and onFinish do nothing.
 */
package com.selnorix.api.handlers;

import android.util.Log;

import com.google.gson.internal.LinkedTreeMap;
import com.selnorix.api.models.ApiMessage;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** **************************************************************************
 ApiResponseHandler
 Класс, обрабатывающий ответ API и распределяющий ошибки и сообщения.

 Базовый класс для обработки ответов сервера API. Методы onSuccess и onFailure
 работают со списками ошибок и сообщений (ApiMessage). Методы обработки ошибок
 и сообщений нужно писать в производных классах.
************************************************************************** */

public class ApiResponseHandler {

    /**
     * Log tag for every error this class writes to the Android log.
     */
    private static final String ERROR_API_GID = "APIRESONSE";

    /** **************************************************************************
     Reads messages from Map (JSON) result into array ApiMessage.
    ************************************************************************** */
    private ArrayList<ApiMessage> readMessages(Map<String, Object> response, String key){
        // No messages found, result array is empty.
        ArrayList<ApiMessage> result = new ArrayList<>();

        // If key exists and holds a value
        if (response.get(key) != null) {

            // Messages may be LinkedTreeMap, HashMap, ArrayList or String
            Class<?> c = response.get(key).getClass();
            // Classes are compared exactly, so a subclass of any handled type falls through to the
            // "Wrong message type" branch. LinkedTreeMap is what Gson builds for a JSON object
            // read as Object.
            if (LinkedTreeMap.class == c) {

                // This is the same object stored in response, so clearing it below also empties
                // the value under the key; reading the key again yields no messages.
                LinkedTreeMap<String, Object> aMessages = (LinkedTreeMap<String, Object>) response.get(key);

                // Value type is decided by the first entry
                if (aMessages.entrySet().iterator().hasNext()) {
                    // Check type of value
                    Map.Entry<String,Object> entry = aMessages.entrySet().iterator().next();
                    // Only the first entry decides how the whole map is read.
                    if (entry.getValue() instanceof Double) {
                        LinkedTreeMap<String, Double> messages =
                            (LinkedTreeMap<String, Double>) response.get(key);

                        for (Map.Entry<String, Double> ap : messages.entrySet()) {
                            // Gson reads JSON numbers as Double, so {"code": 5} becomes the
                            // message ("code", "5.0").
                            result.add(new ApiMessage(ap.getKey(), String.valueOf(ap.getValue())));
                        }

                    // String
                    } else if (entry.getValue() instanceof String) {
                        LinkedTreeMap<String, String> messages =
                                (LinkedTreeMap<String, String>) response.get(key);
                        for (Map.Entry<String, String> ap : messages.entrySet()) {
                            result.add(new ApiMessage(ap.getKey(), String.valueOf(ap.getValue())));
                        }

                    // Unknown
                    } else {
                        // Values of any other kind, such as nested objects, add nothing, but the
                        // map is still cleared below.
                        Log.e(ERROR_API_GID, "Unhandled result type (" + entry.getValue() + ")" );
                    }
                }

                // Clear API response message
                aMessages.clear();
            }

            // HashMap
            else if (response.get(key).getClass() == HashMap.class) {
                // Messages with name type
                HashMap<String, LinkedTreeMap<String, String>> messages =
                        (HashMap<String, LinkedTreeMap<String, String>>) response.get(key);

                // Found messages
                if (messages.size() > 0) {
                    // The outer keys are ignored; each value is read for its "name" and "text"
                    // fields, and a missing name becomes the string "null".
                    for (Map.Entry<String, LinkedTreeMap<String, String>> ap : messages.entrySet()) {
                        result.add(new ApiMessage(
                                String.valueOf(ap.getValue().get("name")),
                                ap.getValue().get("text")));
                    }
                    // Clear API response message
                    messages.clear();
                }
            }

            // ArrayList
            else if (response.get(key).getClass() == ArrayList.class) {

                // The class of the first element alone picks the branch; an empty array adds
                // nothing and is left as is.
                ArrayList<Object> aMessages = (ArrayList<Object>) response.get(key);
                // aMessages -> [
                if (aMessages.size() > 0) {
                    // Names unnamed messages "0", "1" and so on in order, so ["a","b"] gives
                    // ("0","a") and ("1","b").
                    int i = 0;
                    // Messages with name type
                    if (aMessages.get(0).getClass().equals(LinkedTreeMap.class)) {
                        // aMessages -> [{...}]
                        ArrayList<LinkedTreeMap<String, String>> mapMessages =
                                (ArrayList<LinkedTreeMap<String, String>>) response.get(key);
                        // An object with "text" becomes one numbered message, and its other fields
                        // are dropped; an object without it gives one message per entry, named by
                        // the key.
                        for (LinkedTreeMap<String, String> msg : mapMessages) {
                            if (msg.containsKey("text")) {
                                // aMessages -> [ { "text": ".." }, ... ]
                                result.add(new ApiMessage(String.valueOf(i++), msg.get("text")));
                            } else {
                                // aMessages -> [ { "n": "...", ... } ]
                                for (Map.Entry<String, String> ap : msg.entrySet()) {
                                    result.add(new ApiMessage(ap.getKey(), ap.getValue()));
                                }
                            }
                        }

                        // Clear API response message
                        mapMessages.clear();
                    }
                    // Messages with nested arrays
                    else if (aMessages.get(0).getClass().equals(ArrayList.class)) {
                        // aMessages -> [[..,..]]
                        ArrayList<ArrayList<String>> mapMessages =
                                (ArrayList<ArrayList<String>>) response.get(key);

                        // Inner arrays are flattened and the numbering continues across them:
                        // [["a"],["b","c"]] gives names "0", "1", "2".
                        for (ArrayList<String> msgs : mapMessages) {
                            for (String msg : msgs) {
                                // aMessages -> [ '...', '...' ]
                                result.add(new ApiMessage(String.valueOf(i++), String.valueOf(msg)));
                            }
                        }

                        // Clear API response message
                        mapMessages.clear();
                    }
                    // Unnamed messages
                    else if (aMessages.get(0).getClass().equals(String.class)) {
                        // aMessages -> [..,..]
                        ArrayList<String> strMessages =
                                (ArrayList<String>) response.get(key);

                        for (String msg : strMessages) {
                            // aMessages -> [ '...', '...' ]
                            result.add(new ApiMessage(String.valueOf(i++), msg));
                        }

                        // Clear API response message
                        strMessages.clear();
                    }

                }

            }

            // String
            else if (response.get(key).getClass() == String.class) {

                // A plain string is never turned into a message; a non-empty one is only logged
                // together with the whole response, and an empty one is ignored.
                if(!"".equals(response.get(key))) {
                    Log.e(ERROR_API_GID, response.toString());
                }

            }

            else {
                // Any other value, such as a top-level number or boolean, is logged and gives no
                // messages.
                Log.e(ERROR_API_GID, "Wrong message type (" + response.get(key).
                        getClass() + "): " + response.toString());
            }
        }

        // Never null; the list is empty when the key is absent, holds null or has a shape not
        // handled above.
        return result;
    }

    /** **************************************************************************
     Parses Map (JSON) response into lists of ApiMessage objects.
     If key does not exists the list will be empty.
    ************************************************************************** */
    protected ArrayList<ArrayList<ApiMessage>> parseResponseMessages(Map<String, Object> response){

        // Two lists will be filled
        // [ error, success ]
        ArrayList<ArrayList<ApiMessage>> messages = new ArrayList<>();

        // Read error objects: error or errors key
        ArrayList<ApiMessage> errorArr = readMessages(response, "error");
        // Both keys are merged into one error list, with the "error" entries first.
        errorArr.addAll(readMessages(response, "errors"));

        // Callers read the lists by position: index 0 holds errors and index 1 successes.
        messages.add(0, errorArr);

        // Read success objects
        ArrayList<ApiMessage> successArr = readMessages(response, "success");
        messages.add(1, successArr);

        return messages;
    }

    /**
     * Parses the response, then passes the map and both lists to the three-argument overload that
     * subclasses override.
     */
    public void onSuccess(Map<String, Object> response) {

        ArrayList<ArrayList<ApiMessage>> messages = parseResponseMessages(response);
        onSuccess(response, messages.get(0), messages.get(1));

    }

    /**
     * Same flow as onSuccess(Map), but it ends in the three-argument onFailure.
     */
    public void onFailure(Map<String, Object> response) {

        ArrayList<ArrayList<ApiMessage>> messages = parseResponseMessages(response);
        onFailure(response, messages.get(0), messages.get(1));

    }

    /**
     * The default only clears. An override that keeps the lists or the map by reference and then
     * calls super will find them empty.
     */
    public void onSuccess(
            Map<String, Object> response, ArrayList<ApiMessage> error, ArrayList<ApiMessage> success) {
        // Clears the caller's map too, because onSuccess(Map) passes the same object.
        response.clear();
        error.clear();
        success.clear();
    }

    public void onFailure(
            Map<String, Object> response, ArrayList<ApiMessage> error, ArrayList<ApiMessage> success) {
        response.clear();
        error.clear();
        success.clear();
    }

    /**
     * Empty hooks that take the raw status code and headers; subclasses override only the ones
     * they need.
     */
    public void onSuccess(int statusCode, Header[] headers, JSONObject response){
    }

    public void onSuccess(int statusCode, Header[] headers, JSONArray response){
    }

    public void onSuccess(int statusCode, Header[] headers, String response){
    }

    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response){
    }

    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray response){
    }

    public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable){
    }

    /**
     * Empty hook that subclasses may override.
     */
    public void onFinish(){
    }

}
