/*
 * Requests one menu from the "kurogo" "menus" API, choosing it with the "menu" parameter, and
 * hands the JSON to MenuParser.
 */
package app.request;

import com.fasterxml.jackson.databind.JsonNode;

import okhttp3.Callback;

import java.util.Collections;
import java.util.List;

import app.data.parser.MenuParser;

public class MenuRequest extends ApiRequest implements Callback,
        ResponseParser.Parseable
{
    /**
     * Only "user" and "navigation" add the menu parameter; any other value sends the request
     * without it.
     */
    public MenuRequest(String which) {
        super("kurogo", "menus");

        List<String> type;
        if (which.equals("user")) {
            type = Collections.singletonList("user");
            params.put("menu", type);
        } else if (which.equals("navigation")) {
            type = Collections.singletonList("navigation");
            params.put("menu", type);
        }
    }

    @Override
    public boolean parseResponse(JsonNode json) {
        return MenuParser.parseResponse(json);
    }
}
