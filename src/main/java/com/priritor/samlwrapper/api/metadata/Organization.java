/*
 * Organization entry as three lists of language-tagged texts (names, display names and URLs), each
 * stored and returned as passed.
 */
package com.priritor.samlwrapper.api.metadata;

import java.util.List;

public class Organization {

    private final List<StringWithLang> names;
    private final List<StringWithLang> displayNames;
    private final List<StringWithLang> urls;

    public Organization(List<StringWithLang> names, List<StringWithLang> displayNames, List<StringWithLang> urls) {
        this.names = names;
        this.displayNames = displayNames;
        this.urls = urls;
    }

    public List<StringWithLang> getNames() {
        return names;
    }

    public List<StringWithLang> getDisplayNames() {
        return displayNames;
    }

    public List<StringWithLang> getUrls() {
        return urls;
    }

    /**
     * True only when all three lists are empty; a null list here throws NullPointerException.
     */
    public boolean isEmpty() {
        return names.isEmpty() && displayNames.isEmpty() && urls.isEmpty();
    }
}
