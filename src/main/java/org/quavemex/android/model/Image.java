/*
 * Serializable id, type and url; each Complan keeps a list of these.
 */
package org.quavemex.android.model;

import java.io.Serializable;

public class Image implements Serializable {
    public String id;
    public String type;
    public String url;
}
