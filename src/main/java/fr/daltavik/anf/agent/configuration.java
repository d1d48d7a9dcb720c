/*
 * Holds the agent's settings in static state shared by every instance: a Properties object, a
 * String map copied from it, and the directory path. create_config_directory runs at startup. It
 * sets that path and creates an almost empty properties file if none exists. If the file already
 * existed, it loads it and applies the agent type. get_json_config flattens posted JSON into
 * dotted keys, writes them to the file, then reloads and reapplies them.
 */
package fr.daltavik.anf.agent;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Properties;

import org.json.JSONObject;

public class configuration {
    /**
     * Filled by read(), which only adds or overwrites entries, so a key dropped from the file
     * stays here until restart.
     */
    private static HashMap<String, String> map = new HashMap<String, String>();
    /**
     * Directory of anf_agent.properties; null until create_config_directory runs, and read() loads
     * nothing while it is null.
     */
    private static String fpath ;

    public static Properties getAppProps() {
        return appProps;
    }

    public static void setAppProps(Properties appProps) {
        configuration.appProps = appProps;
    }

    /**
     * Source of the host and port lookups in Send_passsive_data; setAppProps replaces it without
     * touching map.
     */
    private  static Properties appProps = new Properties();

    public static String getFpath() {
        return fpath;
    }

    public static void setFpath(String fpath) {
        configuration.fpath = fpath;
    }
    /**
     * Instance accessors for the static map, so setMymap replaces it for every instance.
     */
    public HashMap<String, String> getMymap() {
        return map;
    }

    public void setMymap(HashMap<String, String> mymap) {
        map = mymap;
    }

    /**
     * Expects top-level access_host, "agent contrainte", agent and database objects, with database
     * holding hdfs, alerts and data; a missing one throws JSONException before any property is
     * set.
     */
    void get_json_config(JSONObject JSONconfig) {
        JSONObject access_host = (JSONObject) JSONconfig.get("access_host");
        JSONObject agent_contraint = (JSONObject) JSONconfig.get("agent contrainte");
        JSONObject agent = (JSONObject) JSONconfig.get("agent");
        JSONObject hdfs = ((JSONObject) JSONconfig.get("database")).getJSONObject("hdfs");
        JSONObject alerts = ((JSONObject) JSONconfig.get("database")).getJSONObject("alerts");
        JSONObject data = ((JSONObject) JSONconfig.get("database")).getJSONObject("data");

        //access_hosts
        appProps.setProperty("access_host.username", (String) access_host.get("username"));
        // Access-host values are cast to String, so a JSON number such as 22 for "host port"
        // throws ClassCastException.
        appProps.setProperty("access_host.password", (String) access_host.get("password"));
        appProps.setProperty("access_host.host_port", (String) access_host.get("host port"));
        appProps.setProperty("access_host.server_ip", (String) access_host.get("server ip"));
        appProps.setProperty("access_host.host_ip", (String) access_host.get("host ip"));
        appProps.setProperty("access_host.server_port", (String) access_host.get("server port"));
        //agent_contrainte
        appProps.setProperty("agent_contrainte.mem", String.valueOf(agent_contraint.get("mem")));
        appProps.setProperty("agent_contrainte.cpu", String.valueOf(agent_contraint.get("cpu")));

        //config agent
        appProps.setProperty("agent.refresh_period", String.valueOf(agent.get("refresh_period")));
        appProps.setProperty("agent.activated", String.valueOf(agent.get("activated")));
        appProps.setProperty("agent.type", String.valueOf(agent.get("type")));

        //config data base hdfs
        appProps.setProperty("db.hdfs.url", String.valueOf(hdfs.get("hdfs_url")));
        appProps.setProperty("db.hdfs.port", String.valueOf(hdfs.get("hdfs_port")));
        //config data base alerts
        appProps.setProperty("db.alerts.url", String.valueOf(alerts.get("flume_url")));
        appProps.setProperty("db.alerts.port", String.valueOf(alerts.get("port")));

        //config data base data
        appProps.setProperty("db.data.url", String.valueOf(data.get("flume_url")));
        appProps.setProperty("db.data.port", String.valueOf(data.get("port")));

        //write in the properties file

        try {
            // Rewrites the whole file with only these keys; with fpath null the path becomes
            // "null/anf_agent.properties".
            OutputStream output = new FileOutputStream(getFpath()+"/anf_agent.properties");

            try (output) {
                // save properties to the configuration folder
                appProps.store(output, null);
            } catch (IOException io) {
                io.printStackTrace();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        // update() reads agent.type from map, which read() rebuilds from the file just written, so
        // read must run first.
        this.read();
        this.update();

    }

    void read() {
        if (getFpath() != null) {

            try (FileInputStream in = new FileInputStream(getFpath()+"/anf_agent.properties")) {
                appProps.load(in);
                Enumeration<?> em = appProps.keys();
                while (em.hasMoreElements()) {
                    String str = (String) em.nextElement();
                    map.put(str, String.valueOf(appProps.get(str)));
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            // The exception is thrown and caught here only to print a stack trace; callers never
            // see an error.
            try {
                throw new FileNotFoundException("property file " + getFpath()+"/anf_agent.properties" + " not found in the classpath");
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    void update() {
        // Only the exact, case-sensitive value "passive" takes the else branch. An absent
        // agent.type throws NullPointerException, which create_config_directory swallows;
        // get_json_config always sets the key first.
        if (!this.getMymap().get("agent.type").equals("passive")) {

            try {
                passif.onPause();

            }catch (Exception e){}

        }else{
           new passif();
        }
    }

    void create_config_directory() {
        // Relative to the JVM working directory, so the location depends on where the framework
        // was launched.
        String link = System.getProperty("user.dir") +"/configuration";

        File theDir = new File(link);

        boolean file_existe = false;
        // Both branches set fpath and check for the file; the only difference is the mkdir call,
        // whose result is not checked.
        if (!theDir.exists()) {
            theDir.mkdir();
            this.setFpath(link);
            file_existe = create_config_file();
        } else {
            this.setFpath(link);
            file_existe = create_config_file();
        }

        // True only if the file existed before this call; a freshly created file holds just a
        // comment line, so nothing is loaded or applied.
        if (file_existe) {
            this.read();
            try{
                this.update();
            }catch ( Exception e){}
        }

    }


    boolean create_config_file() {

        //create configuration file
        File file = new File(getFpath()+"/anf_agent.properties");
        System.out.println(file.exists());
        if (!file.exists()) {
            try (Writer writer = new BufferedWriter(new FileWriter(file))) {
                String contents = "# this is initial file configuration ";
                writer.write(contents);

            } catch (IOException e) {
                e.printStackTrace();
            }
            // False means the file was just created or could not be written, not that it is
            // absent.
            return false;
        } else
            return true;
    }
}
