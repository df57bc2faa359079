package com.quatelix.ota.stub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okio.Buffer;

/**
 * Stand-in for the firmware-update (FUMO) server the OTA SDK talks to, on 127.0.0.1.
 * POST /ota/check (FUMO-REQ): code 1500 and, when a package is published and the device's swv
 * differs from its version, "fw" with key, a new correlator, objecturi, objectsize, toversion,
 * icv (MD5 of the file) and the install window ("exect") when set; "cycle" when set.
 * POST /ota/report (NOTIFY-FUMO-REQ): recorded; code 1500 for a correlator this server gave out,
 * 1404 otherwise. GET /ota/pkg/&lt;key&gt;.zip: the file, honouring "Range: bytes=a-b", at a
 * throttled rate when asked, or the whole file (200) when told to ignore ranges.
 * Any other session gets code 1400. When told, the next answer breaks off halfway through its body.
 */
public class OtaServer extends Dispatcher {
    public final List<JSONObject> checks = new CopyOnWriteArrayList<>();
    public final List<JSONObject> reports = new CopyOnWriteArrayList<>();

    private final MockWebServer server = new MockWebServer();
    private final Set<String> correlators = new CopyOnWriteArraySet<>();
    private volatile File file;
    private volatile String key;
    private volatile String version;
    private volatile Integer cycle;
    private volatile JSONObject exect;
    private volatile long throttleBytes;
    private volatile boolean ignoreRanges;
    private volatile boolean cutNext;

    public OtaServer() throws IOException {
        server.setDispatcher(this);
        server.start(InetAddress.getByName("127.0.0.1"), 0);
    }

    public String checkUrl() {
        return server.url("/ota/check").toString();
    }

    public String reportUrl() {
        return server.url("/ota/report").toString();
    }

    /** Offers the file as version toVersion under the key. */
    public void publish(String key, File file, String toVersion) {
        this.key = key;
        this.file = file;
        this.version = toVersion;
    }

    /** Check cycle sent with every answer. */
    public void setCycle(int cycle) {
        this.cycle = cycle;
    }

    /** Install window: months, week days (1 = Monday), days of month and hours. */
    public void setInstallWindow(int[] months, int[] weekDays, int[] days, int[] hours)
            throws JSONException {
        JSONObject window = new JSONObject();
        window.put("exect_m", array(months));
        window.put("exect_w", array(weekDays));
        window.put("exect_d", array(days));
        window.put("exect_h", array(hours));
        exect = window;
    }

    /** Serves package bytes at this many per 100 ms, like a slow network. */
    public void throttle(long bytesPer100ms) {
        throttleBytes = bytesPer100ms;
    }

    /** Answers every download with the whole file, as a server without range support does. */
    public void ignoreRanges() {
        ignoreRanges = true;
    }

    /** The next answer breaks off halfway through its body, as a dropped connection does. */
    public void cutNextAnswer() {
        cutNext = true;
    }

    public void stop() throws IOException {
        server.shutdown();
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        MockResponse response = answer(request);
        if (cutNext) {
            cutNext = false;
            response.setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY);
        }
        return response;
    }

    private MockResponse answer(RecordedRequest request) {
        try {
            String path = request.getPath();
            if ("POST".equals(request.getMethod())) {
                JSONObject body = new JSONObject(request.getBody().readUtf8());
                if ("/ota/check".equals(path) && "FUMO-REQ".equals(body.optString("session"))) {
                    checks.add(body);
                    return json(check(body));
                }
                if ("/ota/report".equals(path) && "NOTIFY-FUMO-REQ".equals(body.optString("session"))) {
                    reports.add(body);
                    return json(report(body));
                }
                return json(new JSONObject().put("code", "1400"));
            }
            File pkg = file;
            if (pkg != null && ("/ota/pkg/" + key + ".zip").equals(path)) {
                MockResponse response = download(pkg, ignoreRanges ? null : request.getHeader("Range"));
                return throttleBytes > 0
                        ? response.throttleBody(throttleBytes, 100, TimeUnit.MILLISECONDS) : response;
            }
            return new MockResponse().setResponseCode(404);
        } catch (Exception e) {
            return new MockResponse().setResponseCode(500).setBody(e.toString());
        }
    }

    private JSONObject check(JSONObject request) throws Exception {
        JSONObject answer = new JSONObject().put("code", "1500");
        if (cycle != null) {
            answer.put("cycle", String.valueOf(cycle));
        }
        File pkg = file;
        String swv = URLDecoder.decode(request.optString("swv"), "UTF-8");
        if (pkg == null || version.equals(swv)) {
            return answer;
        }
        String correlator = "c" + (correlators.size() + 1);
        correlators.add(correlator);
        JSONObject fw = new JSONObject()
                .put("key", key)
                .put("correlator", correlator)
                .put("objecturi", server.url("/ota/pkg/" + key + ".zip").toString())
                .put("objectsize", String.valueOf(pkg.length()))
                .put("toversion", version)
                .put("icv", md5(pkg));
        if (exect != null) {
            fw.put("exect", exect);
        }
        return answer.put("fw", fw);
    }

    private JSONObject report(JSONObject request) throws JSONException {
        JSONObject status = request.optJSONObject("status");
        boolean known = status != null && correlators.contains(status.optString("correlator"));
        JSONObject answer = new JSONObject().put("code", known ? "1500" : "1404");
        if (known && cycle != null) {
            answer.put("cycle", String.valueOf(cycle));
        }
        return answer;
    }

    private static MockResponse download(File pkg, String range) throws IOException {
        long length = pkg.length();
        if (range == null) {
            return new MockResponse().setBody(new Buffer().write(Files.readAllBytes(pkg.toPath())));
        }
        String[] bounds = range.replace("bytes=", "").split("-", -1);
        long start = Long.parseLong(bounds[0].trim());
        long end = bounds[1].trim().isEmpty() ? length - 1
                : Math.min(Long.parseLong(bounds[1].trim()), length - 1);
        if (start >= length || start > end) {
            return new MockResponse().setResponseCode(416)
                    .setHeader("Content-Range", "bytes */" + length);
        }
        byte[] part = new byte[(int) (end - start + 1)];
        try (RandomAccessFile in = new RandomAccessFile(pkg, "r")) {
            in.seek(start);
            in.readFully(part);
        }
        return new MockResponse().setResponseCode(206)
                .setHeader("Content-Range", "bytes " + start + "-" + end + "/" + length)
                .setBody(new Buffer().write(part));
    }

    private static MockResponse json(JSONObject body) {
        return new MockResponse().setHeader("Content-Type", "application/json")
                .setBody(body.toString());
    }

    private static JSONArray array(int[] values) {
        JSONArray array = new JSONArray();
        for (int v : values) {
            array.put(v);
        }
        return array;
    }

    private static String md5(File pkg) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("MD5");
        digest.update(Files.readAllBytes(pkg.toPath()));
        StringBuilder sb = new StringBuilder();
        for (byte b : digest.digest()) {
            sb.append(String.format("%02x", b & 0xFF));
        }
        return sb.toString();
    }
}
