/*
 * Sends GET or POST requests described by an ApiRequest through Apache HttpClient, and turns the
 * body of a 200 response into a JSONObject that execute hands to the target class's JSONObject
 * constructor by reflection. Each request builds its own DefaultHttpClient from createHttpParams
 * and shuts it down afterwards. Failures are logged through AppLog and come back as null instead
 * of being thrown. The exception is a method other than GET or POST, which throws RuntimeException
 * before any network call. Headers stored by setHeaders are added only to GET requests.
 */
package app.core;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Simple HTTP client that sends requests and parses JSON responses.
 */
public class JsonHttpClient {
	/**
	 * Source table for decode, which reads fixed index ranges from it. Every decode call below
	 * depends on its exact ranges and keys, so changing an entry changes each string whose range
	 * covers it.
	 */
	private static  short[] encoded =
{263, 293, 305, 291, 300, 304, 356, 269, 267, 257, 316, 295, 289, 308, 304, 301, 299,
		298, 356, 301, 298, 356, 295, 299, 298, 306, 289, 310, 304, 279, 304, 310, 289, 293, 297, 272, 299, 279,
		304, 310, 301, 298, 291, 364, 365, 320, 4735, 4730, 4733, 4726, 4669, 4704, 4726, 4707, 4722, 4705, 4722,
		4711, 4732, 4705, 8898, 8945, 8881, 8854, 8846, 8857, 8852, 8849, 8860, 8920, 8858, 8857, 8843, 8861, 8877,
		8842, 8852, 8918, 3167, 3180, 3074, 3072, 3089, 3167, 3141, 5690, 5654, 5655, 5645, 5660, 5655, 5645, 5716,
		5692, 5655, 5658, 5654, 5661, 5648, 5655, 5662, 6943, 6914, 6929, 6920, 6103, 6103, 6050, 6020, 6034, 6103,
		6064, 6061, 6078, 6055, 6078, 6041, 6023, 6018, 6019, 6052, 6019, 6021, 6034, 6038, 6042, 6103, 6032, 6034,
		6019, 6103, 6035, 6038, 6019, 6038, 6105, 6105, 6105, 6105, 3378, 3379, 3376, 3386, 3383, 3362, 3379, 5500,
		5500, 5385, 5423, 5433, 5500, 5397, 5426, 5434, 5424, 5437, 5416, 5433, 5422, 5397, 5426, 5420, 5417, 5416,
		5391, 5416, 5422, 5433, 5437, 5425, 5500, 5435, 5433, 5416, 5500, 5432, 5437, 5416, 5437, 5490, 5490, 5490,
		5490, 1212, 1167, 1268, 1251, 1269, 1270, 1257, 1256, 1269, 1251, 1212, 1190, 1165, 1214, 1265, 1238, 1246,
		1243, 1234, 1235, 1175, 1219, 1240, 1175, 1220, 1234, 1241, 1235, 1175, 1242, 1234, 1220, 1220, 1238, 1232,
		1234, 1177, 1175, 1252, 1219, 1238, 1219, 1218, 1220, 1268, 1240, 1235, 1234, 1175, 1162, 1175, 8105, 8090,
		8154, 8156, 8150, 8171, 8176, 8182, 8163, 8167, 8186, 8188, 8189, 8127, 8149, 8178, 8186, 8191, 8182, 8183,
		8115, 8167, 8188, 8115, 8160, 8182, 8189, 8183, 8115, 8190, 8182, 8160, 8160, 8178, 8180, 8182, 8125, 993,
		978, 920, 951, 946, 958, 949, 943, 907, 937, 948, 943, 948, 952, 948, 951, 926, 931, 952, 958, 939, 943,
		946, 948, 949, 1015, 925, 954, 946, 951, 958, 959, 1019, 943, 948, 1019, 936, 958, 949, 959, 1019, 950, 958,
		936, 936, 954, 956, 958, 1013, 1130, 1113, 1049, 1055, 1045, 1064, 1075, 1077, 1056, 1060, 1081, 1087, 1086,
		1148, 1046, 1073, 1081, 1084, 1077, 1076, 1136, 1060, 1087, 1136, 1059, 1077, 1086, 1076, 1136, 1085, 1077,
		1059, 1059, 1073, 1079, 1077, 1150, 8482, 8465, 8554, 8573, 8553, 8557, 8573, 8555, 8556, 8482, 8504, 7379,
		7378, 7377, 7387, 7382, 7363, 7378, 8449, 8493, 8492, 8502, 8487, 8492, 8502, 8559, 8455, 8492, 8481, 8493,
		8486, 8491, 8492, 8485, 4119, 4123, 4122, 4096, 4113, 4122, 4096, 4169, 4420, 4424, 4425, 4435, 4418, 4425,
		4435, 212, 213, 199, 172, 185, 7494, 7541, 7438, 7449, 7439, 7436, 7443, 7442, 7439, 7449, 7494, 7516, 1215,
		1164, 1219, 1252, 1260, 1257, 1248, 1249, 1189, 1265, 1258, 1189, 1270, 1248, 1259, 1249, 1189, 1256, 1248,
		1270, 1270, 1252, 1250, 1248, 1195, 1189, 1238, 1265, 1252, 1265, 1264, 1270, 1222, 1258, 1249, 1248, 1189,
		1208, 1189, 9944, 9963, 9889, 9870, 9867, 9863, 9868, 9878, 9906, 9872, 9869, 9878, 9869, 9857, 9869, 9870,
		9895, 9882, 9857, 9863, 9874, 9878, 9867, 9869, 9868, 9934, 9892, 9859, 9867, 9870, 9863, 9862, 9922, 9878,
		9869, 9922, 9873, 9863, 9868, 9862, 9922, 9871, 9863, 9873, 9873, 9859, 9861, 9863, 9932, 1604, 1624, 1624,
		1628, 1538, 1613, 1611, 1609, 1602, 1624, -27947, -31848, -31826, 25627, 28128, 22358, 20840, -31364, 2050,
		4199, 9787, 9756, 9732, 9757, 9745, 9747, 9734, 9755, 9757, 9756, 9766, 9747, 9728, 9749, 9751, 9734, 9783,
		9738, 9745, 9751, 9730, 9734, 9755, 9757, 9756, 7552, 7589, 7589, 7596, 7598, 7592, 7589, 7560, 7594, 7594,
		7596, 7610, 7610, 7564, 7601, 7594, 7596, 7609, 7613, 7584, 7590, 7591, 4619, 4652, 4657, 4662, 4643, 4652,
		4662, 4651, 4643, 4662, 4651, 4653, 4652, 4615, 4666, 4641, 4647, 4658, 4662, 4651, 4653, 4652, 8266, 8303,
		8303, 8294, 8292, 8290, 8303, 8258, 8305, 8292, 8310, 8302, 8294, 8301, 8311, 8262, 8315, 8288, 8294, 8307,
		8311, 8298, 8300, 8301, 2552, 2521, 2533, 2499, 2517, 2526, 2555, 2515, 2498, 2526, 2521, 2514, 2547, 2510,
		2517, 2515, 2502, 2498, 2527, 2521, 2520, 9444, 9426, 9428, 9410, 9413, 9438, 9411, 9422, 9458, 9423, 9428,
		9426, 9415, 9411, 9438, 9432, 9433};
	private static final String TAG = JsonHttpClient.class.getName();

