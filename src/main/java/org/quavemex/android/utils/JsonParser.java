/*
 * Turns server reply text into model objects with org.json; every method is static and keeps no
 * state, so calls can come in any order. parseResponse reads the status envelope, while the others
 * go from the top-level result key to one object or an array and copy named keys into fields.
 * Failure shows in the return value rather than as a thrown JSONException: single-object parsers
 * give null, list parsers give the items added before the first bad element.
 */
package org.quavemex.android.utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.quavemex.android.model.Complan;
import org.quavemex.android.model.FAQ;
import org.quavemex.android.model.Map;
import org.quavemex.android.model.Profile;
import org.quavemex.android.model.QA;
import org.quavemex.android.model.Response;

public class JsonParser {


    /**
     * Returns null when the text is not a JSON object or lacks an integer status or a msg. On any
     * status other than 1000, error is filled from result.error, falling back to msg when that
     * yields nothing.
     */
    public static Response parseResponse(String data) {
        Response res = null;
        try {
            JSONObject obj = new JSONObject(data);
            res = new Response();
            res.status = obj.getInt("status");
            res.message = obj.getString("msg");
            if (res.status != 1000) {
                // join the error messages, one per line
                try {
                    JSONArray jsonArray = obj.getJSONObject("result").getJSONArray("error");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        // The last entry gets no trailing newline: ["Bad date", "No title"]
                        // becomes "Bad date\nNo title".
                        if (i == jsonArray.length() - 1) {
                            res.error += jsonArray.getString(i);
                        } else {
                            res.error += jsonArray.getString(i) + "\n";
                        }
                    }
                } catch (Exception e) {
                    res.error = "";

                }
                // An empty error array also ends here, because the loop added nothing.
                if (res.error.isEmpty()) {
                    res.error = obj.getString("msg");
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
            res = null;
        }
        return res;
    }

    /**
     * All or nothing: one missing key in either object, or a count that cannot be read as an int,
     * makes it return null rather than a partly filled Profile.
     */
    public static Profile parseProfile(String data) {
        Profile result = null;
        try {
            JSONObject jsonObject = new JSONObject(data);

            JSONObject objPro = jsonObject.getJSONObject("result").getJSONObject("profile");
            result = new Profile();
            // A JSON null comes back from getString as the text "null". Only a value that is exactly
            // that text is replaced, so "nullah" stays as it is.
            result.userID = objPro.getString("userID").replaceAll("^null$", "");
            result.address = objPro.getString("address").replaceAll("^null$", "");
            result.birthDate = objPro.getString("birthDate").replaceAll("^null$", "");
            result.email = objPro.getString("email").replaceAll("^null$", "");
            result.firstName = objPro.getString("firstName").replaceAll("^null$", "");
            result.gender = objPro.getString("gender").replaceAll("^null$", "");
            result.idc = objPro.getString("idc").replaceAll("^null$", "");
            // Unlike its neighbours, a JSON null becomes a fixed non-empty text, so imageProfile
            // is empty after parsing only if the server sends "".
            result.imageProfile = objPro.getString("imageProfile").replaceAll("^null$", "aaaa");
            result.lastName = objPro.getString("lastName").replaceAll("^null$", "");
            result.tel = objPro.getString("tel").replaceAll("^null$", "");
            result.username = objPro.getString("username").replaceAll("^null$", "");
            // count_status is reached through result again, since it sits beside profile, not
            // inside it.
            JSONObject objStatus = jsonObject.getJSONObject("result").getJSONObject("count_status");
            result.status_close = objStatus.getInt("close");
            result.status_exclamation = objStatus.getInt("exclamation");
            result.status_new = objStatus.getInt("new");
            result.status_open = objStatus.getInt("open");
            result.status_revoke = objStatus.getInt("revoke");

        } catch (JSONException e) {
            e.printStackTrace();
            result = null;
        }
        return result;
    }

    /**
     * Never returns null. A bad element stops the loop but keeps earlier ones: with five elements
     * where the third lacks requestNo, the list holds two. A missing or non-array data gives an
     * empty list.
     */
    public static ArrayList<Complan> parseComplanit(String dataJson) {

        ArrayList<Complan> result = new ArrayList<Complan>();
        try {
            JSONObject jsonObject = new JSONObject(dataJson);
            JSONArray jsonArray = jsonObject.getJSONObject("result").getJSONArray("data");

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject objPro = jsonArray.getJSONObject(i);

                Complan data = new Complan();
                data.createdAt = objPro.getString("createdAt");
                data.detail = objPro.getString("detail");
                // The server's id is stored in idComplan, not in a field named id.
                data.idComplan = objPro.getString("id");
                data.statusAbbr = objPro.getString("statusAbbr");
                data.statusDetail = objPro.getString("statusDetail");
                data.statusID = objPro.getInt("statusID");
                data.statusTitle = objPro.getString("statusTitle");
                data.title = objPro.getString("title");
                data.requestNo = objPro.getString("requestNo");
                data.userID = objPro.getString("userID");

                result.add(data);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Single complaint from result.complaint with the same key-to-field mapping as parseComplanit,
     * so keys changed in one must change in the other. Returns null if any key is missing or
     * statusID is not an int.
     */
    public static Complan parseComplanit2(String dataJson) {

        Complan data = null;
        try {
            JSONObject jsonObject = new JSONObject(dataJson);
            JSONObject objPro = jsonObject.getJSONObject("result").getJSONObject("complaint");

            data = new Complan();
            data.createdAt = objPro.getString("createdAt");
            data.detail = objPro.getString("detail");
            data.idComplan = objPro.getString("id");
            data.statusAbbr = objPro.getString("statusAbbr");
            data.statusDetail = objPro.getString("statusDetail");
            data.statusID = objPro.getInt("statusID");
            data.statusTitle = objPro.getString("statusTitle");
            data.title = objPro.getString("title");
            data.requestNo = objPro.getString("requestNo");
            data.userID = objPro.getString("userID");

        } catch (JSONException e) {
            e.printStackTrace();
            data = null;
        }
        return data;
    }


    /**
     * Question counterpart of parseComplanit, with the same partial-list rule and qID in place of
     * id; answer is never set, so it stays null.
     */
    public static ArrayList<QA> parseQA(String dataJson) {

        ArrayList<QA> result = new ArrayList<QA>();
        try {
            JSONObject jsonObject = new JSONObject(dataJson);
            JSONArray jsonArray = jsonObject.getJSONObject("result").getJSONArray("data");

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject objPro = jsonArray.getJSONObject(i);

                QA data = new QA();
                data.createdAt = objPro.getString("createdAt");
                data.detail = objPro.getString("detail");
                data.qID = objPro.getString("qID");
                data.statusAbbr = objPro.getString("statusAbbr");
                data.statusDetail = objPro.getString("statusDetail");
                data.statusID = objPro.getInt("statusID");
                data.statusTitle = objPro.getString("statusTitle");
                data.title = objPro.getString("title");
                data.requestNo = objPro.getString("requestNo");
                data.userID = objPro.getString("userID");

                result.add(data);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Single question from result.question, null on any missing key; like parseQA it leaves answer
     * null.
     */
    public static QA parseQA2(String dataJson) {

        QA data = null;
        try {
            JSONObject jsonObject = new JSONObject(dataJson);
            JSONObject objPro = jsonObject.getJSONObject("result").getJSONObject("question");

            data = new QA();
            data.createdAt = objPro.getString("createdAt");
            data.detail = objPro.getString("detail");
            data.qID = objPro.getString("qID");
            data.statusAbbr = objPro.getString("statusAbbr");
            data.statusDetail = objPro.getString("statusDetail");
            data.statusID = objPro.getInt("statusID");
            data.statusTitle = objPro.getString("statusTitle");
            data.title = objPro.getString("title");
            data.requestNo = objPro.getString("requestNo");
            data.userID = objPro.getString("userID");


        } catch (JSONException e) {
            e.printStackTrace();
            data = null;
        }
        return data;
    }

    /**
     * Copies title, detail and id from each element of result.data, keeping the elements added
     * before the first bad one.
     */
    public static ArrayList<FAQ> parseFAQ(String dataJson) {

        ArrayList<FAQ> result = new ArrayList<FAQ>();
        try {
            JSONObject jsonObject = new JSONObject(dataJson);
            JSONArray jsonArray = jsonObject.getJSONObject("result").getJSONArray("data");

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject objPro = jsonArray.getJSONObject(i);

                FAQ data = new FAQ();
                data.detail = objPro.getString("detail");
                data.id = objPro.getString("id");
                data.title = objPro.getString("title");

                result.add(data);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }


    /**
     * Here result itself is the array, not an object holding data, so a reply shaped like the
     * other lists yields an empty list. A lat or lng that cannot be read as a number ends the loop
     * like a missing key.
     */
    public static ArrayList<Map> parseMap(String dataJson) {

        ArrayList<Map> result = new ArrayList<Map>();
        try {
            JSONObject jsonObject = new JSONObject(dataJson);
            JSONArray jsonArray = jsonObject.getJSONArray("result");

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject objPro = jsonArray.getJSONObject(i);

                Map data = new Map();
                data.address = objPro.getString("address");
                data.fullName = objPro.getString("fullName");
                data.name = objPro.getString("name");
                data.lat = objPro.getDouble("lat");
                data.lng = objPro.getDouble("lng");
                result.add(data);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }


}
