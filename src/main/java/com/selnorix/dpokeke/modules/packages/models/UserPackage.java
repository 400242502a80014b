/*
 * Holds one package the user owns and fills itself from a server map through load, which
 * PackagesApiClient.getMyPackages calls once for each entry. load applies only the keys that are
 * present, so absent keys leave earlier values in place. Package details come from a nested
 * "package_info" map and services from a nested "user_services" map.
 */
package com.selnorix.dpokeke.modules.packages.models;

import com.selnorix.application.Base;
import com.selnorix.application.CrashLoggingLevel;
import com.selnorix.dpokeke.modules.services.models.UserService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

public class UserPackage {

    private int id;
    private String gid;
    private String name;
    private float price;
    private Date dateExpired;
    private boolean active;

    private UserService[] userServices;

    /**
     * Each instance has its own formatter, used only for "till_date"; text that does not match
     * this pattern fails to parse.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public int getId() {
        return id;
    }

    public UserPackage setId(int id) {
        this.id = id;
        return this;
    }

    public String getGid() {
        return gid;
    }

    public UserPackage setGid(String gid) {
        this.gid = gid;
        return this;
    }

    public Date getDateExpired() {
        return dateExpired;
    }

    public UserPackage setDateExpired(Date dateExpired) {
        this.dateExpired = dateExpired;
        return this;
    }

    public String getName() {
        return name;
    }

    public UserPackage setName(String name) {
        this.name = name;
        return this;
    }

    public boolean isActive() {
        return active;
    }

    public UserPackage setActive(boolean active) {
        this.active = active;
        return this;
    }

    public float getPrice() {
        return price;
    }

    public UserPackage setPrice(float price) {
        this.price = price;
        return this;
    }

    public UserService[] getUserServices() {
        return userServices;
    }

    public UserPackage setUserServices(UserService[] userServices) {
        this.userServices = userServices;
        return this;
    }

    public UserPackage load(Map<String, Object> data) throws Exception {

        // Parsing through Double accepts decimal text: "12.0" becomes 12.0 and then 12. A
        // non-numeric id throws out of load.
        if (data.containsKey("id")) setId(Double.valueOf(Double.parseDouble(String.valueOf(data.get("id")))).intValue());

        if (data.containsKey("till_date")) {
            try {
                // A bad date is reported and skipped, leaving dateExpired as it was, so one bad
                // date does not drop the package.
                setDateExpired(dateFormat.parse(String.valueOf(data.get("till_date"))));
            } catch (Exception e) {
                Base.crashReport(e, CrashLoggingLevel.PARSE);
            }
        }

        // Only the text "true", in any letter case, sets active; "1" or "yes" give false.
        if (data.containsKey("is_active")) setActive(Boolean.parseBoolean(String.valueOf(data.get("is_active"))));

        if (data.containsKey("package_info")) {
            Map<String, Object> packageInfo = (Map<String, Object>) data.get("package_info");

            // A missing key here becomes the text "null"; for price, parseFloat then throws, and
            // getMyPackages leaves the whole package out.
            setGid(String.valueOf(packageInfo.get("gid")));
            setName(String.valueOf(packageInfo.get("name")));
            setPrice(Float.parseFloat(String.valueOf(packageInfo.get("price"))));
        }

        // Checked with get rather than containsKey, so an explicit null value is skipped just like
        // an absent key.
        if (data.get("user_services") != null) {
            Map<String, Object> servicesData = (Map<String, Object>) data.get("user_services");

            ArrayList<UserService> userServices = new ArrayList<UserService>();
            // Each service loads separately, and a failing one is reported and omitted, so the
            // array can be shorter than the map.
            for (Map.Entry<String, Object> serviceEntry : servicesData.entrySet()) {
                try {
                    userServices.add(new UserService().load((Map<String, Object>)serviceEntry.getValue()));
                } catch (Exception e) {
                    Base.crashReport(e, CrashLoggingLevel.PARSE);
                }
            }

            setUserServices(userServices.toArray(new UserService[0]));
        }
        return this;
    }
}
