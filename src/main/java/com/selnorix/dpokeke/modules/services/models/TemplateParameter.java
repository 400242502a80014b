/*
 * Describes one template parameter: its gid, its name, an optional value of any type, and whether
 * it is Integer or String.
 */
package com.selnorix.dpokeke.modules.services.models;

public class TemplateParameter {

    public enum Type {
        Integer,
        String
    }

    /**
     * By default the strings are empty, the value is null and the type is String; ServiceFabric
     * changes the type only when it reads "int".
     */
    private String gid = "";
    private String name = "";
    private Object value = null;
    private Type type = Type.String;

    public String getGid() {
        return gid;
    }

    public TemplateParameter setGid(String gid) {
        this.gid = gid;
        return this;
    }

    public String getName() {
        return name;
    }

    public TemplateParameter setName(String name) {
        this.name = name;
        return this;
    }

    public Object getValue() {
        return value;
    }

    public TemplateParameter setValue(Object value) {
        this.value = value;
        return this;
    }

    public Type getType() {
        return type;
    }

    public TemplateParameter setType(Type type) {
        this.type = type;
        return this;
    }

}
