/*
 * Buffers finished metrics per holder type and ships them to the server. Each constructor
 * registers the holder in a static map and starts a daemon Timer whose first run, after 5 seconds,
 * never returns. That makes the timer thread a dedicated consumer that takes from a bounded queue
 * and sends through a lazily fetched StatsClient. Producers call addMetrics. When the queue is
 * full, the item is dropped and counted, and the loss is reported. sendMetricQueueFullStats
 * publishes that count and resets it.
 */
package com.zoho.instrument;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MetricHolder {

	public enum MetricHolderType{
		REQUEST,LINE,HISTOGRAM,FEATURE_TRACKER,QUERY,PACKETLOSS
	}

	private int queue_size = Configuration.getFromConstantMap(Configuration.Constants.QUEUE_SIZE);

	/**
	 * A configured size of 0 falls back to a capacity of 1000.
	 */
	private BlockingQueue<Object> completedRequest = new LinkedBlockingQueue<Object>(queue_size == 0?1000:queue_size);

	private static long start_delay = 5000;
	private static long interval = 100;
	/**
	 * This is a plain HashMap. A second holder of the same type replaces the entry, but the first
	 * holder's sender thread keeps running.
	 */
	private static Map<MetricHolderType,MetricHolder> holderMap = new HashMap<MetricHolderType,MetricHolder>();
	private static Logger logger = Logger.getLogger(MetricHolder.class.getName());

	private AtomicLong currentQueueFull = new AtomicLong();

	private StatsClient client;

	private MetricHolderType holderType;

	private long lastIntimatedTime = 0L;

	public MetricHolder(MetricHolderType type){
		this.holderType=type;
		holderMap.put(type,this);
		startMetricSenderThread(type);
	}

	public static MetricHolder getHolder(MetricHolderType type){
		return holderMap.get(type);
	}

	private void startMetricSenderThread(MetricHolderType type){
		Timer timer = new Timer("metric-sender-"+type.name(), true);
		timer.schedule( new TimerTask() {
			@Override
			public void run() {
				// This loops forever, so the 100 ms period never schedules a second run.
				sendCompletedReqToServer();
			}
		}, start_delay, interval);
	}

	public void addMetrics(Object metrics){
		boolean isadded = completedRequest.offer(metrics);
		if(!isadded){
			currentQueueFull.incrementAndGet();
			// The PACKETLOSS holder's own drops are only counted and are not passed to
			// PacketLossIdentifier.
			if(holderType != MetricHolderType.PACKETLOSS){
				PacketLossIdentifier.sendPacketLoss(holderType);
			}
			// The log message is limited to once every 60,000 ms, while the counter still counts
			// every drop.
			if(System.currentTimeMillis()-lastIntimatedTime>1000*60){
				logger.log(Level.INFO,"Instrumentation Queue is full. size :"+Configuration.getFromConstantMap(Configuration.Constants.QUEUE_SIZE)+". So discarding monitoring of the request");
				lastIntimatedTime = System.currentTimeMillis();
			}
		}
	}

	private void sendCompletedReqToServer(){
		// The outer loop restarts consumption after any Throwable, so one bad metric does not stop
		// the thread.
		while(true){
			try{
				while(true){
					Object metricObject = completedRequest.take();
					marshallAndSend(metricObject);
				}
			}catch(Throwable exc){
				logger.log(Level.INFO,"Exception while taking metrics from queue",exc);
			}
		}
	}

	private void marshallAndSend(Object metrics){

		try{
			StatsClient client=getClient();
			// When no client is registered yet, the metric already taken from the queue is
			// discarded, not re-queued.
			if(client == null){
				return ;
			}

			client.sendDataToServer(metrics);
		}catch(Throwable exc){
			logger.log(Level.INFO,"Exception while sending request metrics to server",exc);
		}
	}





	/**
	 * A non-null client is cached on first success, and a null result is retried on each call.
	 */
	private StatsClient getClient(){
		if(client == null){

			client = MonitoringClient.getClient(holderType);
		}
		return client;
	}

	void sendMetricQueueFullStats() throws Exception{
		// getAndSet(0) reports the drops since the previous call, summed under the SUM aggregation
		// policy.
		long currentQueueFullCount= currentQueueFull.getAndSet(0);
		TimeSeriesDispatcher.add("MI_Queue_Full_"+holderType.name(),System.currentTimeMillis(),currentQueueFullCount, StatsVO.AggregationPolicy.SUM, Stats.Scope.JVM, StatsVO.Space.FRAMEWORK);
	}

}
