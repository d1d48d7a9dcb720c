/*
 * Exposes the agent over JAX-RS. The GET endpoints return CPU, memory and combined readings, each
 * from a new info object built per request. POST /config hands the parsed JSON to configuration,
 * which saves it to disk and reapplies it, so no state is held in this class.
 */
package fr.daltavik.anf.agent;

import java.io.IOException;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.json.JSONObject;

@Path("/")
public class Resources {


    @GET
    @Path("/cpu")
    @Produces({MediaType.APPLICATION_JSON})
    public String cpu() {
        info in = new info();

        // The CPU value is spliced into hand-built JSON, so the body is valid JSON only if
        // cpu_usage_All() renders as a JSON value.
        return "{\"cpu\" : " + in.cpu_usage_All() + "}";
    }

    @GET
    @Path("/mem")
    @Produces({MediaType.APPLICATION_JSON})
    public String memory() {
        info in = new info();

        return in.memory();
    }

    @POST
    @Path("/config")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces({MediaType.APPLICATION_JSON})
    public String configur_agent(String jsonRequest) throws IOException {
        JSONObject  requestedJSON = new JSONObject(jsonRequest);
        new configuration().get_json_config(requestedJSON);
        // Echoes the raw request body rather than the stored settings; a malformed body throws in
        // the JSONObject constructor before anything is written.
        return jsonRequest;
    }

    @GET
    @Path("/all")
    @Produces({MediaType.APPLICATION_JSON})
    public String all_infos() {
        return new info().all_info();
    }

    @GET
    public String helloWorldall() {
        return "<h1><center>WELCOM IN THE AGENTS</center></h1>";
    }
}
