package com.selnorix.application.fieldeditor.types;

import android.text.TextUtils;

import com.selnorix.application.fieldeditor.BaseField;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Any number of the options of "options" (code to label, in the site's order); "value" is the
 * list of the chosen codes.
 */
public class MultiselectField extends BaseField {
    private String[] valuesCode;
    private Map<String, String> options = new LinkedHashMap<>();

    public MultiselectField(Map<String, Object> data) {
        super(data);
        Object values = data.get("options");
        if (values instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) values).entrySet()) {
                options.put(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
            }
        }
        ArrayList<String> codes = new ArrayList<>();
        if (data.get("value") instanceof Collection) {
            for (Object code : (Collection<?>) data.get("value")) {
                // Gson reads numbers as Double: 3.0 is the code "3"
                codes.add(code instanceof Number ? String.valueOf(((Number) code).intValue()) : String.valueOf(code));
            }
        }
        valuesCode = codes.toArray(new String[codes.size()]);
    }

    public String[] getValuesCode() {
        return valuesCode;
    }

    public void setValuesCode(String[] valuesCode) {
        this.valuesCode = valuesCode;
    }

    public Map<String, String> getOptions() {
        return options;
    }

    @Override
    public Object getCodeValue() {
        return valuesCode;
    }

    /**
     * The labels of the chosen options, in the options' order.
     */
    @Override
    public String getStringValue() {
        ArrayList<String> labels = new ArrayList<>();
        for (Map.Entry<String, String> entry : options.entrySet()) {
            if (Arrays.asList(valuesCode).contains(entry.getKey())) {
                labels.add(entry.getValue());
            }
        }
        return TextUtils.join(", ", labels);
    }
}
