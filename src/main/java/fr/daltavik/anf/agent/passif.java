/*
 * The constructor starts two timers, one for monitoring and one for sending; onPause cancels both.
 * onPause uses the static fields the constructor sets, so it needs a passif built first.
 */
package fr.daltavik.anf.agent;

import java.util.Timer;

public class passif {

	static Timer myTimer;
	static Timer send_data;

	public passif() {
		
		monitoring data= new monitoring();
		Send_passsive_data send = new Send_passsive_data();
		myTimer = new Timer();
		send_data = new Timer();

		// The 1 ms period is shorter than the two-second run time, so sampling runs back to back.
		myTimer.scheduleAtFixedRate(data, 0, 1);
		// The refresh period is in seconds and is turned into timer milliseconds.
		send_data.scheduleAtFixedRate(send, 0, Integer.valueOf((String) configuration.getAppProps().get("agent.refresh_period")) * 1000);

	
	}

	public static void onPause() {
		myTimer.cancel();
		send_data.cancel();

	}

	
	
	
	
}
