/*
 * Sends package requests through the shared ApiClient and turns each reply into calls on a
 * PackagesResponseHandler. Each public method builds RequestParams, posts them to one endpoint
 * path and supplies an anonymous ApiResponseHandler. That handler's onSuccess checks server error
 * messages first, then the "data" key, then parses data with PackageFabric, UserPackage or inline
 * code. Base class callbacks run after the caller's handler. Transport failures always report the
 * generic Base.getApiError() strings.
 */
package com.selnorix.dpokeke.modules.packages.api;

import com.google.gson.internal.LinkedTreeMap;
import com.loopj.android.http.RequestParams;
import com.selnorix.api.ApiClient;
import com.selnorix.api.handlers.ApiResponseHandler;
import com.selnorix.api.models.ApiMessage;
import com.selnorix.application.Base;
import com.selnorix.application.CrashLoggingLevel;
import com.selnorix.dpokeke.modules.packages.handlers.PackagesResponseHandler;
import com.selnorix.dpokeke.modules.packages.models.Package;
import com.selnorix.dpokeke.modules.packages.models.PackageFabric;
import com.selnorix.dpokeke.modules.packages.models.UserPackage;
import com.selnorix.dpokeke.modules.users.models.AuthUser;

import java.util.ArrayList;
import java.util.Map;

public class PackagesApiClient {

    /**
     * Created lazily by getInstance and holds no other state, so every caller shares one client.
     */
    private static PackagesApiClient instance;

    private final static String ERROR_API_GID = "PACKAGES_API";

    /**
     * Endpoint paths passed to ApiClient.post: getPackageMethod sends "gid", paymentMethod sends
     * "package_gid" and "payment_type", and the other two send nothing.
     */
    private final static String getPackagesMethod = "packages/index";
    private final static String getPackageMethod = "packages/get";
    private final static String paymentMethod = "packages/package";
    private final static String getMyPackagesMethod = "packages/my";

    /**
     * Synchronized so two threads calling at the same moment cannot each create an instance.
     */
    public synchronized static PackagesApiClient getInstance() {

        if (instance == null) {
            instance = new PackagesApiClient();
        }
        return instance;
    }

    public void getPackage(String packageGid, final PackagesResponseHandler handler) {

        RequestParams params = new RequestParams();
        params.put("gid", packageGid);

        ApiClient.getInstance().post(getPackageMethod, params, new ApiResponseHandler() {

            @Override
            public void onSuccess(Map<String, Object> response, ArrayList<ApiMessage> error, ArrayList<ApiMessage> success) {
                // Server messages take priority over any data: their texts become the failure
                // array in the same order, so two error messages give a two-element array.
                if (!error.isEmpty()) {
                    ArrayList<String> errors = new ArrayList<String>();
                    for (ApiMessage message : error) {
                        errors.add(message.getText());
                    }

                    handler.onFailure(errors.toArray(new String[errors.size()]));
                    errors.clear();
                } else if (!response.containsKey("data")) {
                    // Here a reply without "data" is a failure, unlike getPackages, where it means
                    // an empty list.
                    handler.onFailure(Base.getApiError());
                } else {
                    Map<String, Object> data = null;
                    // The cast only checks that data is a Map. Anything else is reported and
                    // replaced by an empty map, which makes loadPackage throw "Invalid package
                    // data", so the caller still gets onFailure.
                    try {
                        data = (Map<String, Object>) response.get("data");
                    } catch (Exception e) {
                        Base.crashReport(e, CrashLoggingLevel.API);
                    }
                    if (data == null) data = new LinkedTreeMap<String, Object>();

                    // This try also covers the handler's own onSuccess, so an exception thrown
                    // there is reported and followed by an onFailure call.
                    try {
                        handler.onSuccess(PackageFabric.loadPackage(data));
                    } catch (Exception e) {
                        Base.crashReport(e, CrashLoggingLevel.API);
                        // Uses the exception text when there is one, otherwise the first generic
                        // API error string.
                        handler.onFailure(new String[]{ (e.getMessage() != null) ? e.getMessage() : Base.getApiError()[0] });
                    }

                    // Empties the same map that response still holds, so the base class callback
                    // below sees an empty data map.
                    data.clear();
                }

                super.onSuccess(response, error, success);
            }

            @Override
            public void onFailure(Map<String, Object> response, ArrayList<ApiMessage> error, ArrayList<ApiMessage> success) {
                // On a transport-level failure the caller always gets the generic error, whatever
                // the response contains.
                handler.onFailure(Base.getApiError());
                super.onFailure(response, error, success);
            }
        });
    }

