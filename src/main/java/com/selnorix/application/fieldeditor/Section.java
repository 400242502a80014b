package com.selnorix.application.fieldeditor;

import com.selnorix.application.Base;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

/**
 * A named group of profile fields. The site sends "code" (what the section is saved under), "name" and "fields", an object (or a list) of
 * field descriptions; a field that cannot be read is reported and left out.
 */
public class Section {
    private String code = "";
    private String name = "";
    private BaseField[] fields = new BaseField[0];

    public Section load(Map<String, Object> data) {
        code = data.get("code") == null ? "" : String.valueOf(data.get("code"));
        name = data.get("name") == null ? "" : String.valueOf(data.get("name"));
        Object values = data.get("fields");
        if (values instanceof Map) {
            values = ((Map<?, ?>) values).values();
        }
        ArrayList<BaseField> list = new ArrayList<>();
        if (values instanceof Collection) {
            for (Object value : (Collection<?>) values) {
                try {
                    list.add(FieldFabric.loadField((Map<String, Object>) value));
                } catch (Exception e) {
                    Base.crashReport(e, 4);
                }
            }
        }
        fields = list.toArray(new BaseField[list.size()]);

        return this;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public BaseField[] getFields() {
        return fields;
    }
}
