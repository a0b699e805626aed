/*
 * Serializable pair of strings, one per photo size, for a gallery entry.
 */
package org.quavemex.android.model;

import java.io.Serializable;

public class Gallery implements Serializable {
    public String gallery_photo_big;
    public String gallery_photo_small;


}
