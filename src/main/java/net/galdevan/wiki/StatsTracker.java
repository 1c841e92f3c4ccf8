/*
 * Reports usage events with device and app details to a statistics service. Each track method
 * starts from defaultParams, adds its own fields and calls send, which picks the transport by
 * reply. With a reply message the data goes as an HTTPS GET through Downloader and the parsed
 * answer comes back on that message. Without one the data is serialised to JSON and sent as a
 * single UDP datagram from the shared background executor. No failure is ever reported back to
 * callers.
 */
package net.galdevan.wiki;

import android.os.Build;
import android.os.Message;

import net.galdevan.wiki.data.WikiRepository;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class StatsTracker {

    /**
     * Keys are appended as given and only values are URL-encoded; a value that makes encode throw,
     * such as null, is dropped along with its key. With useReply the query gains rc=1.
     */
    private static String buildUrl(String action, Map<String, String> params, boolean useReply) {
        StringBuilder url = new StringBuilder();
        url.append("https://service.example/stats.php?action=" + action);

        for (Map.Entry<String, String> e: params.entrySet()) {
            try {
                url.append("&" + e.getKey() + "=" + URLEncoder.encode(e.getValue(), "utf-8"));
            } catch (Exception ex) {
            }
        }
        if (useReply) {
            url.append("&rc=1");
        }
        return url.toString();
    }

    /**
     * Each call builds a fresh map, so track methods can add to or overwrite it; "store" is always
     * "1".
     */
    private static Map<String, String> defaultParams() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("appversion", AppSettings.appVersion);
        params.put("resolution", AppSettings.screenWidth + "x" + AppSettings.screenHeight + "x" + AppSettings.density);
        params.put("syslanguage", AppSettings.systemLanguage());
        params.put("syscountry", AppSettings.systemCountry());
        params.put("sysversion", "" + Build.VERSION.SDK_INT);
        params.put("devicename", Build.MODEL);

        params.put("store", "1");
        return params;
    }

    private static class StatsSender implements Runnable {
        private String payload = null;

        /**
         * The JSON is built once on the caller's thread; a JSONException leaves payload null, and
         * run then sends nothing.
         */
        public StatsSender(String action, Map<String, String> params) {
            try {
                JSONObject json = new JSONObject();
                json.put("action", action);
                for (Map.Entry<String, String> e : params.entrySet()) {
                    json.put(e.getKey(), e.getValue());
                }
                payload = json.toString();
            } catch (JSONException e) { }
        }

        public void run() {
            if (payload == null) { return ; }
            // Create new UDP-Socket, closed also when the lookup or the send fails
            try (DatagramSocket socket = new DatagramSocket()) {

                // The host name is looked up on the executor thread for every event; no answer is
                // read, so delivery is never confirmed.
                InetAddress IPAddress = InetAddress.getByName("service.example");

                // getBytes uses the platform default charset.
                byte[] sendData = payload.getBytes();
                DatagramPacket sendPacket =
                        new DatagramPacket(sendData, sendData.length, IPAddress, 8042);
                socket.send(sendPacket);
            } catch (Exception e) {
            }
        }
    }

    /**
     * reply decides the transport, so the useReply argument below is always true.
     */
    private static void send(String action, Map<String, String> params, Message reply) {
        if (reply != null) {
            String url = buildUrl(action, params, reply != null);
            Downloader.DownloadRequest request = new Downloader.DownloadRequest(url);

            // forceNetwork and skipSave make every call a fresh fetch kept only in memory.
            // resultType 3 has deliverResult put a JSONObject in reply.obj with arg1 3, or the raw
            // text with arg1 2 if it does not parse.
            request.forceNetwork = true;
            request.skipSave = true;
            request.resultType = 3;
            request.replyMessage = reply;
            Downloader.fetchString(request);
        } else {
            // Runs on the single background thread that also runs Downloader's cache probes, so
            // events go out in call order behind any pending probes.
            Runnable sender = new StatsSender(action, params);
            WikiApplication.backgroundExecutor.execute(sender);
        }
    }

    private static void sendEvent(String action, Map<String, String> params) {
        send(action, params, null);
    }

    /**
     * The only event that can ask for a reply; all the others go out as fire-and-forget datagrams.
     */
    public static void trackAppStart(String reason, Message reply) {
        Map<String, String> params = defaultParams();
        params.put("reason", reason);
        // Reads the catalog version from the repository database on the calling thread; a missing
        // entry is reported as "unknown".
        String catalogver = WikiRepository.getDatabase().getStatusEntry("catalogversion");
        if (catalogver == null) {
            catalogver = "unknown";
        }
        params.put("catalogver", catalogver);
        send("appstart", params, reply);
    }

    public static void trackUpdate(String prev) {
        Map<String, String> params = defaultParams();
        params.put("previousVersion", prev);
        sendEvent("update", params);
    }

    public static void trackFirstStart () {
        Map<String, String> params = defaultParams();
        sendEvent("firstappstart", params);
    }

    public static void trackSearch (String wiki, String article, boolean fulltext) {
        Map<String, String> params = defaultParams();
        params.put("wikiid", wiki);
        params.put("article", article);
        params.put("fullTextSearch", fulltext ? "true" : "false");
        sendEvent("searched", params);
    }

    public static void trackWikiSelect (String wiki, String where) {
        Map<String, String> params = defaultParams();
        params.put("wikiid", wiki);
        params.put("where", where);
        sendEvent("wikiselect", params);
    }

    /**
     * share is sent as its decimal string and the flags as "true" or "false".
     */
    public static void trackArticleShare (String wiki, String article, int share, String sharePackage, boolean quickShare) {
        Map<String, String> params = defaultParams();
        params.put("wikiid", wiki);
        params.put("article", article);
        params.put("quickShare", quickShare ? "true" : "false");
        params.put("shareType", "" + share);
        params.put("sharePackageName", sharePackage);
        sendEvent("articleShare", params);
    }

    public static void trackSetting(String setting, String value) {
        Map<String, String> params = defaultParams();
        params.put("setting", setting);
        params.put("value", value);
        sendEvent("setting", params);
    }
}
