/*
 * Serializable holder tying an answer's ID and text to a question ID.
 */
package org.quavemex.android.model;

import java.io.Serializable;

public class Answer implements Serializable {
    public String qID;
    public String ansID;
    public String answer;
}
