/*
 * Parses the login return API's JSON envelope in the constructor. Only the "response" object is
 * read; the envelope's "error" field is not looked at here.
 */
package app.model;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

/**
 * Answer of the login return API, read from the "response" object of the API envelope:
 * {"response": {"returnURL": .., "authority": .., "success": true, "action": "login",
 * "loginTokenAPI": ..}, "error": null}.
 */
public class LoginResult {
    public String returnUrl;
    public String authority;
    // null when the API does not say
    public Boolean success;
    public String action;
    public String loginTokenApi;

    public LoginResult(String json) throws IOException {
        // Bad JSON makes readTree throw an IOException, which the constructor passes on. A missing
        // "response" gives a missing node, and every asText(null) on it returns null.
        JsonNode response = new ObjectMapper().readTree(json).path("response");
        returnUrl = response.path("returnURL").asText(null);
        authority = response.path("authority").asText(null);
        JsonNode successNode = response.path("success");
        // Only a real JSON boolean counts, so the string "true" leaves success null.
        success = successNode.isBoolean() ? successNode.asBoolean() : null;
        action = response.path("action").asText(null);
        loginTokenApi = response.path("loginTokenAPI").asText(null);
    }
}
