package com.selnorix.api.models;

/**
 * One message of an API reply: its name (a field name, or the index in a list) and its text.
 */
public class ApiMessage {
    private String name;
    private String text;

    public ApiMessage(String name, String text) {
        this.name = name;
        this.text = text;
    }

    public String getName() {
        return name;
    }

    public String getText() {
        return text;
    }
}
