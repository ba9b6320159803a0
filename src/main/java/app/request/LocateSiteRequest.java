/*
 * Calls the "kurogo" "locatesite" API and gathers the reply's "prompt" object into the prompts map
 * as key and text pairs. LocateSiteTask passes the raw Response to handleResponse, which parses it
 * through a new ResponseParser that calls back parseResponse. When parsing succeeds, a current
 * activity exists, loading is false and at least one prompt was read, the prompts are shown with
 * DialogUtils.
 */
package app.request;

import com.fasterxml.jackson.databind.JsonNode;

import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import app.util.DialogUtils;
import welbemex.kurogo.application.KurogoApplication;

public class LocateSiteRequest extends ApiRequest
{
	/**
	 * Maps each prompt key to its text; entries whose value is JSON null are skipped.
	 */
	public volatile HashMap<String, String> prompts;
	public static volatile boolean loading = false;

	public LocateSiteRequest() {
		super("kurogo", "locatesite");
		prompts = new HashMap<>();
	}

	@Override
	public boolean parseResponse(JsonNode json) {
		// A reply without a "prompt" object returns false, marking the parse as failed.
		JsonNode promptNode = json.get("prompt");
		if (promptNode != null && !promptNode.isNull()) {
			Iterator<Map.Entry<String, JsonNode>> iter = promptNode.fields();
			Map.Entry<String, JsonNode> field;
			while (iter.hasNext()) {
				field = iter.next();
				if (field != null && field.getKey() != null && field.getValue() != null && !field.getValue().isNull()) {
					prompts.put(field.getKey(), field.getValue().asText());
				}
			}

			// the summary is looked up but not used
			JsonNode summaryNode = json.get("summary");
			if (summaryNode != null) {
				summaryNode.isNull();
			}
			return true;
		}

		return false;
	}

	public void handleResponse(Response response) throws IOException {
		// A new parser is made on each call, so no result from an earlier call carries over.
		parser = new ResponseParser();

		// A null response, which LocateSiteTask passes when it skipped the send, returns at once.
		if (response == null || ApiException.handleError(response)) return;

		boolean parseSuccess;

		if (response.isSuccessful()) {
			ResponseBody body = response.body();
			if (body != null) {
				String json = body.string();
				parseSuccess = parser.parse(json, this);
				boolean success = parser.success;

				// nothing to show without a current activity or a successful parse
				if (KurogoApplication.instance.getCurrentActivity() == null || !success) {
					return;
				}
				// Prompts are shown only when loading is false and at least one prompt was read.
				if (!loading && !prompts.isEmpty()) {
					DialogUtils.showPrompts(prompts);
				}
			}
		}

		loading = false;
		response.close();
	}
}
