/*
 * Holds one purchasable package as read from the server: ids, name, price, validity days, an
 * enabled flag, accepted payment types and included services. Every setter returns this, so calls
 * can be chained. Setters neither validate nor copy their arguments, so any arrays passed in are
 * shared with the caller.
 */
package com.selnorix.dpokeke.modules.packages.models;

import com.selnorix.dpokeke.modules.payments.models.PaymentType;
import com.selnorix.dpokeke.modules.services.models.Service;

public class Package {

    private int id;
    private String gid;
    private String name;
    private float price;
    /**
     * Filled from the server's "available_days" value.
     */
    private int availableDays;
    /**
     * True only when the server's "status" is 1.
     */
    private boolean enabled;

    /**
     * Stays null when the server's pay_type code is not 1, 2 or 3.
     */
    private PaymentType[] paymentTypes;

    private Service[] services;

    public int getId() {
        return id;
    }

    public Package setId(int id) {
        this.id = id;
        return this;
    }

    public String getGid() {
        return gid;
    }

    public Package setGid(String gid) {
        this.gid = gid;
        return this;
    }

    public String getName() {
        return name;
    }

    public Package setName(String name) {
        this.name = name;
        return this;
    }

    public float getPrice() {
        return price;
    }

    public Package setPrice(float price) {
        this.price = price;
        return this;
    }

    public int getAvailableDays() {
        return availableDays;
    }

    public Package setAvailableDays(int availableDays) {
        this.availableDays = availableDays;
        return this;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public Package setEnabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    public PaymentType[] getPaymentTypes() {
        return paymentTypes;
    }

    public Package setPaymentTypes(PaymentType[] paymentTypes) {
        this.paymentTypes = paymentTypes;
        return this;
    }

    public Service[] getServices() {
        return services;
    }

    public Package setServices(Service[] services) {
        this.services = services;
        return this;
    }
}
