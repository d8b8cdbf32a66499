/*
 * Holder of one metadata contact: a type, first and last name, a company, and lists of e-mail
 * addresses and telephone numbers. All are set once in the constructor, and the lists are kept and
 * returned as passed, so changes to them show through.
 */
package com.priritor.samlwrapper.api.metadata;

import java.util.List;

public class Contact {

    /**
     * Lower-case constants, so name() yields the same text as the contactType values of SAML
     * metadata.
     */
    public enum Type { technical, support, administrative, billing, other }

    private final Type type;
    private final String firstname;
    private final String lastname;
    private final String company;
    private final List<String> emailAddresses;
    private final List<String> telephoneNumbers;

    public Contact(Type type, String firstname, String lastname, String company, List<String> emailAddresses, List<String> telephoneNumbers) {
        this.type = type;
        this.firstname = firstname;
        this.lastname = lastname;
        this.company = company;
        this.emailAddresses = emailAddresses;
        this.telephoneNumbers = telephoneNumbers;
    }

    public Type getType() {
        return type;
    }

    public String getFirstname() {
        return firstname;
    }

    public String getLastname() {
        return lastname;
    }

    public String getCompany() {
        return company;
    }

    public List<String> getEmailAddresses() {
        return emailAddresses;
    }

    public List<String> getTelephoneNumbers() {
        return telephoneNumbers;
    }
}
