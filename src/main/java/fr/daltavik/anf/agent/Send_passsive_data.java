/*
 * A TimerTask that POSTs collected monitoring data to an HTTP collector on each run, and can POST
 * alerts on demand. Both senders take host and port from configuration's shared properties and add
 * ip and TYPE to the map. They put the map as a JSON string under "body", beside an empty
 * "headers" object, and send it as a one-element JSON array. run sends the current data before
 * calling monitoring.data_update().
 */
package fr.daltavik.anf.agent;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TimerTask;

import org.json.JSONObject;

public class Send_passsive_data extends TimerTask {
    /**
     * Last status code, shared by both senders: 0 before any send, -1 after an I/O failure; a
     * skipped send returns the previous value.
     */
    int responseCode = 0;

    @Override
    public void run() {
        this.monitoring_server_connect(monitoring.getData_coollected());

        monitoring.data_update();
    }


    /**
     * Sends monitoring.getAlerts() immediately, outside the timer schedule.
     */
    public void send_alerts() {

        this.monitoring_server_alerts(monitoring.getAlerts());
    }


    int monitoring_server_connect(HashMap<?, ?> data_collected) {
        String url = "http://" + configuration.getAppProps().get("db.data.url") + ":" + configuration.getAppProps().get("db.data.port");
        JSONObject h = new JSONObject();
        String payload = "";
        JSONObject tmp = new JSONObject();
        try {
            // Sends only when both CPU and RAM lists are non-empty; otherwise no connection is
            // opened and the earlier responseCode is returned.
            if (!((ArrayList<?>) data_collected.get("CPU")).isEmpty() &&
                    !((ArrayList<?>) data_collected.get("RAM")).isEmpty()) {
                URL obj = new URL(url);
                HttpURLConnection con = (HttpURLConnection) obj.openConnection();
                con.setDoOutput(true);
                con.setRequestMethod("POST");
                con.setRequestProperty("Content-Type", "application/json");
                con.setRequestProperty("accept", "application/json");
                JSONObject data = new JSONObject(data_collected);

                data.put("ip", InetAddress.getLocalHost().getHostAddress());
                data.put("TYPE", "jvm");
                tmp.put("headers", h);
                tmp.put("body", data.toString());
                // "body" holds the data as an escaped JSON string, not a nested object, so a
                // receiver must decode it a second time.
                payload = "[" + tmp + "]";
                System.out.println(payload);
                try (OutputStream os = con.getOutputStream()) {
                    byte[] input = payload.getBytes("utf-8");
                    os.write(input, 0, input.length);
                }
                // HTTP Response code.
                responseCode = con.getResponseCode();
                System.out.println("Response Code : " + responseCode);
                con.disconnect();
            }
        } catch (IOException e) {
            // Covers an unreachable host, a failed write, a bad URL (MalformedURLException is an
            // IOException) and a failed local address lookup.
            responseCode = -1;
            e.printStackTrace();
        }

        return this.responseCode;
    }

    /**
     * Unlike the data sender this has no emptiness check, so an empty alert map is still sent
     * carrying only ip and TYPE.
     */
    int monitoring_server_alerts(HashMap<?, ?> data_collected) {
        String url = "http://" + configuration.getAppProps().get("db.alerts.url") + ":" + configuration.getAppProps().get("db.alerts.port");
        JSONObject h = new JSONObject();
        String payload = "";
        JSONObject tmp = new JSONObject();
        try {
            URL obj = new URL(url);
            HttpURLConnection con = (HttpURLConnection) obj.openConnection();
            con.setDoOutput(true);
            con.setRequestMethod("POST");
            con.setRequestProperty("Content-Type", "application/json");
            con.setRequestProperty("accept", "application/json");
            JSONObject data = new JSONObject(data_collected);

            data.put("ip", InetAddress.getLocalHost().getHostAddress().trim());
            data.put("TYPE", "jvm");
            tmp.put("headers", h);
            tmp.put("body", data.toString());
            payload = "[" + tmp + "]";
            System.out.println(payload);
            try (OutputStream os = con.getOutputStream()) {
                byte[] input = payload.getBytes("utf-8");
                os.write(input, 0, input.length);
            }
            // HTTP Response code.
            responseCode = con.getResponseCode();
            System.out.println("Response Code : " + responseCode);
            con.disconnect();
        } catch (IOException e) {
            responseCode = -1;
            e.printStackTrace();
        }

        return this.responseCode;
    }

}
