/*
 * A static HTTP client for the live room's backend. Callers first fill appKey, liveRootUrl and
 * liveRoomUuid; each request method then appends its endpoint name and a query string to
 * liveRootUrl, sends a POST through fetchDataJson on the calling thread, and turns the first
 * response line into a ResponseData with fromJson. Any network or parse failure ends as a null
 * result instead of an exception, so callers must check for null.
 */
package com.tencent.live;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class LiveNetUtil {
    private static String queryOneLtLiveRoomIsSigning = "queryOneLtLiveRoomIsSigning";
    private static String ltLiveMixStream = "ltLiveMixStream";
    private static String handleLtLiveClassSign = "handleLtLiveClassSign";
    private static String handleLtLiveClassHandUp = "handleLtLiveClassHandUp";
    private static String ltClassEndLiveRoom = "ltClassEndLiveRoom";

    /**
     * Shared by every request method; appKey, liveRootUrl and liveRoomUuid are filled in
     * LivePushActivity.enterRoom before requests are made.
     */
    protected static String appKey = "";
    protected static String photoUrl = "";
    protected static String liveRootUrl = "";
    protected static String liveRoomUuid = "";


    protected static String getPersonPhotoUrl(long personId) {
        // The id is appended as decimal digits, e.g. 42 gives photoUrl followed by "42".
        return photoUrl + personId;
    }

    private static String url(String method) {
        // Plain concatenation with no separator inserted, so liveRootUrl must already end where
        // the endpoint name belongs.
        return liveRootUrl + method;
    }

    protected static ResponseData<Map> queryOneLtLiveRoomIsSigning(long personId) {

        // No request body here: fetchDataJson gets null and sends an empty POST.
        String result = fetchDataJson(null, url(queryOneLtLiveRoomIsSigning + "?appKey=" + appKey + "&liveRoomUuid=" + liveRoomUuid + "&personId=" + personId));

        return fromJson(result);
    }

    protected static ResponseData<?> ltLiveMixStream(String roomId, boolean lianMai, String id) {

        String result = fetchDataJson(null, url(ltLiveMixStream + "?appKey=" + appKey + "&roomId=" + roomId
                + "&lianMai=" + lianMai
                + "&personId=" + id
                + "&share="));

        ResponseData data = fromJson(result);

        if (data != null && data.getData() != null) {

            // data holds whatever Gson parsed; its text becomes a Boolean, so true or "true" in
            // any case gives TRUE and anything else, e.g. "yes", gives FALSE.
            data.setData(Boolean.valueOf(data.getData().toString()));
        }

        return data;
    }

    protected static ResponseData<?> handleLtLiveClassSign(long personId, boolean lianMai, String jsonString) {
        // jsonString becomes the POST body unchanged, since fetchDataJson writes String arguments
        // as they are.
        String result = fetchDataJson(jsonString, url(handleLtLiveClassSign
                + "?appKey=" + appKey
                + "&liveRoomUuid=" + liveRoomUuid
                + "&isApp=true"
                + "&personId=" + personId
                + "&lianMai=" + lianMai));

        return fromJson(result);
    }

    protected static ResponseData<?> handleLtLiveClassHandUp(long personId) {

        String result = fetchDataJson(null, url(handleLtLiveClassHandUp
                + "?appKey=" + appKey
                + "&liveRoomUuid=" + liveRoomUuid
                + "&personId=" + personId));

        return fromJson(result);
    }

    protected static ResponseData<Map> ltClassEndLiveRoom() {

        String result = fetchDataJson(null, url(ltClassEndLiveRoom
                + "?appKey=" + appKey + "&liveRoomUuid=" + liveRoomUuid));

        return fromJson(result);
    }

    private static String fetchDataJson(Object obj, String url) {
        String data = null;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestProperty("Content-Type", "application/text;charset=UTF-8");
            // Connect and read each wait up to 20 s, so one call can block its thread for about 40
            // s.
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(20000);
            connection.connect();
            OutputStreamWriter out = new OutputStreamWriter(connection.getOutputStream());
            if (obj != null) {
                Gson gson = new Gson();
                // A String is taken as an already serialized body; any other object is converted
                // to JSON with Gson.
                if(obj instanceof String){
                    out.write((String) obj);
                }else {
                    out.write(gson.toJson(obj));
                }
            }
            out.flush();
            out.close();
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            // the response is expected on a single line
            data = reader.readLine();
            reader.close();
        } catch (Exception e) {
        } finally {
            // Releases the connection and its streams, also after a failure.
            if (connection != null) {
                connection.disconnect();
            }
        }
        // Stays null if any step threw, including an error status, for which getInputStream
        // throws.
        return data;
    }

    private static ResponseData fromJson(String json) {

        Gson gson = new Gson();

        ResponseData data = null;

        try {

            // Gson returns null for a null string, so a failed fetch yields null here too;
            // malformed JSON throws and also leaves null.
            data = gson.fromJson(json, ResponseData.class);

        } catch (Exception e) {

        }

        return data;
    }
}
