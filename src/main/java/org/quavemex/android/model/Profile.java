/*
 * User profile plus a count of records per status, filled by JsonParser.parseProfile from the
 * sibling profile and count_status objects.
 */
package org.quavemex.android.model;

import java.io.Serializable;

public class Profile implements Serializable {
    private static final long serialVersionUID = 1L;
    public String username;
    public String address;
    public String birthDate;
    public String email;
    public String firstName;
    public String idc;
    public String lastName;
    public String tel;
    public String gender;
    /**
     * parseProfile always overwrites this default, with a fixed non-empty text when the server
     * sends null.
     */
    public String imageProfile = "";
    public String userID;
    public int status_close;
    public int status_exclamation;
    public int status_new;
    public int status_open;
    public int status_revoke;
}
