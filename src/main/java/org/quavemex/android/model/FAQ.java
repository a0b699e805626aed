/*
 * Title, detail and id of one entry, filled by JsonParser.parseFAQ.
 */
package org.quavemex.android.model;

import java.io.Serializable;

public class FAQ implements Serializable {
    private static final long serialVersionUID = 1L;
    public String title;
    public String detail;
    public String id;
}
