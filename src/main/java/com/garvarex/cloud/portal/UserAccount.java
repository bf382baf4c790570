/*
 * Carries one user's account id and contact details as package-private fields with bean getters
 * and setters. The accessor names are camel case while the fields are lower case. Mapping by
 * property name therefore sees names like UserId and ZipCode, and mapping by field sees id_user
 * and zipcode.
 */
package com.garvarex.cloud.portal;

/**
 * A user's account and contact information, as reported by the metrics.
 */
public class UserAccount {

    /**
     * Until set, id_user is 0 and every string field is null.
     */
    long id_user;
    String email;
    String firstname;
    String lastname;
    String company;
    String phonenumber;
    String address1;
    String address2;
    String city;
    String state;
    String zipcode;

    public long getUserId() {
        return id_user;
    }

    public void setUserId(long id_user) {
        this.id_user = id_user;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getFirstName() {
        return firstname;
    }

    public void setFirstName(String firstname) {
        this.firstname = firstname;
    }

    public String getLastName() {
        return lastname;
    }

    public void setLastName(String lastname) {
        this.lastname = lastname;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public String getPhoneNumber() {
        return phonenumber;
    }

    public void setPhoneNumber(String phonenumber) {
        this.phonenumber = phonenumber;
    }

    public String getAddress1() {
        return address1;
    }

    public void setAddress1(String address1) {
        this.address1 = address1;
    }

    public String getAddress2() {
        return address2;
    }

    public void setAddress2(String address2) {
        this.address2 = address2;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getZipCode() {
        return zipcode;
    }

    public void setZipCode(String zipcode) {
        this.zipcode = zipcode;
    }
}
