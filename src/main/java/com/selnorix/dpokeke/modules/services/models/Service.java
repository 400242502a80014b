/*
 * Plain holder for one catalogue service. Every setter returns this, so a Service can be built in
 * one chain, e.g. new Service().setId(3).setGid("vip").setPrice(9.99). Here id, enabled, alert,
 * type and dateCreated can only be set, not read back.
 */
package com.selnorix.dpokeke.modules.services.models;

import java.util.Date;

/**
 * A service of the catalogue, as ServiceFabric builds it from services/get and services/buy_list.
 * Setters return this for chaining, as in Template.
 */
public class Service {

    /**
     * Whether the entry is a single service or a tariff.
     */
    public enum Type {
        SERVICE,
        TARIFF
    }

    private int id;
    private String gid;
    /**
     * Name and description start as empty strings rather than null; gid, alert, dateCreated and
     * template start as null.
     */
    private String name = "";
    private String description = "";
    private double price;
    private boolean enabled;
    private String alert;
    private boolean purchased;
    /**
     * Entries count as SERVICE unless setType says otherwise.
     */
    private Type type = Type.SERVICE;
    private Date dateCreated;
    /**
     * The template attached to the service, returned as-is by getTemplate.
     */
    private Template template;

    /**
     * Each setter stores the value and returns this for chaining.
     */
    public Service setId(int id) {
        this.id = id;
        return this;
    }

    public String getGid() {
        return gid;
    }

    public Service setGid(String gid) {
        this.gid = gid;
        return this;
    }

    public String getName() {
        return name;
    }

    public Service setName(String name) {
        this.name = name;
        return this;
    }

    public String getDescription() {
        return description;
    }

    public Service setDescription(String description) {
        this.description = description;
        return this;
    }

    public double getPrice() {
        return price;
    }

    /**
     * Price is stored as a double without rounding.
     */
    public Service setPrice(double price) {
        this.price = price;
        return this;
    }

    public Service setEnabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    public Service setAlert(String alert) {
        this.alert = alert;
        return this;
    }

    /**
     * Whether the user has already bought this service.
     */
    public boolean getPurchased() {
        return purchased;
    }

    public Service setPurchased(boolean purchased) {
        this.purchased = purchased;
        return this;
    }

    public Service setType(Type type) {
        this.type = type;
        return this;
    }

    public Service setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
        return this;
    }

    public Template getTemplate() {
        return template;
    }

    public Service setTemplate(Template template) {
        this.template = template;
        return this;
    }
}
