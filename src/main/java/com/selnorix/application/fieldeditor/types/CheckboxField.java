package com.selnorix.application.fieldeditor.types;

import com.selnorix.application.fieldeditor.BaseField;
import com.selnorix.application.util.Utils;

import java.util.Map;

/**
 * A yes/no field; "value" is true (or a non-zero number) for yes. It is saved as 1 or 0.
 */
public class CheckboxField extends BaseField {
    private boolean value;

    public CheckboxField(Map<String, Object> data) {
        super(data);
        value = Utils.toBoolean(data.get("value"));
    }

    public boolean getValue() {
        return value;
    }

    public void setValue(boolean value) {
        this.value = value;
    }

    @Override
    public Object getCodeValue() {
        return value ? 1 : 0;
    }

    @Override
    public String getStringValue() {
        return value ? "Yes" : "No";
    }
}
