package com.selnorix.application.fieldeditor;

import java.util.Map;

/**
 * One profile field as the site describes it: "field" is the name its value is saved under,
 * "name" the label shown, "value" the current value in the form of the field's type.
 */
public abstract class BaseField {
    private String field;
    private String name;

    protected BaseField(Map<String, Object> data) {
        field = data.get("field") == null ? "" : String.valueOf(data.get("field"));
        name = data.get("name") == null ? "" : String.valueOf(data.get("name"));
    }

    public String getField() {
        return field;
    }

    public String getName() {
        return name;
    }

    /**
     * The value as it is sent when the section is saved.
     */
    public abstract Object getCodeValue();

    /**
     * The value as it is shown.
     */
    public abstract String getStringValue();
}
