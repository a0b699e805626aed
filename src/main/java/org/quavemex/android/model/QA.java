/*
 * Question record with the same status fields as Complan, keyed by qID; both QA parsers fill every
 * field except answer.
 */
package org.quavemex.android.model;

import java.io.Serializable;

public class QA implements Serializable {
    private static final long serialVersionUID = 1L;
    public Answer answer;
    public String title;
    public String detail;
    public String createdAt;
    public String qID;
    public int statusID;
    public String userID;
    public String statusAbbr;
    public String statusDetail;
    public String statusTitle;
    public String requestNo;
}
