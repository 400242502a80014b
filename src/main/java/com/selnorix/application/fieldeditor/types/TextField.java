/*
 * Holds one line of text from the field description. The same string is both sent on save and
 * shown, and a missing value becomes "".
 */
package com.selnorix.application.fieldeditor.types;

import com.selnorix.application.fieldeditor.BaseField;

import java.util.Map;

/**
 * A one-line text; "value" is the text.
 */
public class TextField extends BaseField {
    private String value;

    public TextField(Map<String, Object> data) {
        super(data);
        // A non-string value, such as a number, is kept as its String.valueOf text.
        value = data.get("value") == null ? "" : String.valueOf(data.get("value"));
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public Object getCodeValue() {
        return value;
    }

    @Override
    public String getStringValue() {
        return value;
    }
}
