package com.selnorix.dpokeke.modules.payments.models;

/**
 * A currency that money can be added in, named by its code, e.g. "USD".
 */
public class Currency {

    private String guid;

    public Currency(String guid) {
        this.guid = guid;
    }

    public String getGUID() {
        return guid;
    }
}