    public void getPackages(final PackagesResponseHandler handler) {

        RequestParams params = new RequestParams();

        ApiClient.getInstance().post(getPackagesMethod, params, new ApiResponseHandler() {

            @Override
            public void onSuccess(Map<String, Object> response, ArrayList<ApiMessage> error, ArrayList<ApiMessage> success) {
                if (!error.isEmpty()) {
                    ArrayList<String> errors = new ArrayList<String>();
                    for (ApiMessage message : error) {
                        errors.add(message.getText());
                    }

                    handler.onFailure(errors.toArray(new String[errors.size()]));
                    errors.clear();
                } else if (!response.containsKey("data")) {
                    // A reply without "data" means no packages, so the caller gets success with an
                    // empty array.
                    handler.onSuccess(new Package[0]);
                } else {
                    ArrayList<Map<String, Object>> data = null;
                    try {
                        // A value that is not a list is reported and replaced by an empty list,
                        // which loadPackages turns into an empty array.
                        data = (ArrayList<Map<String, Object>>) response.get("data");
                    } catch (Exception e) {
                        Base.crashReport(e, CrashLoggingLevel.API);
                    }
                    if (data == null) data = new ArrayList<Map<String, Object>>();

                    try {
                        // loadPackages stops at the first bad entry, so one malformed package
                        // fails the whole list.
                        handler.onSuccess(PackageFabric.loadPackages(data));
                    } catch (Exception e) {
                        Base.crashReport(e, CrashLoggingLevel.API);
                        handler.onFailure(new String[] { (e.getMessage() != null) ? e.getMessage() : Base.getApiError()[0] });
                    }

                    data.clear();
                }

                super.onSuccess(response, error, success);
            }

            @Override
            public void onFailure(Map<String, Object> response, ArrayList<ApiMessage> error, ArrayList<ApiMessage> success) {
                handler.onFailure(Base.getApiError());
                super.onFailure(response, error, success);
            }
        });
    }

    /**
     * Here data is a map whose values are package maps; its keys are ignored.
     */
    public void getMyPackages(final PackagesResponseHandler handler) {

        RequestParams params = new RequestParams();

        ApiClient.getInstance().post(getMyPackagesMethod, params, new ApiResponseHandler() {

            @Override
            public void onSuccess(Map<String, Object> response, ArrayList<ApiMessage> error, ArrayList<ApiMessage> success) {
                if (!error.isEmpty()) {
                    ArrayList<String> errors = new ArrayList<String>();
                    for (ApiMessage message : error) {
                        errors.add(message.getText());
                    }

                    handler.onFailure(errors.toArray(new String[errors.size()]));
                    errors.clear();
                } else if (!response.containsKey("data")) {
                    handler.onSuccess(new UserPackage[0]);
                } else {
                    Map<String, Object> data = null;
                    try {
                        data = (Map<String, Object>) response.get("data");
                    } catch (Exception e) {
                        Base.crashReport(e, CrashLoggingLevel.API);
                    }
                    if (data == null) data = new LinkedTreeMap<String, Object>();

                    // Empty data, or data that was not a map, gives success with no packages.
                    if (data.isEmpty()) {
                        handler.onSuccess(new UserPackage[0]);
                    } else {
                        ArrayList<UserPackage> packages = new ArrayList<UserPackage>();
                        // Each entry is parsed on its own, and any entry that throws is reported
                        // and left out, so three entries with one bad one give a two-element
                        // array.
                        for (Map.Entry<String, Object> packageData : data.entrySet()) {
                            try {
                                packages.add(new UserPackage().load((Map<String, Object>) packageData.getValue()));
                            } catch (Exception e) {
                                Base.crashReport(e, CrashLoggingLevel.API);
                            }
                        }

                        handler.onSuccess(packages.toArray(new UserPackage[packages.size()]));

                        packages.clear();
                    }
                    data.clear();
                }

                super.onSuccess(response, error, success);
            }

            @Override
            public void onFailure(Map<String, Object> response, ArrayList<ApiMessage> error, ArrayList<ApiMessage> success) {
                handler.onFailure(Base.getApiError());
                super.onFailure(response, error, success);
            }
        });
    }

