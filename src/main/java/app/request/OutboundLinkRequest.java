package app.request;

import com.fasterxml.jackson.databind.JsonNode;

import f.d0;
import f.e_2;

import java.io.IOException;

/**
 * parseResponse always returns true, so every response counts as parsed. The overrides only
 * delegate.
 */
public class OutboundLinkRequest extends ApiRequest
{	

	public OutboundLinkRequest() {
		super("kurogo", "outbound_link");
	}

	@Override
	public void a(e_2 call, d0 response) throws IOException {
		super.a(call, response);
	}

	@Override
	public void execute() {
		super.execute();
	}

	@Override
	public boolean parseResponse(JsonNode json) {
		return true;
	}
}
