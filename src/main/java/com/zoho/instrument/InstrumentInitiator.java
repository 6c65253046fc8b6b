/*
 * Reads client instrumentation settings at startup and connects metric transports to
 * MonitoringClient. initiate loads instrument.properties from app.home/conf into the shared
 * tagProperties. It publishes http.port as the client port system property. When the monitoring
 * server address and both ports are set to something other than "default", it creates two UDP
 * clients and starts MonitoringClient. initiateTCPClient instead loads an XML configuration and
 * registers a TCP client for each metric type through a single handshake. Both methods catch every
 * exception and log it, so a failed setup leaves instrumentation off without stopping the caller.
 */
package com.zoho.instrument;

import com.zoho.instrument.sql.SQLHandler;
import com.zoho.instrument.transport.HandShake;
import com.zoho.instrument.transport.UDPClient;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * InstrumentInitiator is used for initializing client side activities.
 */
public class InstrumentInitiator {

	/**
	 * Read once at class load; it is true only when the system property "com.zoho.instrument" is
	 * set to "true", ignoring case.
	 */
	public static boolean instrumentEnabled = Boolean.getBoolean("com.zoho.instrument");
	
	private static Logger logger = Logger.getLogger(InstrumentInitiator.class.getName());
	
		
	/**
	 * Filled by loadProperties and read through getProperty; it stays empty when the file is
	 * missing or unreadable.
	 */
	private static Properties tagProperties = new Properties();

	public static void initiate() throws Exception
	{
		try
		{
			String file=System.getProperty("app.home")+"/conf/instrument.properties";
			loadProperties(file);
			// A missing http.port makes getProperty return null, and System.setProperty then
			// throws; the catch block skips all later setup. InstrumentManager.initialize reads
			// this property to build the local ip:port.
			System.setProperty("com.zoho.instrument.client.port", getProperty("http.port"));

			String ip = getProperty("monitoring-server-ip");
			String portForRequest = getProperty("monitoring-server-port");
			String portForLine = getProperty("monitoring-server-port-timeseries");
			
			// All three values must differ from the literal "default"; otherwise only
			// TimeSeriesDispatcher is started. A missing key gives null here, and the resulting
			// exception is logged.
			if(!ip.equals("default") && !portForRequest.equals("default") && !portForLine.equals("default"))
			{
				StatsClient udpClient_request= new UDPClient();
				udpClient_request.initialize(ip,new Integer(portForRequest));
				// LINE and HISTOGRAM metrics share this client on the timeseries port; REQUEST
				// metrics have their own client.
				StatsClient udpClient_line= new UDPClient();
				udpClient_line.initialize(ip,new Integer(portForLine));
				
				MonitoringClient.setClient(MetricHolder.MetricHolderType.REQUEST,udpClient_request);
				MonitoringClient.setClient(MetricHolder.MetricHolderType.LINE,udpClient_line);
				MonitoringClient.setClient(MetricHolder.MetricHolderType.HISTOGRAM,udpClient_line);
				MonitoringClient.initialize();
			}
			TimeSeriesDispatcher.initialize();
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE,"Exception occured at InstrumentInitiator : Instrumentation has not been enabled",e);
		}
	}
	public static void initiateTCPClient(String mi_domain_name,String appPort) throws Exception
	{
		try
		{
			Configuration.load(System.getProperty("app.home")+"/conf/instrument-configuration.xml",true);
			System.setProperty("com.zoho.instrument.client.port", appPort);
			String localIp = InetAddress.getLocalHost().getHostAddress();
			// For "default" the method returns after the configuration load and the port property
			// are done, so no TCP clients, SQLHandler or dispatcher are started.
			if(mi_domain_name.equals("default"))
				return;
			
			// One handshake object is shared by all five metric-type clients below.
			HandShake handshake = new HandShake(mi_domain_name, "mi", localIp, appPort);
			MonitoringClient.initializeTCPClient(handshake,MetricHolder.MetricHolderType.REQUEST);
			MonitoringClient.initializeTCPClient(handshake,MetricHolder.MetricHolderType.LINE);
			MonitoringClient.initializeTCPClient(handshake,MetricHolder.MetricHolderType.HISTOGRAM);
			MonitoringClient.initializeTCPClient(handshake,MetricHolder.MetricHolderType.QUERY);
			MonitoringClient.initializeTCPClient(handshake,MetricHolder.MetricHolderType.PACKETLOSS);
			
			MonitoringClient.initialize();
			
			SQLHandler.initialize();
			TimeSeriesDispatcher.initialize();
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE,"Exception occurred at initializing : Instrumentation is not enabled",e);
		}
	}
	
	private static void loadProperties(String tagFilePath){
		FileInputStream fis = null;
		try{
			File tagFile = new File(tagFilePath);
			// A missing file is only logged, so every later getProperty call returns null.
			if(!tagFile.exists()){
				logger.log(Level.SEVERE,"instrument.properties property File is not found");
				return;
			}
			fis = new FileInputStream(tagFile);
			tagProperties.load(fis);
		}catch (Exception excp) {
			logger.log(Level.SEVERE, "Exception while loading instrument.properties "+excp);
		}finally{
			try {
				if(fis!=null){
					fis.close();
				}
			} catch (Exception excp) {
				logger.log(Level.INFO,"Exception while closing File input stream after loading tag properties"+excp);
			}
		}
	}
	/**
	 * Returns null for keys absent from the loaded file.
	 */
	public static String getProperty(String key){
		return tagProperties.getProperty(key);
	}
}
