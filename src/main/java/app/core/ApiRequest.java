/*
 * Abstract request whose method string decides how JsonHttpClient sends it; only GET and POST are
 * accepted, and any other method makes execute throw.
 */
package app.core;

import org.json.JSONObject;

/**
 * A request that JsonHttpClient sends. Callers extend it for each request: GET goes to
 * getRequestUrl(), POST sends toJson() to url.
 */
public abstract class ApiRequest {
	public static final String METHOD_GET = "GET";
	public static final String METHOD_POST = "POST";

	public String url;

	public abstract String getMethod();

	public abstract String getRequestUrl();

	public abstract JSONObject toJson();
}
