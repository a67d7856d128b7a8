/*
 * Carries the details of a new gateway account whose creation is to be emailed to its user: the
 * user's name, email address, language and country, the company code, the creator's name, the
 * gateway serial number and the login. Values only go in, through the setters; the class has no
 * getters. A field stays null until its setter is called.
 */
package com.hg.hagerpilot.myhager.data;

/**
 * Request asking the account service to email a newly created gateway account to its user.
 */
public class AccountCreationEmailRequest {

    private String companyCode;

    private String country;

    private String creatorName;

    private String emailAddress;

    private String firstName;

    private String lastName;

    private String language;

    private String serialNumber;

    private String login;

    public void setCompanyCode(String companyCode) {
        this.companyCode = companyCode;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setCreatorName(String creatorName) {
        this.creatorName = creatorName;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public void setLogin(String login) {
        this.login = login;
    }
}
