package com.zoho.instrument;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Aggregates time-series points per metric type and per module, param, entity, category and
 * minute, by the policy they are added with: SUM adds, AVG keeps the sum and the count, MAX keeps
 * the largest value. TSHandler.send drains them.
 */
public class TimeSeries {

	/**
	 * Keyed by type, then by the list of module, param, entity, category and minute; lists compare
	 * element by element, so equal fields share one entry.
	 */
	private static ConcurrentHashMap<MetricHolder.MetricHolderType, ConcurrentHashMap<List<Object>, Value>> typeVsPoints = new ConcurrentHashMap<MetricHolder.MetricHolderType, ConcurrentHashMap<List<Object>, Value>>();

	public static void sum(ParamVO vo) {
		sum(vo, MetricHolder.MetricHolderType.LINE);
	}

	public static void sum(ParamVO vo, MetricHolder.MetricHolderType type) {
		add(vo, type, StatsVO.AggregationPolicy.SUM);
	}

	public static void avg(ParamVO vo) {
		add(vo, MetricHolder.MetricHolderType.LINE, StatsVO.AggregationPolicy.AVG);
	}

	public static void max(ParamVO vo) {
		add(vo, MetricHolder.MetricHolderType.LINE, StatsVO.AggregationPolicy.MAX);
	}

	private static void add(ParamVO vo, MetricHolder.MetricHolderType type, StatsVO.AggregationPolicy policy) {
		// A type's map is created on its first point and stays afterwards.
		ConcurrentHashMap<List<Object>, Value> points = typeVsPoints.computeIfAbsent(type, t -> new ConcurrentHashMap<List<Object>, Value>());
		// Example: points at 125 000 ms and 170 000 ms both fall in the minute starting at 120 000.
		long minute = (vo.getTime() / 60000) * 60000;
		List<Object> key = Arrays.<Object>asList(vo.getModuleName(), vo.getParam(), vo.getEntity(), vo.getCategory(), minute);
		// putIfAbsent makes concurrent adders share one Value; the fresh one is discarded when an
		// entry exists.
		Value value = new Value(policy);
		Value prevValue = points.putIfAbsent(key, value);
		value = (prevValue == null) ? value : prevValue;
		// The stored policy decides, so the first add for a key fixes its policy even if later
		// adds use another.
		synchronized (value) {
			if (value.policy == StatsVO.AggregationPolicy.MAX) {
				// The first value is taken as is, so negative values are not compared against the
				// default 0.
				value.value = value.count == 0 ? vo.getValue() : Math.max(value.value, vo.getValue());
			} else {
				value.value += vo.getValue();
			}
			// Counted for every policy but used only for AVG; for example, values 2 and 4 drain as
			// 3.
			value.count++;
		}
	}

	/**
	 * Removes and returns the points of one type, an average as sum over count.
	 */
	static Set<ParamVO> drain(MetricHolder.MetricHolderType type) {
		Set<ParamVO> set = new HashSet<ParamVO>();
		ConcurrentHashMap<List<Object>, Value> points = typeVsPoints.get(type);
		if (points == null) {
			return set;
		}
		Iterator<Map.Entry<List<Object>, Value>> it = points.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<List<Object>, Value> entry = it.next();
			// Removed before it is read, so later adds start a fresh entry that the next drain
			// returns.
			it.remove();
			List<Object> key = entry.getKey();
			Value value = entry.getValue();
			synchronized (value) {
				double result = value.policy == StatsVO.AggregationPolicy.AVG ? value.value / value.count : value.value;
				set.add(new ParamVO((String) key.get(0), (String) key.get(1), (String) key.get(2), (String) key.get(3), (Long) key.get(4), result));
			}
		}
		return set;
	}

	/**
	 * A live key set of the map, not a copy.
	 */
	static Set<MetricHolder.MetricHolderType> getTypes() {
		return typeVsPoints.keySet();
	}

	private static class Value {
		StatsVO.AggregationPolicy policy;
		double value;
		int count;

		Value(StatsVO.AggregationPolicy policy) {
			this.policy = policy;
		}
	}
}
