package com.zoho.instrument;

import com.zoho.instrument.MetricHolder.MetricHolderType;
import com.zoho.instrument.transport.HandShake;
import com.zoho.instrument.transport.TCPClient;
import com.zoho.instrument.transport.UDPClient;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MonitoringClient {

	private static Map<MetricHolderType,StatsClient> clients = new ConcurrentHashMap<MetricHolderType, StatsClient>();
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
		// a type already registered keeps its client, so no second connection is opened for it
		if(clients.get(type) != null){
			return;
		}
		TCPClient client = new TCPClient();
		client.setHandShake(handshake);
		client.setMetricType(type);
		client.initialize();
		setClient(type,client);

	}

	public static synchronized void initializeUDPClient(String ip,String port, MetricHolderType type) throws Exception{
		if(clients.get(type) != null){
			return;
		}
		UDPClient client = new UDPClient();
		client.initialize(ip,new Integer(port));
		setClient(type,client);
	}




	public static synchronized void setClient(MetricHolderType type,StatsClient statsClient){
		StatsClient client = clients.get(type);
		// First registration wins; later clients for the same type are ignored.
		if(client == null){
			clients.put(type,statsClient);
		}

	}

	/**
	 * Reads the concurrent map without the class lock; returns null until a client of this type is
	 * set.
	 */
	public static StatsClient getClient(MetricHolderType type){
		return clients.get(type);
	}

}
