/*
 * Drives the library end to end in one Robolectric test and prints each result. It reads a log
 * line back from ShadowLog and sends a gzip GET and a POST through JsonHttpClient to a local
 * JsonServer. It then prints a resource id, saves and reloads show counts and timed intervals, and
 * takes two traffic readings. The server is stopped in finally, so its port is freed even if a
 * request throws.
 */
package example;

import android.content.Context;
import app.core.ApiRequest;
import app.core.ApiResponse;
import app.core.AppLog;
import app.core.JsonHttpClient;
import app.core.PreferenceHelper;
import app.core.ResourceIds;
import app.core.ShowStats;
import app.core.ShowTracker;
import app.core.StatsEntry;
import app.core.TimingRecorder;
import app.core.TrafficMeter;
import app.core.TrafficSample;
import java.util.Collections;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import stub.DeviceTrafficStats;
import stub.JsonServer;

/**
 * A caller of the library, run under Robolectric as the host, against the stubs/ server and the
 * device counters stand-in. Run it with: mvn -B -q test -Dtest=LibraryExample
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceTrafficStats.class)
public class LibraryExample {
    /**
     * Static with a public JSONObject constructor, so execute can create it from the parsed
     * answer.
     */
    public static class Greeting extends ApiResponse {
        final JSONObject json;

        public Greeting(JSONObject json) {
            this.json = json;
        }
    }

    static class GreetingRequest extends ApiRequest {
        private final String method;
        private final String name;

        GreetingRequest(String method, String url, String name) {
            this.method = method;
            this.url = url;
            this.name = name;
        }

        @Override
        public String getMethod() {
            return method;
        }

        @Override
        public String getRequestUrl() {
            // A url ending in /hello and the name ada give /hello?name=ada, which JsonServer
            // echoes back as name ada plus the request headers.
            return url + "?name=" + name;
        }

        @Override
        public JSONObject toJson() {
            try {
                return new JSONObject().put("name", name);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // AppLog writes nothing while this static flag is false, so it is set before the first
        // call.
        AppLog.enabled = true;
        AppLog.info("example", "logging is on");
        System.out.println("log: " + ShadowLog.getLogsForTag("example").get(0).msg);

        JsonServer server = new JsonServer();
        try {
            // Only this request asks for gzip, so its answer arrives compressed.
            Greeting got = new JsonHttpClient()
                    .setHeaders(Collections.singletonMap("Accept-Encoding", "gzip"))
                    .execute(new GreetingRequest(ApiRequest.METHOD_GET, server.url("/hello"), "ada"), Greeting.class);
            System.out.println("GET answer: " + got.json);
            Greeting posted = new JsonHttpClient()
                    .execute(new GreetingRequest(ApiRequest.METHOD_POST, server.url("/hello"), "grace"), Greeting.class);
            System.out.println("POST answer: " + posted.json);
        } finally {
            server.stop();
        }

        System.out.println("layout id of 'sample': 0x" + Integer.toHexString(ResourceIds.getInstance(context).getLayoutId("sample")));

        // markStart and markEnd bracket the 30 ms sleep, so the duration read back is at least 30.
        ShowTracker tracker = new ShowTracker(context);
        tracker.markStart();
        tracker.recordShow();
        tracker.recordClick();
        Thread.sleep(30);
        tracker.markEnd();
        tracker.save();
        ShowStats stats = ShowTracker.loadStats(context);
        System.out.println("shows " + stats.getShowCount() + ", clicks " + stats.getClickCount() + ", last shown for "
                + stats.getLastDuration() + " ms");

        // render is closed by stopLatest as the newest open timer, so the loop prints load at 20
        // ms or more, then render at 10 or more.
        TimingRecorder recorder = new TimingRecorder();
        recorder.startTiming("load");
        Thread.sleep(20);
        recorder.stopTiming("load");
        recorder.startTiming("render");
        Thread.sleep(10);
        recorder.stopLatest();
        recorder.saveRecords(context);
        for (StatsEntry entry : TimingRecorder.loadRecords(PreferenceHelper.getPreferences(context))) {
            System.out.println("interval " + entry.getName() + ": " + entry.getDuration() + " ms");
        }

        // The first reading stores 10000 and 4000 as the baseline and prints null; the second
        // prints the growth since then, 2500 received and 600 sent.
        DeviceTrafficStats.receivedBytes = 10000;
        DeviceTrafficStats.sentBytes = 4000;
        System.out.println("first traffic measure: " + describeTraffic(context));
        DeviceTrafficStats.receivedBytes = 12500;
        DeviceTrafficStats.sentBytes = 4600;
        System.out.println("second traffic measure: " + describeTraffic(context));
    }

    private static String describeTraffic(Context context) {
        TrafficSample sample = TrafficMeter.measureTraffic(context);
        // Null means the call only set a baseline, as on the first call.
        return sample == null ? "null (baseline stored)" : sample.getRxBytes() + " bytes received, " + sample.getTxBytes() + " sent";
    }
}
