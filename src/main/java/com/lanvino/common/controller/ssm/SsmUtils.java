package com.lanvino.common.controller.ssm;

import com.lanvino.common.util.Log;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SsmUtils {
    private static final String TAG = SsmUtils.class.getSimpleName();

    /**
     * Reads a whole InputStream into a String.
     *
     * @param is InputStream from Stream API.
     * @return String containing the whole stream content, or an empty string.
     */
    static String convertStreamToString(InputStream is) {
        // \A matches only at the start of input, so the single token is the whole stream; an empty
        // stream yields "". The stream is not closed here.
        Scanner s = new Scanner(is).useDelimiter("\\A");
        return s.hasNext() ? s.next() : "";
    }

    /**
     * This sort of parses JSON that has arrived from the SSM message server.
     * Although it's not optimal, it is understandably the simplest way of
     * parsing incoming messages.
     *
     * @param jsonMessage raw JSON message arrived from SSM checker server.
     * @return Format agnostic collection that is mostly object based collection.
     */
    static List<SsmMessage> parseJson(String jsonMessage) {
        // Expects a top-level array of objects with an int messageId and a string contentURL. A
        // JSONException stops parsing but keeps messages already added, so a bad body yields an
        // empty or partial list.
        List<SsmMessage> jsonData = new ArrayList<>();
        try {
            JSONArray jArray = new JSONArray(jsonMessage);
            int arrayLength = jArray.length();
            JSONObject singleObject;
            // Extracting and adding message that's in json format
            for (int i = 0; i < arrayLength; i++) {
                singleObject = (JSONObject) jArray.get(i);
                int referenceId = singleObject.getInt("messageId");
                String contentUrl = singleObject.getString("contentURL");
                jsonData.add(new SsmMessage(referenceId, contentUrl));
            }
        } catch (JSONException e) {
            Log.e(TAG, "Error while parsing JSON response for SSM.", e);
        }

        return jsonData;
    }

    /**
     * Returns a message from a list that has highest reference ID.
     * Allows for searching through received messages and always showing the latest one.
     *
     * @param messageList Message collection to search through.
     * @return Message with highest reference ID.
     */
    static SsmMessage findMessageWithHighestId(List<SsmMessage> messageList) {
        // The list must be non-empty, otherwise get(0) throws. The strict > keeps the first of
        // several equal IDs.
        int currentId = Integer.MIN_VALUE;
        int currentIdPosition = 0;

        for (int i = 0; i < messageList.size(); i++) {
            if (messageList.get(i).getMessageId() > currentId) {
                currentId = messageList.get(i).getMessageId();
                currentIdPosition = i;
            }
        }

        return messageList.get(currentIdPosition);
    }
}
