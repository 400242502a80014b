/*
 * Builds Package objects from the maps the JSON layer produces for the packages endpoints.
 * loadPackages passes each element through loadPackage, which reads fixed keys and parses their
 * text forms. Any missing or malformed field therefore throws and aborts the whole call.
 */
package com.selnorix.dpokeke.modules.packages.models;

import com.selnorix.dpokeke.modules.payments.models.PaymentType;
import com.selnorix.dpokeke.modules.services.models.ServiceFabric;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Map;

public class PackageFabric {

    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Create packages object using loaded packages data
     */
    public static Package[] loadPackages(ArrayList<Map<String, Object>> packagesData) throws Exception {

        // Null or empty input gives an empty array instead of an exception.
        if (packagesData == null || packagesData.isEmpty()) return new Package[0];
        ArrayList<Package> packages = new ArrayList<Package>();

        for (Map<String, Object> packageData : packagesData) {
            packages.add(loadPackage(packageData));
        }

        return packages.toArray(new Package[0]);
    }

    /**
     * Create package object using loaded package data
     */
    public static Package loadPackage(Map<String, Object> packageData) throws Exception {

        // Rejecting empty data here is how PackagesApiClient turns a missing or non-map "data"
        // into a failure.
        if (packageData == null || packageData.isEmpty()) throw new Exception("Invalid package data");
        Package mPackage = new Package();

        // Each value goes through String.valueOf before parsing, so a missing key yields the text
        // "null" and parseInt throws NumberFormatException.
        mPackage.setId(Integer.parseInt(String.valueOf(packageData.get("id"))));
        mPackage.setGid(String.valueOf(packageData.get("gid")));
        mPackage.setName(String.valueOf(packageData.get("name")));
        mPackage.setPrice(Float.parseFloat(String.valueOf(packageData.get("price"))));
        mPackage.setAvailableDays(Integer.parseInt(String.valueOf(packageData.get("available_days"))));
        mPackage.setEnabled(Integer.parseInt(String.valueOf(packageData.get("status"))) == 1);

        // Code 1 means account only, 2 means both types and 3 means payment system only; any other
        // code leaves the payment types unset.
        int paymentTypeCode = Integer.parseInt(String.valueOf(packageData.get("pay_type")));
        switch (paymentTypeCode) {
            case 1:
                mPackage.setPaymentTypes(new PaymentType[]{ PaymentType.ACCOUNT });
                break;
            case 2:
                mPackage.setPaymentTypes(new PaymentType[]{ PaymentType.ACCOUNT, PaymentType.PAYMENT_SYSTEM });
                break;
            case 3:
                mPackage.setPaymentTypes(new PaymentType[]{ PaymentType.PAYMENT_SYSTEM });
                break;
        }

        // "services_list" must be a map or absent; any other value throws ClassCastException out
        // of this method.
        mPackage.setServices(ServiceFabric.loadServices((Map<String, Object>) packageData.get("services_list")));

        return mPackage;
    }
}
