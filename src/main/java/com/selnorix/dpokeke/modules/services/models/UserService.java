/*
 * Model of a service held by a user. load fills it from one map of an API reply, setting each
 * field only when its key is present and leaving the others at their defaults, so an empty map
 * gives id 0, null texts and dates, and inactive.
 */
package com.selnorix.dpokeke.modules.services.models;

import com.selnorix.application.Base;
import com.selnorix.application.CrashLoggingLevel;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

/**
 * Модель клиентской услуги
 */
public class UserService {

    private int id;
    private String gid;
    private String name;
    private String description;
    private boolean active;
    private Date created;
    private Date modified;
    private Date expired;
    /**
     * Each instance has its own formatter for the three date fields, using year-month-day with
     * 24-hour time.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public int getId() {
        return id;
    }

    public UserService setId(int id) {
        this.id = id;
        return this;
    }

    public Date getDateCreated() {
        return created;
    }

    public UserService setDateCreated(Date created) {
        this.created = created;
        return this;
    }

    public Date getDateModified() {
        return modified;
    }

    public UserService setDateModified(Date modified) {
        this.modified = modified;
        return this;
    }

    public Date getDateExpired() {
        return expired;
    }

    public UserService setDateExpired(Date expired) {
        this.expired = expired;
        return this;
    }

    public String getGid() {
        return gid;
    }

    public UserService setGid(String gid) {
        this.gid = gid;
        return this;
    }

    public String getName() {
        return name;
    }

    public UserService setName(String name) {
        this.name = name;
        return this;
    }

    public String getDescription() {
        return description;
    }

    public UserService setDescription(String description) {
        this.description = description;
        return this;
    }

    public boolean isActive() {
        return active;
    }

    public UserService setActive(boolean active) {
        this.active = active;
        return this;
    }

    /**
     * Apart from a null map, the id is the only field whose bad value isn't caught: it is parsed
     * as a double and truncated, so "7" and "7.0" give 7, "7.9" gives 7, and "x" throws out of
     * load.
     */
    public UserService load(Map<String, Object> data) throws Exception{
        if (data.containsKey("id")) setId(Double.valueOf(Double.parseDouble(String.valueOf(data.get("id")))).intValue());
        // Each bad date is reported and skipped on its own, so the other fields still load.
        if (data.containsKey("date_created")) {
            try {
                setDateCreated(dateFormat.parse(String.valueOf(data.get("date_created"))));
            } catch (Exception e) {
                Base.crashReport(e, CrashLoggingLevel.PARSE);
            }
        }

        if (data.containsKey("date_modified")) {
            try {
                setDateModified(dateFormat.parse(String.valueOf(data.get("date_modified"))));
            } catch (Exception e) {
                Base.crashReport(e, CrashLoggingLevel.PARSE);
            }
        }

        if (data.containsKey("date_expires")) {
            try {
                setDateExpired(dateFormat.parse(String.valueOf(data.get("date_expires"))));
            } catch (Exception e) {
                Base.crashReport(e, CrashLoggingLevel.PARSE);
            }
        }

        // The gid is taken from service_gid, not from a gid key.
        if (data.containsKey("service_gid")) setGid(String.valueOf(data.get("service_gid")));
        if (data.containsKey("name")) setName(String.valueOf(data.get("name")));
        if (data.containsKey("description")) setDescription(String.valueOf(data.get("description")));
        // is_active counts only when its text is "true", ignoring case; any other value, including
        // 1, gives false.
        if (data.containsKey("is_active")) setActive(Boolean.parseBoolean(String.valueOf(data.get("is_active"))));

        return this;
    }

}