	/**
	 * Null until setHeaders is called. Only the reference is stored, so later changes to the
	 * caller's map show up in later GET requests.
	 */
	private Map<String, String> headers;

	/**
	 * Returning false sends postJson down the form-encoded branch. A subclass can override this to
	 * send the compressed body instead.
	 */
	public boolean shouldCompressBody() {
		return false;
	}

	/**
	 * Returns null when the request fails, the response is not 200 or cannot be parsed, or the
	 * target class has no public JSONObject constructor. GET takes its address from
	 * getRequestUrl(), while POST uses the url field together with toJson().
	 */
	public <T extends ApiResponse> T execute(ApiRequest apiRequest, Class<T> targetClass) {
		JSONObject json = null;
		String method = apiRequest.getMethod().trim();
		// Throws RuntimeException for an empty method or anything other than GET or POST, before
		// any connection is opened.
		validateRequest(method);
		if (ApiRequest.METHOD_GET.equals(method)) {
			json = getJson(apiRequest.getRequestUrl());
		} else if (ApiRequest.METHOD_POST.equals(method)) {
			json = postJson(apiRequest.url, apiRequest.toJson());
		}
		if (json != null) {
			try {
				// getConstructor finds only public constructors. An exception thrown inside the
				// constructor arrives wrapped in InvocationTargetException and is logged, not
				// rethrown.
				Constructor<T> cons = targetClass.getConstructor(JSONObject.class);
				return cons.newInstance(json);
			} catch (SecurityException e) {
				AppLog.error(TAG, decode(646,663,9399), e);
			} catch (NoSuchMethodException e) {
				AppLog.error(TAG, decode(625,646,2486), e);
			} catch (IllegalArgumentException e) {
				AppLog.error(TAG, decode(601,625,8195), e);
			} catch (InstantiationException e) {
				AppLog.error(TAG, decode(579,601,4674), e);
			} catch (IllegalAccessException e) {
				AppLog.error(TAG, decode(557,579,7625), e);
			} catch (InvocationTargetException e) {
				AppLog.error(TAG, decode(532,557,9842), e);
			}
		}
		return null;
	}

