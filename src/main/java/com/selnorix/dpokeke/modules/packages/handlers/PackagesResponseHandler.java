/*
 * Callback base class with empty default bodies, so callers override only the overloads their
 * request uses plus onFailure.
 */
package com.selnorix.dpokeke.modules.packages.handlers;

import com.selnorix.dpokeke.modules.packages.models.Package;
import com.selnorix.dpokeke.modules.packages.models.UserPackage;

public class PackagesResponseHandler {

    public void onSuccess(int operationId) { }

    public void onSuccess() { }

    public void onSuccess(Package[] packages) { }

    public void onSuccess(Package mPackage) { }

    public void onSuccess(String[] message) { }

    public void onSuccess(UserPackage[] packages) { }

    public void onFailure(String[] errors) { }
}
