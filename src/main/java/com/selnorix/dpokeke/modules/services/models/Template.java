/*
 * Mutable holder for a template's id, gid, name, activation-alert flag and three parameter arrays;
 * each setter returns this so that calls can be chained.
 */
package com.selnorix.dpokeke.modules.services.models;

import java.util.Date;

public class Template {

    private int id;
    private String gid;
    private String name;
    /**
     * The arrays start empty, so an unfilled template returns zero-length arrays rather than null;
     * the setters store whatever array they are given, including null.
     */
    private TemplateParameter[] adminData = new TemplateParameter[0];
    private TemplateParameter[] userData = new TemplateParameter[0];
    private TemplateParameter[] membershipData = new TemplateParameter[0];
    private boolean activateAlert = false;
    private String priceType = null;
    private Date dateCreated;

    public int getId() {
        return id;
    }

    public Template setId(int id) {
        this.id = id;
        return this;
    }

    public String getGid() {
        return gid;
    }

    public Template setGid(String gid) {
        this.gid = gid;
        return this;
    }

    public String getName() {
        return name;
    }

    public Template setName(String name) {
        this.name = name;
        return this;
    }

    /**
     * Returns the stored array itself, not a copy, so changes to its elements are seen by every
     * holder of this template.
     */
    public TemplateParameter[] getAdminData() {
        return adminData;
    }

    public Template setAdminData(TemplateParameter[] data) {
        this.adminData = data;
        return this;
    }

    public TemplateParameter[] getUserData() {
        return userData;
    }

    public Template setUserData(TemplateParameter[] data) {
        this.userData = data;
        return this;
    }

    public TemplateParameter[] getMembershipData() {
        return membershipData;
    }

    public Template setMembershipData(TemplateParameter[] membership_data) {
        this.membershipData = membership_data;
        return this;
    }

    public boolean isActivateAlert() {
        return activateAlert;
    }

    public Template setActivateAlert(boolean activate) {
        this.activateAlert = activate;
        return this;
    }

    public Date getDateCreated() {
        return dateCreated;
    }

    public Template setDateCreated(Date date_created) {
        this.dateCreated = date_created;
        return this;
    }

}