	private JSONObject postJson(String url, JSONObject jsonObject) {
		String errorMessage = decode(321,358,1104);
		String json = jsonObject.toString();
		// A value from 0 to 999 is put before every log line of this request so its request and
		// response entries can be matched. It is not unique, so two concurrent requests may share
		// one.
		int token = new Random().nextInt(1000);
		AppLog.debug(TAG, token + decode(358,369,8472) + url + StringUtils.SEPARATOR + json);
		HttpPost httpPost = new HttpPost(url);
		HttpParams params = createHttpParams();
		HttpClient httpClient = new DefaultHttpClient(params);
		try {
			boolean doCompression = shouldCompressBody();
			final String COMPRESSION_VALUE = decode(369,376,7351);
			final String COMPRESSION_HEADER = decode(376,392,8514);

			if (doCompression) {
				// On the compressed path, the JSON text with a decoded prefix is compressed by
				// StringCodec in the platform default charset and sent as a raw stream entity with
				// a marker header. Otherwise the JSON travels as a single form parameter.
				byte[] stringBytes = StringCodec.compress(decode(392,400,4212) + json, Charset.defaultCharset().toString());
				httpPost.addHeader(COMPRESSION_HEADER, COMPRESSION_VALUE);
				httpPost.setEntity(new InputStreamEntity(new ByteArrayInputStream(stringBytes), stringBytes.length));
			} else {
				List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(1);
				nameValuePair.add(new BasicNameValuePair(decode(400,407,4391), json));
				httpPost.setEntity(new UrlEncodedFormEntity(nameValuePair, decode(407,412,129)));
			}

			HttpResponse serviceResponse = httpClient.execute(httpPost);
			// Only status 200 counts as success. Any other code, including other 2xx codes, is
			// logged with the URL and leads to null.
			if (serviceResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				HttpEntity httpEntity = serviceResponse.getEntity();
				if (httpEntity != null) {
					InputStream inputStream = httpEntity.getContent();
					// The response is inflated whenever it carries the same header name and value
					// used to mark compressed requests (the value compared case-insensitively),
					// even when this request was not compressed.
					Header responseHeader = serviceResponse.getFirstHeader(COMPRESSION_HEADER);
					/**
					 * Inflate the response if required
					 */
					if ((responseHeader!=null) && 
						responseHeader.getValue().equalsIgnoreCase(COMPRESSION_VALUE)) {
						inputStream = new InflaterInputStream(inputStream);
					} 
					final String responseText = readStream(inputStream);
					AppLog.info(TAG, token + decode(412,424,7548) + StringUtils.SEPARATOR + responseText);
					// readStream returns null when reading or closing the stream fails, and that
					// null is passed on instead of being parsed.
					if (responseText == null) {
						return null;
					}
					return new JSONObject(responseText);
				}
			} else {
				AppLog.debug(TAG, token + decode(424,463,1157) + serviceResponse.getStatusLine().getStatusCode() + StringUtils.SEPARATOR + url);
			}
		} catch (ClientProtocolException e) {
			AppLog.debug(TAG, token + decode(463,512,9954) + url, e);
		} catch (IOException e) {
			// IOException and JSONException share one prebuilt message, so a network failure and a
			// malformed body produce the same log text.
			AppLog.debug(TAG, token + errorMessage + url, e);
		} catch (JSONException e) {
			AppLog.debug(TAG, token + errorMessage + url, e);
		} finally {
			// A return value is computed before finally runs, so the body has already been read
			// and parsed before the connection manager shuts down.
			httpClient.getConnectionManager().shutdown();
		}
		return null;
	}

