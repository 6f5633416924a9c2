/*
 * One address book entry: a name and its email address.
 */
package net.fenvevex.addressbook;

public class Address {

    private String name = "";
    private String email = "";

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
