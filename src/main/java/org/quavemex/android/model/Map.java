/*
 * Named place with address and coordinates, built by JsonParser.parseMap.
 */
package org.quavemex.android.model;

public class Map {
    public String name;
    public String fullName;
    public String address;
    public double lat;
    public double lng;

}