    /**
     * Always pays with type "account" and reports the outcome as onSuccess(String[]) or onFailure.
     */
    public void payment(String packageGid, final PackagesResponseHandler handler) {

        RequestParams params = new RequestParams();
        params.put("package_gid", packageGid);
        params.put("payment_type", "account");

        ApiClient.getInstance().post(paymentMethod, params, new ApiResponseHandler() {

            @Override
            public void onSuccess(Map<String, Object> response, ArrayList<ApiMessage> error, ArrayList<ApiMessage> success) {
                if (!error.isEmpty()) {
                    ArrayList<String> errors = new ArrayList<String>();
                    for (ApiMessage message : error) {
                        errors.add(message.getText());
                    }

                    handler.onFailure(errors.toArray(new String[errors.size()]));
                    errors.clear();
                } else if (!response.containsKey("data")) {
                    handler.onFailure(Base.getApiError());
                } else {
                    Map<String, Object> data = null;
                    try {
                        data = (Map<String, Object>) response.get("data");
                    } catch (Exception e) {
                        Base.crashReport(e, CrashLoggingLevel.API);
                    }
                    if (data == null) data = new LinkedTreeMap<String, Object>();

                    // The reply must carry "price". Without it, or if it cannot be parsed, nothing
                    // is written off and the caller gets the generic error.
                    if (!data.containsKey("price")) {
                        handler.onFailure(Base.getApiError());
                    } else {
                        Double price = null;
                        try {
                            // String.valueOf accepts both numbers and numeric strings: a number
                            // read as 150.0 becomes "150.0", which parses to 150.0.
                            price = Double.parseDouble(String.valueOf(data.get("price")));
                        } catch (Exception e) {
                            Base.crashReport(e, CrashLoggingLevel.API);
                        }

                        if (price == null) {
                            handler.onFailure(Base.getApiError());
                        } else {
                            // The price goes to AuthUser.writeOff as soon as it parses, before the
                            // messages checks below.
                            AuthUser.getInstance().writeOff(price);

                            // A "messages" key inside data leads to failure; only the top-level
                            // response "messages" is passed on as success text.
                            if (data.containsKey("messages")) {
                                handler.onFailure(Base.getApiError());
                            } else {
                                ArrayList<String> messages = new ArrayList<String>();
                                if (response.containsKey("messages")) {
                                    try {
                                        // The whole messages value becomes one string, so the
                                        // success array holds one element, or none when the key is
                                        // absent.
                                        messages.add(String.valueOf(response.get("messages")));
                                    } catch (Exception e) {
                                        Base.crashReport(e, CrashLoggingLevel.API);
                                    }
                                }

                                handler.onSuccess(messages.toArray(new String[messages.size()]));
                                messages.clear();
                            }
                        }
                    }

                    data.clear();
                }

                super.onSuccess(response, error, success);
            }

            @Override
            public void onFailure(Map<String, Object> response, ArrayList<ApiMessage> error, ArrayList<ApiMessage> success) {
                handler.onFailure(Base.getApiError());
                super.onFailure(response, error, success);
            }
        });
    }
}
