// Stand-in for OneSignal: how a notification was opened.
package com.onesignal;

public class OSNotificationAction {
    public enum ActionType { Opened }

    public ActionType type;
}
