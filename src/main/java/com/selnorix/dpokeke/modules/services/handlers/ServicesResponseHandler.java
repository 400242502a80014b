/*
 * Callback base class with empty bodies: ServicesApiClient calls the onSuccess overload that fits
 * each request's result, or onFailure with error texts, so callers override only what they need.
 */
package com.selnorix.dpokeke.modules.services.handlers;

import com.selnorix.dpokeke.modules.services.models.Service;
import com.selnorix.dpokeke.modules.services.models.UserService;

public class ServicesResponseHandler {

    public void onSuccess() {}
    public void onSuccess(Service service) {}
    public void onSuccess(Service[] services) {}
    public void onSuccess(String[] messages) {}
    public void onSuccess(UserService[] services) {}
    public void onSuccess(int amount) {}

    public void onFailure(String[] errors) {}
}
