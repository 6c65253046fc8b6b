/*
 * Checks that values recorded through Stats, FailureTracker, InstrumentTools and TimeSeries come
 * out of TimeSeriesDispatcher.dispatch combined per name and per minute. It also checks that a
 * MetricHolder whose queue is full reports how many items it dropped. Two CapturingClient fields,
 * registered for the LINE and PACKETLOSS holder types, receive what is sent. Each test records its
 * values, then waits until the expected entries show up in what LINE captured.
 */
package com.zoho.instrument;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class TimeSeriesTest {

	/**
	 * Static, so each client is registered once when the class loads and is shared by every test
	 * in it.
	 */
	static CapturingClient lines = CapturingClient.register(MetricHolder.MetricHolderType.LINE);
	static CapturingClient packetLoss = CapturingClient.register(MetricHolder.MetricHolderType.PACKETLOSS);

	/**
	 * Dispatches until a list of StatsVO that holds the param arrives; returns its entries by param.
	 */
	static Map<String, StatsVO> dispatchedStats(CapturingClient lines, String param) throws InterruptedException {
		// The map keeps growing across every list the predicate sees, so entries from earlier
		// lists stay even when the param only arrives in a later one. A later StatsVO with the
		// same name replaces an earlier one.
		Map<String, StatsVO> byParam = new HashMap<String, StatsVO>();
		lines.await(List.class, list -> {
			// Elements of the list that are not StatsVO are skipped.
			for (Object vo : list)
				if (vo instanceof StatsVO)
					byParam.put(((StatsVO) vo).getParamName(), (StatsVO) vo);
			return byParam.containsKey(param);
		}, TimeSeriesDispatcher::dispatch);
		return byParam;
	}

	@Test
	public void statsArriveSummedOrAveraged() throws Exception {
		// One timestamp for every value, so all of them fall in the same minute and merge into one
		// entry per name.
		long time = System.currentTimeMillis();
		// Increments of 2 and 3 on one name are expected to sum to 5 with SUM policy, and in
		// GLOBAL scope although no scope is passed.
		Stats.increment("orders", time, 2L);
		Stats.increment("orders", time, 3L);
		// Meter readings of 10 and 20 in JVM scope are expected as value 30 with count 2 under AVG
		// policy. So the total and the count are kept apart, not a mean of 15.
		Stats.meter(Stats.Scope.JVM, "threads", time, 10L);
		Stats.meter(Stats.Scope.JVM, "threads", time, 20L);
		// One success and one failure on web to db over SQL are read back under names joined with
		// $ and ending in t or f. The success entry holds 1.
		FailureTracker.success("web", "db", "SQL");
		FailureTracker.failed("web", "db", "SQL");
		InstrumentTools.instrument(new String[] {"a", "b"}, new String[] {"c"}, "http", time, 4.0, true, "/x");

		Map<String, StatsVO> stats = dispatchedStats(lines, "orders");
		StatsVO orders = stats.get("orders");
		assertEquals(5.0, orders.getValue(), 0);
		assertEquals(StatsVO.AggregationPolicy.SUM.ordinal(), orders.getAggrType());
		assertEquals(Stats.Scope.GLOBAL.ordinal(), orders.getScope());
		// Times are cut to the start of their minute by integer division and multiplication by
		// 60000 ms; for example 125000 gives 120000.
		assertEquals((time / 60000) * 60000, orders.getTime());
		StatsVO threads = stats.get("threads");
		assertEquals(30.0, threads.getValue(), 0);
		assertEquals(2, threads.getCount());
		assertEquals(StatsVO.AggregationPolicy.AVG.ordinal(), threads.getAggrType());
		assertEquals(Stats.Scope.JVM.ordinal(), threads.getScope());
		assertEquals(1.0, stats.get("web$SQL$db$t").getValue(), 0);
		assertEquals(StatsVO.Space.COMP_FAILURE, stats.get("web$SQL$db$f").getSpace());
		assertEquals(StatsVO.Space.DNSWMS, stats.get("a,b$http$c$f$/x").getSpace());
	}

	@Test
	public void fullQueueReportsPacketLoss() throws Exception {
		TimeSeriesDispatcher.getMetricHolder();
		// QUEUE_SIZE is 1 only while this holder is constructed and is set to 0 right after.
		Configuration.addInConstantsMap(Configuration.Constants.QUEUE_SIZE, 1);
		MetricHolder holder = new MetricHolder(MetricHolder.MetricHolderType.FEATURE_TRACKER);
		Configuration.addInConstantsMap(Configuration.Constants.QUEUE_SIZE, 0);
		// With one slot, "kept" fills the queue and the two later adds are dropped. That gives the
		// count of 2 checked both as the MI_Queue_Full_FEATURE_TRACKER stat and as the packet-loss
		// value.
		holder.addMetrics("kept");
		holder.addMetrics("dropped");
		holder.addMetrics("dropped");
		holder.sendMetricQueueFullStats();

		assertEquals(2.0, dispatchedStats(lines, "MI_Queue_Full_FEATURE_TRACKER").get("MI_Queue_Full_FEATURE_TRACKER").getValue(), 0);
		// Takes the first TSDataContent that arrives and reads only the first ParamVO of its set.
		TSHandler.TSDataContent loss = packetLoss.await(TSHandler.TSDataContent.class, content -> true);
		ParamVO vo = loss.getTsSet().iterator().next();
		assertEquals("FEATURE_TRACKER", vo.getParam());
		assertEquals("ServiceWisePktLoss", vo.getCategory());
		assertEquals(2.0, vo.getValue(), 0);
	}

	@Test
	public void timeSeriesPointsAggregateByPolicy() throws Exception {
		long time = System.currentTimeMillis();
		// Points are kept apart by name and by the fourth argument, so sum/c and sum/other are
		// separate points.
		TimeSeries.sum(new ParamVO("M", "sum", "e", "c", time, 2));
		TimeSeries.sum(new ParamVO("M", "sum", "e", "c", time, 5));
		// Expected results: avg of 2 and 5 gives 3.5, max of 7 and 3 keeps 7, and sum of 2 and 5
		// gives 7.
		TimeSeries.avg(new ParamVO("M", "avg", "e", "c", time, 2));
		TimeSeries.avg(new ParamVO("M", "avg", "e", "c", time, 5));
		TimeSeries.max(new ParamVO("M", "max", "e", "c", time, 7));
		TimeSeries.max(new ParamVO("M", "max", "e", "c", time, 3));
		TimeSeries.sum(new ParamVO("M", "sum", "e", "other", time, 1));

		Map<String, ParamVO> points = JVMetricsTest.dispatchedPoints(lines, TimeSeriesDispatcher::dispatch, "sum/c", "sum/other", "avg/c", "max/c");
		assertEquals(7.0, points.get("sum/c").getValue(), 0);
		assertEquals(1.0, points.get("sum/other").getValue(), 0);
		assertEquals(3.5, points.get("avg/c").getValue(), 0);
		assertEquals(7.0, points.get("max/c").getValue(), 0);
		// Points are cut to the minute start as well, like the StatsVO times above.
		assertEquals((time / 60000) * 60000, points.get("max/c").getTime());
	}
}
