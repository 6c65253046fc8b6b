/*
 * Carries one statistic as an integer-keyed map of parameter name, scope, value, time, aggregation
 * policy, count and space, exposed whole through getValueMap; the typed accessors read and write
 * its entries. Only the parameter name is reported as compressible.
 */
package com.zoho.instrument;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class StatsVO implements CompressVO{
	/**
	 * Keys into valueMap; each accessor uses the entry under its key.
	 */
	public static final Integer PARAM = 1;
	public static final Integer SCOPE = 2;
	public static final Integer VALUE = 3;
	public static final Integer TIME = 4;
	public static final Integer AGGREGATION_POLICY = 5;
	public static final Integer COUNT = 6;
	public static final Integer SPACE = 7;

	Map<Integer,Object> valueMap= new HashMap<Integer, Object>();
	private static Set<Integer> payLoadEntries = new HashSet<Integer>();
	
	static {
		payLoadEntries.add( PARAM );
	}
	private static Space[] spaceArray = Space.values();


	public enum AggregationPolicy{		
		SUM,AVG,NONE, MAX, MIN;
	}
	public enum Space {
		SERVICE, FRAMEWORK, COMP_FAILURE, SLOWNESS, NEW_COMP_FAILURE, DNSWMS, COMP_SLOWNESS, COMP_RX, COMP_TX;
	}


	public String getParamName() {
		return (String)valueMap.get(PARAM);
	}

	public void setParamName(String paramName) {
		valueMap.put(PARAM, paramName);
	}

	public int getScope() {
		// Unboxes directly, so SCOPE must be set before this is called.
		return (Integer)valueMap.get(SCOPE);
	}

	public void setScope(Integer scopeValue) {
		valueMap.put(SCOPE, scopeValue);
	}

	public double getValue() {
		// Parsing the string form accepts any stored number type, so an Integer 5 reads as 5.0.
		return Double.valueOf( valueMap.get(VALUE).toString() );
	}

	public void setValue(double value) {
		valueMap.put(VALUE, value);
	}

	public long getTime() {
		return Long.valueOf( valueMap.get(TIME).toString() );
	}

	public void setTime(long time) {
		valueMap.put(TIME, time);
	}
	
	public void setAggrType(int aggregationPolicy) {
		valueMap.put(AGGREGATION_POLICY, aggregationPolicy);
	}

	public int getAggrType() {
		// An absent policy reads as SUM.
		return valueMap.get(AGGREGATION_POLICY) == null ? AggregationPolicy.SUM.ordinal() : (Integer) valueMap.get(AGGREGATION_POLICY);
	}
	
	public void setCount(int count) {
		valueMap.put(COUNT, count);
	}

	/**
	 * An absent count reads as 1, one sample.
	 */
	public int getCount() {
		return valueMap.get(COUNT) == null ? 1 : (Integer) valueMap.get(COUNT);
	}

	@Override
	public boolean isCompressable(Integer key) {
		return payLoadEntries.contains(key);
	}
	@Override
	public Map getValueMap() {
		return valueMap;
	}

	public void setSpace(int space) {
		valueMap.put(SPACE, space);
	}
	
	public Space getSpace() {
		// The stored ordinal indexes the cached Space array; absent reads as 0, which is SERVICE.
		int ordinal = valueMap.get(SPACE) == null ? 0 : (Integer) valueMap.get(SPACE);
		return spaceArray[ordinal];
	}

	@Override
	public String toString() {
		return valueMap.toString();
	}
}
