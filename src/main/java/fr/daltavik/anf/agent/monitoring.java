/*
 * Timer task that samples the JVM heap use and CPU use on each run and appends both to static
 * lists. It compares each reading with the thresholds in the application properties. alerts holds
 * either the exceeded threshold or "good" for each metric, and Send_passsive_data is called when
 * either metric goes over its limit. The lists and alerts are static, so every instance and caller
 * shares them.
 */
package fr.daltavik.anf.agent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TimerTask;

public class monitoring extends TimerTask {
	
	/*
	 * Samples RAM and CPU usage of the system, keeps the collected values and
	 * raises alerts when the configured thresholds are exceeded.
	 */
	
	
	
	private static HashMap<String, ArrayList<Double>> data_coollected = new HashMap<String,	 ArrayList<Double>>() {
		private static final long serialVersionUID = 1L;

		{
			put("RAM", new ArrayList<Double>());
			put("CPU", new ArrayList<Double>());
		}
	};
	private static HashMap<String, String> alerts = new HashMap<>();

	public static HashMap<String, ArrayList<Double>> getData_coollected() {
		return data_coollected;
	}

	public void setData_coollected(HashMap<String, ArrayList<Double>> data_coollected) {
		monitoring.data_coollected = data_coollected;
	}


	@Override
	public void run() {
		
		info data = new info();
		HashMap<String, Double> usage = new HashMap<>();
		try {
			usage.put("ram", Double.parseDouble(data.getmemory_bis()));
			// cpu_usage_All sleeps for two seconds, so each run blocks the timer thread at least
			// that long.
			usage.put("cpu", Double.parseDouble(data.cpu_usage_All()));

			data_coollected.get("RAM").add(usage.get("ram"));
			data_coollected.get("CPU").add(usage.get("cpu"));
			

			// A missing property or one that is not a number throws here; the catch prints the
			// stack trace and the run ends.
			if (usage.get("ram") > Double.parseDouble((String) configuration.getAppProps().get("agent_contrainte.mem"))) {
				alerts.put("RAM", (String) configuration.getAppProps().get("agent_contrainte.mem"));
			} else {
				alerts.put("RAM", "good");
			}

			if (usage.get("cpu") > Double.parseDouble((String) configuration.getAppProps().get("agent_contrainte.cpu"))) {
				alerts.put("CPU", (String) configuration.getAppProps().get("agent_contrainte.cpu"));
			} else {
				alerts.put("CPU", "good");
			}
			  if (!alerts.get("RAM").equals("good") || !alerts.get("CPU").equals("good"))
			  { 
				// -----------------------------------SEND ALERTS TO THE MANAGER ---------------------  
			  new Send_passsive_data().send_alerts(); 
			  }
			 
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public static HashMap<String, String> getAlerts() {
		return alerts;
	}

	public static void setAlerts(HashMap<String, String> alerts) {
		monitoring.alerts = alerts;
	}

	
	
	 /**
	  * Replaces both lists with empty ones, dropping every sample collected so far.
	  */
	 static void data_update() { 
		 data_coollected.clear();
			data_coollected.put("RAM", new ArrayList<Double>());
			data_coollected.put("CPU", new ArrayList<Double>());

	 }
	

}
