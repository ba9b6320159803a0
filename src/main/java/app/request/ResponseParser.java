/*
 * Parses an API envelope in three stages: JSON text into a tree, then the error check, then the
 * site fields and the payload. Results stay in this instance's public fields, so a parser holds
 * the outcome of its last parse call. The listener decides whether the payload itself made sense.
 */
package app.request;

import android.util.Log;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import app.error.AppError;

/**
 * Reads the API envelope {"response": payload, "error": null | {"code", "title", "message"}} with
 * the optional site fields, and hands the payload to a listener.
 */
public class ResponseParser {
    public static final ObjectMapper mapper = new ObjectMapper();

    /**
     * Takes the payload of a response; returns whether it was parsed.
     */
    public interface Listener {
        boolean parseResponse(JsonNode response);
    }

    public interface Parseable {
        boolean parseResponse(JsonNode response);
    }

    public AppError error;
    public boolean success;
    public JsonNode modules;
    public String themeName;
    public String siteId;
    public String securityKey;
    public JsonNode locations;
    public String homeModule;

    /**
     * @return false with error set when the envelope holds an error or the JSON is bad, else true;
     * success is then what the listener returned.
     */
    public boolean parse(String json, Listener listener) {
        JsonNode root;
        try {
            // Any exception while reading, not only a JSON syntax error, ends the parse with error
            // code 0.
            root = mapper.readTree(json);
        } catch (Exception e) {
            Log.e("ResponseParser", "bad JSON: " + e.getMessage());
            error = new AppError(0, "Error", "bad JSON: " + e.getMessage());
            success = false;
            return false;
        }
        // Empty input or a top-level array is not an object, so both fail here.
        if (root == null || !root.isObject()) {
            error = new AppError(0, "Error", "no response object");
            success = false;
            return false;
        }

        JsonNode errorNode = root.get("error");
        // JSON null and an absent "error" both mean no error. Any other value, even an empty
        // object, counts as an error; a missing code then reads as 0, and a missing title or
        // message as null.
        if (errorNode != null && !errorNode.isNull()) {
            error = new AppError(errorNode.path("code").asInt(), errorNode.path("title").asText(null),
                    errorNode.path("message").asText(null));
            success = false;
            return false;
        }

        // The site fields are copied only after the error check, so a failed parse keeps their
        // earlier values. Absent fields become null.
        modules = root.get("modules");
        themeName = text(root, "theme");
        siteId = text(root, "siteId");
        securityKey = text(root, "securityKey");
        locations = root.get("locations");
        homeModule = text(root, "homeModule");

        JsonNode payload = root.get("response");
        // A null or missing payload reaches the listener as null, so listeners must accept null.
        // The method returns true even when the listener answers false; success carries that
        // answer.
        success = listener.parseResponse((payload == null || payload.isNull()) ? null : payload);
        return true;
    }

    /**
     * Same rule as MenuItem.text: an absent key or JSON null gives null, and any other value gives
     * its text.
     */
    public static String text(JsonNode node, String key) {
        JsonNode value = node.get(key);
        return (value == null || value.isNull()) ? null : value.asText();
    }
}
