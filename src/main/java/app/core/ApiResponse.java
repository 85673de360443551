package app.core;

/**
 * Base of the responses that JsonHttpClient builds. Each subclass needs a public constructor
 * taking a JSONObject.
 */
public abstract class ApiResponse {
}
