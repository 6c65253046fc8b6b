/*
 * What a host application does with the library: start it over TCP or UDP, run two requests with
 * their calls (the second fails) and an outgoing HTTP call, record a few stats, then give the
 * senders and the time-series flush time before exiting.
 *
 *   java ... example/InstrumentExample.java tcp|udp STAND_IN_HTTP_PORT
 */
import com.zoho.instrument.InstrumentInitiator;
import com.zoho.instrument.InstrumentManager;
import com.zoho.instrument.Stats;
import com.zoho.instrument.common.KafkaCall;
import com.zoho.instrument.sql.SQLCall;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class InstrumentExample {

	public static void main(String[] args) throws Exception {
		// Anything other than "tcp" takes the default start; args[1] is also the port in the TCP
		// address.
		if (args[0].equals("tcp"))
			InstrumentInitiator.initiateTCPClient("127.0.0.1:" + args[1], "8080");
		else
			InstrumentInitiator.initiate();
		order("/orders/1", false, args[1]);
		// The second request ends its call with an exception and makes no HTTP call.
		order("/orders/2", true, args[1]);
		Stats.increment("orders.placed", 2L);
		Stats.meter(Stats.Scope.JVM, "cart.size", System.currentTimeMillis(), 3L);
		// 25 s outlasts the 20 s before the first run of the TimeSeriesDispatcher timer, so the
		// stats above can be flushed before exit.
		Thread.sleep(25000);
		System.exit(0);
	}

	static void order(String url, boolean fail, String httpPort) throws Exception {
		InstrumentManager.startInstrumentation();
		InstrumentManager.getCurrentRequest().setURL(url);
		SQLCall sql = SQLCall.newInstance("select * from orders where id = ?", "127.0.0.1", 1L, null);
		sql.start();
		sql.complete();
		KafkaCall kafka = new KafkaCall();
		kafka.start();
		if (fail)
			kafka.complete(new IOException("broker unavailable"));
		else
			kafka.complete();
		// Without the agent, "/orders/1" is 9 characters and costs 900.
		System.out.println(url + " costs " + price(url));
		if (!fail)
			try (InputStream in = new URL("http://127.0.0.1:" + httpPort + "/price").openStream()) {
				in.readAllBytes();
			}
		// The request is completed before instrumentation is finished for this thread.
		InstrumentManager.getCurrentRequest().complete();
		InstrumentManager.finishInstrumentation();
	}

	/**
	 * Rewritten by the agent when it runs with conf/bci.xml.
	 */
	static long price(String url) {
		return url.length() * 100L;
	}
}
