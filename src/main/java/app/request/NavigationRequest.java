/*
 * Requests the "kurogo" "navigation" API with the current location parameters and hands the JSON
 * to NavigationParser. The static navigationInProgress flag lets only one navigation request be in
 * flight at a time.
 */
package app.request;

import com.fasterxml.jackson.databind.JsonNode;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import java.io.IOException;

import app.config.LocationManager2;
import app.data.parser.NavigationParser;

public class NavigationRequest extends ApiRequest implements Callback,
		ResponseParser.Parseable
{	
	/**
	 * Set before execute sends and cleared in both callbacks. A second execute while one is
	 * pending does nothing.
	 */
	public static volatile boolean navigationInProgress = false;

	public NavigationRequest() {
		super("kurogo", "navigation");
		// The location params replace the defaults. HelloTask may then overwrite them with its own
		// request params after construction.
		this.params = LocationManager2.getInstance().getParams();
	}
	
	@Override
	public void onFailure(Call call, IOException e) {
		super.onFailure(call, e);
		navigationInProgress = false;
	}

	@Override
	public void execute() {
		if (! navigationInProgress) {
			navigationInProgress = true;
			super.execute();
		}
	}

	/**
	 * The flag is cleared only after the superclass has finished handling the reply.
	 */
	@Override
	public void onResponse(Call call, Response response) throws IOException {
		super.onResponse(call, response);
		navigationInProgress = false;
	}
	@Override
	public boolean parseResponse(JsonNode json) {
		return NavigationParser.parseResponse(json);
	}
}
