/*
 * Shared static state: endpoint URLs, a map bitmap and a default LatLng. Each URL is built once,
 * when the class initializes, by appending a path to HEADER. All fields are non-final, so any code
 * can reassign them.
 */
package org.quavemex.android.utils;

import android.graphics.Bitmap;

import com.google.android.gms.maps.model.LatLng;

public class Constants {
    /**
     * Null until some code assigns it; a static Bitmap stays in memory for as long as the class is
     * loaded.
     */
    public static Bitmap Bitmap_map;
    /**
     * The system property api.base, when set before the class loads, replaces the default base.
     * Reassigning HEADER later does not change the URLs below, since they were already
     * concatenated.
     */
    public static String HEADER = System.getProperty("api.base", "https://mobile1200.nbtc.go.th/api/v1/");
    public static String URL_LOGIN = HEADER + "auth";
    public static String URL_REGISTER = HEADER + "user";
    public static String URL_REGISTER_OLDER = HEADER + "user/older";
    /**
     * URL_GET_COMPLAINT and URL_POST_COMPLAINT resolve to the same address.
     */
    public static String URL_GET_COMPLAINT = HEADER + "complaint";
    public static String URL_POST_COMPLAINT = HEADER + "complaint";
    public static String URL_GET_PROFILE = HEADER + "user/profile";
    public static String URL_POST_IMAGE_PROFILE = HEADER + "user/changeProfile";
    public static String URL_FAQ = HEADER + "faq";
    public static String URL_QA = HEADER + "question";
    public static String URL_CHANGE_PASSWORD = HEADER + "user/changePassword";
    public static String URL_FORGOT_PASSWORD = HEADER + "user/forgot_password";
    public static String URL_MAPS = HEADER + "map";
    public static String URL_NOTIFICATION_SETTING = HEADER + "setting/notification/update";
    public static String URL_LANG_SETTING = HEADER + "setting/language/update";
    public static String URL_TERM = HEADER + "setting/term";
    /**
     * From here on the paths are action names rather than resource paths, but they are built the
     * same way.
     */
    public static String URL_GET_CATEGORY = HEADER + "Customer_Get_Category";
    public static String URL_GET_PROVIDER = HEADER + "Customer_Get_ProviderList";
    public static String URL_GET_PROVIDER_DETAIL = HEADER + "Customer_Get_ProviderDetail";
    public static String URL_PROVIDER_REQEUST = HEADER + "Customer_Send_RequestToProvider";
    public static String URL_ORDER_HISTORY = HEADER + "Customer_Get_OrderHistory";
    public static String URL_ORDER_HISTORY_DETAIL = HEADER + "Customer_Get_OrderHistoryDetail";
    public static String URL_ORDER_SUCCESS = HEADER + "Customer_Success_Order";
    public static String URL_ORDER_CANCEL = HEADER + "Customer_Cancel_Order";
    public static String URL_ORDER_REVIEW = HEADER + "Customer_Save_Feedback";
    public static String URL_GET_NOTIFICATION = HEADER + "Customer_Get_Notification";
    public static String URL_UPDATE_PLAYER_ID = HEADER + "Customer_Update_PlayerID";
    public static String URL_UPDATE_PROFILE = HEADER + "Customer_Update_Profile";
    public static String URL_UPDATE_PASSWORD = HEADER + "Customer_Update_Password";
    public static String URL_NOTI_DETAIL = HEADER + "Noti_Get_OrderHistoryDetail";
    public static String URL_PUSH = HEADER + "Customer_Push_To_Provider";


    public static String TYPE_MAP_SEND = "send";

    /**
     * Null until assigned, so readers must set or check it first.
     */
    public static LatLng LatLonDef;
}
