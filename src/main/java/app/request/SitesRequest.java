/*
 * Fetches kurogo/sites.json and stores the returned "sites" node as a JSON string under the
 * AppConfig key SiteIdsList, wrapped in an object with one "sites" key.
 */
package app.request;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import app.config.AppConfig;

import okhttp3.Call;
import okhttp3.Response;

import java.io.IOException;

public class SitesRequest extends ApiRequest {
    public SitesRequest() {
        super("kurogo", "sites");
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        // Passes straight through to ApiRequest's handling.
        super.onResponse(call, response);
    }

    @Override
    public boolean parseResponse(JsonNode response) {
        if (response == null) {
            return false;
        }

        JsonNode siteIdsMapNode = response.get("sites");

        if ((siteIdsMapNode != null) && !siteIdsMapNode.isNull()) {
            JsonFactory f = new JsonFactory();
            ObjectMapper mapper = new ObjectMapper(f);
            f.setCodec(mapper);
            ObjectNode siteIdsMapNodeTopNode = mapper.createObjectNode();

            // A sites node such as [a, b] is stored as the string {"sites":[a,b]}.
            siteIdsMapNodeTopNode.put("sites", siteIdsMapNode);

            // Without preferences nothing is stored, but the method still returns true.
            if (AppConfig.getPreferences() != null) {
                AppConfig.putString("SiteIdsList", siteIdsMapNodeTopNode.toString());
            }
            return true;
        }

        // Returns false when "sites" is absent or JSON null.
        return false;
    }
}
