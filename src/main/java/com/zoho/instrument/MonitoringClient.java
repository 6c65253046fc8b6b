package com.zoho.instrument;

import com.zoho.instrument.MetricHolder.MetricHolderType;
import com.zoho.instrument.transport.HandShake;
import com.zoho.instrument.transport.TCPClient;
import com.zoho.instrument.transport.UDPClient;

import java.util.HashMap;
import java.util.Map;

public class MonitoringClient {

	private static Map<MetricHolderType,StatsClient> clients = new HashMap<MetricHolderType, StatsClient>();
	private static boolean isInitialized=false;

	/**
	 * Runs InstrumentManager.initialize at most once per JVM.
	 */
	public static synchronized void initialize()throws Exception{
		if( !isInitialized ){
			InstrumentManager.initialize();
			isInitialized = true;
		}
	}

	public static synchronized void initializeTCPClient(HandShake handshake, MetricHolderType type) throws Exception{
		TCPClient client = new TCPClient();
		client.setHandShake(handshake);
		client.setMetricType(type);
		client.initialize();
		setClient(type,client);

	}

	public static synchronized void initializeUDPClient(String ip,String port, MetricHolderType type) throws Exception{
		UDPClient client = new UDPClient();
		client.initialize(ip,new Integer(port));
		setClient(type,client);
	}




	public static synchronized void setClient(MetricHolderType type,StatsClient statsClient){
		StatsClient client = clients.get(type);
		// First registration wins; later clients for the same type are ignored, though they have
		// already been initialized.
		if(client == null){
			clients.put(type,statsClient);
		}

	}

	/**
	 * Unsynchronized read of a plain HashMap; returns null until a client of this type is set.
	 */
	public static StatsClient getClient(MetricHolderType type){
		return clients.get(type);
	}

}
