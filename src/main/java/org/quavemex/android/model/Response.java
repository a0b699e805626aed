/*
 * Outcome of an API call; error starts empty so parseResponse can append to it.
 */
package org.quavemex.android.model;

public class Response {
    public int status;
    public String message;
    public String error = "";
}
