/*
 * Reads the option map and the chosen code from a field description. It keeps both the numeric
 * code, which is sent on save, and that code's label, which is shown.
 */
package com.selnorix.application.fieldeditor.types;

import com.selnorix.application.fieldeditor.BaseField;
import com.selnorix.application.util.Utils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One option of "options" (code to label, in the site's order); "value" is the chosen code, 0 for
 * none.
 */
public class SelectField extends BaseField {
    private int code;
    private String value;
    private Map<String, String> options = new LinkedHashMap<>();

    public SelectField(Map<String, Object> data) {
        super(data);
        Object values = data.get("options");
        if (values instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) values).entrySet()) {
                options.put(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
            }
        }
        // The label is looked up by the code's decimal text, so code 3 matches the option key "3".
        // A code with no such key, such as 0 when 0 is not listed, leaves the label empty.
        code = Utils.toInt(data.get("value"));
        value = options.containsKey(String.valueOf(code)) ? options.get(String.valueOf(code)) : "";
    }

    public int getCode() {
        return code;
    }

    /**
     * The code and the label are set separately, so a caller that changes the choice must set both
     * to keep the saved code and the shown label matching.
     */
    public void setCode(int code) {
        this.code = code;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public Map<String, String> getOptions() {
        return options;
    }

    @Override
    public Object getCodeValue() {
        return code;
    }

    @Override
    public String getStringValue() {
        return value;
    }
}
