/*
 * Holds both parts by reference: the constructor stores the organization and list it is given, and
 * the getters return those same objects without null checks.
 */
package com.priritor.samlwrapper.api.metadata;

import java.util.List;

/**
 * The organization and contacts that the SP's metadata names.
 */
public class MetadataInformation {

    private final Organization organization;
    private final List<Contact> contacts;

    public MetadataInformation(Organization organization, List<Contact> contacts) {
        this.organization = organization;
        this.contacts = contacts;
    }

    public Organization getOrganization() {
        return organization;
    }

    public List<Contact> getContacts() {
        return contacts;
    }
}
