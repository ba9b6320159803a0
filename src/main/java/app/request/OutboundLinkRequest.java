/*
 * Calls the "kurogo" "outbound_link" API; its overrides simply pass through to the superclass.
 */
package app.request;

import com.fasterxml.jackson.databind.JsonNode;

import okhttp3.Call;
import okhttp3.Response;

import java.io.IOException;

public class OutboundLinkRequest extends ApiRequest
{	

	public OutboundLinkRequest() {
		super("kurogo", "outbound_link");
	}

	@Override
	public void onResponse(Call call, Response response) throws IOException {
		super.onResponse(call, response);
	}

	@Override
	public void execute() {
		super.execute();
	}

	@Override
	public boolean parseResponse(JsonNode json) {
		// Any reply is accepted as parsed, whatever its content.
		return true;
	}
}
