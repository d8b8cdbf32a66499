package com.priritor.samlwrapper.api.metadata;

/**
 * A text in a language, such as "en".
 */
public class StringWithLang {

    private final String value;
    private final String lang;

    /**
     * Neither value nor lang is checked, so either may be null.
     */
    public StringWithLang(String value, String lang) {
        this.value = value;
        this.lang = lang;
    }

    public String getValue() {
        return value;
    }

    public String getLang() {
        return lang;
    }
}