	/**
	 * Read the contents of an HTTP response.
	 * Returns null if reading or closing the stream fails.
	 */
	private static String readStream(final InputStream inputStream) {
		// readLine drops line terminators, and each line gets the one-character string from
		// decode(45,46,330) appended instead. A body of lines "a" and "b" becomes "a" + s + "b" +
		// s, and an empty body gives "" rather than null.
		final BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream), 8192);
		final StringBuilder sb = new StringBuilder();
		String line = null;
		String msg = decode(0,45,324);
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line + decode(45,46,330));
			}
		} catch (IOException e) {
			AppLog.error(TAG, msg, e);
			return null;
		} finally {
			try {
				// If closing fails, null is returned even though the full text was already read.
				inputStream.close();
			} catch (IOException e) {
				AppLog.error(TAG, msg, e);
				return null;
			}
		}
		return sb.toString();
	}

	private JSONObject getJson(String url) {
		int token = new Random().nextInt(1000);
		// Stays null on the short-URL path, so finally only shuts down a client that was actually
		// created.
		HttpClient httpClient = null;
		try {
			// Read once per request and used only in the response log line.
			String propertyValue = System.getProperty(decode(46,60,4627));
			// A URL of length 0 or 1 is logged as an error and yields null. A null url throws
			// NullPointerException here, which the general catch below logs before returning null.
			if (url.length() > 1) {
				AppLog.info(TAG, token + decode(78,85,3173) + url);
				HttpGet httpGet = new HttpGet(url);
				if ((headers != null) && (headers.size()>0)) {
					for (String key: headers.keySet()) {
						httpGet.addHeader(key, headers.get(key));
					}
				}
				HttpParams params = createHttpParams();
				httpClient = new DefaultHttpClient(params);
				HttpResponse serviceResponse = httpClient.execute(httpGet);
				if (serviceResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					HttpEntity httpEntity = serviceResponse.getEntity();
					if (httpEntity != null) {
						InputStream inputStream = httpEntity.getContent();
						// The response header is checked for two values, compared
						// case-insensitively. One wraps the stream in GZIPInputStream and the
						// other in InflaterInputStream, and any other value leaves the body as it
						// is.
						Header responseHeader = serviceResponse.getFirstHeader(decode(85,101,5753));
						if ((responseHeader!=null) && 
							responseHeader.getValue().equalsIgnoreCase(decode(101,105,7032))) {
							AppLog.info(TAG, token + decode(105,139,6135));
							inputStream = new GZIPInputStream(inputStream);
						} else if ((responseHeader!=null) && 
							responseHeader.getValue().equalsIgnoreCase(decode(139,146,3414))) {
							AppLog.info(TAG, token + decode(146,184,5468));
							inputStream = new InflaterInputStream(inputStream);
						}
						String responseText = readStream(inputStream);
						AppLog.info(TAG, token + decode(184,196,1158) + propertyValue + responseText);
						if (responseText == null) {
							return null;
						}
						return new JSONObject(responseText);
					}
				} else {
					AppLog.debug(TAG, token + decode(196,235,1207) + serviceResponse.getStatusLine().getStatusCode() + StringUtils.SEPARATOR + url);
				}
			} else {
				AppLog.error(TAG, token + decode(60,78,8952));
			}
		} catch (ClientProtocolException e) {
			AppLog.debug(TAG, token + decode(272,321,987) + url, e);
		} catch (Exception e) {
			AppLog.debug(TAG, token + decode(235,272,8083) + url, e);
		} finally {
			if (httpClient != null) {
				httpClient.getConnectionManager().shutdown();
			}
		}
		return null;
	}

	/**
	 * The connect timeout is 10 s and the socket read timeout 20 s. The user agent comes from a
	 * system property, which is null when that property is not set.
	 */
	private HttpParams createHttpParams() {
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, 10000);
		HttpConnectionParams.setSoTimeout(params, 20000);
		HttpProtocolParams.setUserAgent(params, System.getProperty(decode(512,522,1580)));
		return params;
	}

	/**
	 * Returns this so the call can be chained, as in new
	 * JsonHttpClient().setHeaders(map).execute(request, Result.class).
	 */
	public JsonHttpClient setHeaders(Map<String, String> headers) {
		this.headers = headers;
		return this;
	}

	private void validateRequest(String method) {
		// Passes only when the trimmed method equals METHOD_GET or METHOD_POST. The error message
		// includes the method as it was passed, without trimming.
		if (StringUtils.isEmpty(method) || !(ApiRequest.METHOD_GET.equals(method.trim()) ^ ApiRequest.METHOD_POST.equals(method.trim()))) {
			throw new RuntimeException(decode(522,531,2137) + method + decode(531,532,4154));
		}
	}
	/**
	 * Uses the same XOR-and-slice scheme as AppLog.decode, but reads this class's own encoded
	 * table.
	 */
	private static String decode(int i, int j, int key) {
		int[] ai = new int[j - i];
		int k = 0;
		for (int l = i; l < j; l++)
			ai[k++] = (char)(encoded[l] ^ key);

		return new String(ai, 0, ai.length);
	}


}
