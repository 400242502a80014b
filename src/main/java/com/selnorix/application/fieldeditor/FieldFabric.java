/*
 * Picks the BaseField subclass from the "type" entry and passes the whole description map on to
 * its constructor, which reads the name, label and value itself.
 */
package com.selnorix.application.fieldeditor;

import com.selnorix.application.fieldeditor.types.CheckboxField;
import com.selnorix.application.fieldeditor.types.MultiselectField;
import com.selnorix.application.fieldeditor.types.SelectField;
import com.selnorix.application.fieldeditor.types.TextField;
import com.selnorix.application.fieldeditor.types.TextareaField;

import java.util.Map;

/**
 * Makes the field of the type that the site gives under "type": select, multiselect, text,
 * textarea or checkbox.
 */
public class FieldFabric {
    public static BaseField loadField(Map<String, Object> data) {
        // String.valueOf turns a missing type into "null", which falls through to the default
        // branch. Section.load catches that exception, reports it and leaves the field out.
        String type = String.valueOf(data.get("type"));
        switch (type) {
            case "select":
                return new SelectField(data);
            case "multiselect":
                return new MultiselectField(data);
            case "text":
                return new TextField(data);
            case "textarea":
                return new TextareaField(data);
            case "checkbox":
                return new CheckboxField(data);
            default:
                throw new IllegalArgumentException("Unknown field type " + type);
        }
    }
}
