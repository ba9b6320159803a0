package app.request;

import com.fasterxml.jackson.databind.JsonNode;

import f.d0;
import f.e_2;
import f.f_2;

import java.io.IOException;

import app.config.LocationManager2;
import app.data.parser.NavigationParser;

public class NavigationRequest extends ApiRequest implements f_2,
		ResponseParser.Parseable
{	
	/**
	 * Set after execute and cleared in both callbacks. A second execute while one is pending does
	 * nothing.
	 */
	public static volatile boolean navigationInProgress = false;

	public NavigationRequest() {
		super("kurogo", "navigation");
		// Starts from the location params. HelloTask may replace them with its request params.
		this.params = LocationManager2.getInstance().getParams();
	}
	
	@Override
	public void a(e_2 call, IOException e) {
		super.a(call, e);
		navigationInProgress = false;
	}

	@Override
	public void execute() {
		if (! navigationInProgress) {
			super.execute();
			navigationInProgress = true;
		}
	}

	@Override
	public void a(e_2 call, d0 response) throws IOException {
		super.a(call, response);
		navigationInProgress = false;
	}
	@Override
	public boolean parseResponse(JsonNode json) {
		return NavigationParser.parseResponse(json);
	}
}
