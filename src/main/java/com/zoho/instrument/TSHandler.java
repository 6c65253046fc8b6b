package com.zoho.instrument;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Sends the aggregated TimeSeries points of each metric type to that type's MetricHolder, and maps
 * a point to and from its integer keyed form.
 */
public class TSHandler {

	/**
	 * Keys of the map form; asMap and getObject must use the same ones.
	 */
	static final Integer MODULE = 1;
	static final Integer PARAM = 2;
	static final Integer ENTITY = 3;
	static final Integer CATEGORY = 4;
	static final Integer TIME = 5;
	static final Integer VALUE = 6;

	/**
	 * LINE points go to TimeSeriesDispatcher's holder, PACKETLOSS points to PacketLossIdentifier's.
	 */
	static void send() {
		// getTypes is a live view, so a type added during send may only be sent on the next run.
		for (MetricHolder.MetricHolderType type : TimeSeries.getTypes()) {
			Set<ParamVO> set = TimeSeries.drain(type);
			// A type with nothing collected since the last drain sends nothing.
			if (!set.isEmpty()) {
				MetricHolder.getHolder(type).addMetrics(new TSDataContent(set));
			}
		}
	}

	public static Map<Integer, Object> asMap(ParamVO vo) {
		Map<Integer, Object> map = new HashMap<Integer, Object>();
		map.put(MODULE, vo.getModuleName());
		map.put(PARAM, vo.getParam());
		map.put(ENTITY, vo.getEntity());
		map.put(CATEGORY, vo.getCategory());
		map.put(TIME, vo.getTime());
		map.put(VALUE, vo.getValue());
		return map;
	}

	/**
	 * Missing numbers become 0; the value is read through toString, so an integer or a double both
	 * load.
	 */
	public static ParamVO getObject(Map<Integer, Object> map) {
		return new ParamVO((String) map.get(MODULE), (String) map.get(PARAM), (String) map.get(ENTITY), (String) map.get(CATEGORY),
				(map.get(TIME) == null ? 0 : Long.valueOf(map.get(TIME).toString())),
				(map.get(VALUE) == null ? 0 : Double.valueOf(map.get(VALUE).toString())));
	}

	public static class TSDataContent {
		private Set<ParamVO> tsSet;
		/**
		 * 0 until setPort is called.
		 */
		private int port;

		public TSDataContent(Set<ParamVO> tsSet) {
			this.tsSet = tsSet;
		}

		public Set<ParamVO> getTsSet() {
			return tsSet;
		}

		public void setPort(int port) {
			this.port = port;
		}

		public int getPort() {
			return port;
		}
	}
}
