package com.zoho.instrument;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Collects params into a StatsHolder and, once initialized, sends them every minute as one list of
 * StatsVO to the LINE MetricHolder, together with the aggregated TimeSeries points.
 */
public class TimeSeriesDispatcher {

	private static Logger logger = Logger.getLogger(TimeSeriesDispatcher.class.getName());

	/**
	 * Entries are keyed by param and rounded time.
	 */
	private static StatsHolder<String> statsHolder = new StatsHolder<String>();

	private static MetricHolder metricHolder = new MetricHolder(MetricHolder.MetricHolderType.LINE);

	private static Timer timer = null;

	public static void add(String param, long time, double value, StatsVO.AggregationPolicy policy, Stats.Scope scope, StatsVO.Space space) {
		// The policy is stored by its ordinal, which is what StatsVO carries as its aggregation
		// type.
		statsHolder.add(param, time, value, policy.ordinal(), scope, space);
	}

	public static StatsHolder<String> getStatsHolder() {
		return statsHolder;
	}

	public static MetricHolder getMetricHolder() {
		return metricHolder;
	}

	/**
	 * Starts the dispatch timer once; the first run is after 20 s, then every minute.
	 */
	public static synchronized void initialize() {
		if (timer != null) {
			return;
		}
		// Daemon thread, so the timer never keeps the JVM alive on its own.
		timer = new Timer("TimeSeriesDispatcher", true);
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				try {
					dispatch();
				} catch (Throwable exc) {
					logger.log(Level.INFO, "Exception while dispatching time series data", exc);
				}
			}
		}, 20000, 60000);
	}

	/**
	 * Each entry is removed before it is read, so values added later start a fresh entry that the
	 * next run sends.
	 */
	public static void dispatch() {
		List<StatsVO> statsList = new ArrayList<StatsVO>();
		Iterator<Map.Entry<StatsHolder.Key<String>, StatsHolder.Value>> it = statsHolder.map.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<StatsHolder.Key<String>, StatsHolder.Value> entry = it.next();
			it.remove();
			StatsHolder.Value value = entry.getValue();
			StatsVO vo = new StatsVO();
			// Locked so a concurrent add cannot change value and count between the reads.
			synchronized (value) {
				vo.setParamName(entry.getKey().param);
				vo.setScope(value.scope.ordinal());
				vo.setValue(value.value);
				vo.setTime(entry.getKey().roundedTime);
				vo.setAggrType(value.aggr_type);
				vo.setCount(value.count);
				vo.setSpace(value.space.ordinal());
			}
			statsList.add(vo);
		}
		if (!statsList.isEmpty()) {
			metricHolder.addMetrics(statsList);
		}
		// The aggregated points go out on every run, even when there were no stats.
		TSHandler.send();
	}
}
