/*
 * Complaint record that JsonParser fills from the server's JSON; extending SugarRecord lets Sugar
 * ORM store it, and Serializable lets it be passed whole.
 */
package org.quavemex.android.model;

import com.orm.SugarRecord;

import java.io.Serializable;
import java.util.ArrayList;

public class Complan extends SugarRecord implements Serializable {
    private static final long serialVersionUID = 1L;
    public String title;
    public String detail;
    public String createdAt;
    public String idComplan;
    public int statusID;
    public String userID;
    public String statusAbbr;
    public String statusDetail;
    public String statusTitle;
    public String requestNo;
    /**
     * JsonParser never sets lat, lng, DATA or file, so they keep 0, 0, null and an empty list.
     */
    public double lat = 0;
    public double lng = 0;
    public String DATA;
    public ArrayList<Image> file = new ArrayList<>();

}
