/*
 * Holds one remote debug message and converts it to and from JSON text. serialize writes every
 * field, with the enums as their names. deserialize reads the fields back through optString, so a
 * missing or JSON-null field stays null. Parse failures and failed enum lookups are both wrapped
 * in RemoteDebugException.
 */
package com.lanvino.common.controller.remotedebug;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One message on the remote debug socket, carried as a JSON object with the fields type, content,
 * source, refId, user and code. Absent fields read back as null.
 */
public class RemoteDebugMessage {

    public enum Type {
        REQUEST, RESPONSE, ERROR
    }

    public enum Source {
        MOBILE_CLIENT, SERVER, CONSOLE
    }

    private final Type mType;
    private final String mContent;
    private final Source mSource;
    private final String mRefId;
    private final String mUser;
    private final String mCode;

    public RemoteDebugMessage(Type type, String content, Source source, String refId, String user, String code) {
        mType = type;
        mContent = content;
        mSource = source;
        mRefId = refId;
        mUser = user;
        mCode = code;
    }

    public String serialize() throws RemoteDebugException {
        try {
            JSONObject json = new JSONObject();
            // JSONObject.put with a null value removes the key, so null fields are left out of the
            // text rather than written as null.
            json.put("type", mType == null ? null : mType.name());
            json.put("content", mContent);
            json.put("source", mSource == null ? null : mSource.name());
            json.put("refId", mRefId);
            json.put("user", mUser);
            json.put("code", mCode);
            return json.toString();
        } catch (JSONException e) {
            // Only the message is kept, not the cause.
            throw new RemoteDebugException(e.getMessage());
        }
    }

    /**
     * Fails with RemoteDebugException when the text is not a JSON object or names an unknown type
     * or source.
     */
    public static RemoteDebugMessage deserialize(String text) throws RemoteDebugException {
        try {
            JSONObject json = new JSONObject(text);
            String type = optString(json, "type");
            String source = optString(json, "source");
            return new RemoteDebugMessage(type == null ? null : Type.valueOf(type), optString(json, "content"),
                    source == null ? null : Source.valueOf(source), optString(json, "refId"),
                    optString(json, "user"), optString(json, "code"));
        } catch (JSONException e) {
            throw new RemoteDebugException("Malformed message: " + text);
        } catch (IllegalArgumentException e) {
            throw new RemoteDebugException("Malformed message: " + text);
        }
    }

    private static String optString(JSONObject json, String name) {
        // isNull is true for an absent key and for JSON null; any other value comes back as a
        // string, e.g. a code of 42 reads as "42".
        return json.isNull(name) ? null : json.optString(name);
    }

    public String getContent() {
        return mContent;
    }

    public String getRefId() {
        return mRefId;
    }
}
