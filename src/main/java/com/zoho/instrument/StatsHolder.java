/*
 * Aggregates numeric samples into a concurrent map, one Value per parameter, time bucket, service
 * id and space. Each add either creates the Value or adds to the existing one, summing both value
 * and count so a later reader can take a sum or an average.
 */
package com.zoho.instrument;

import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

public class StatsHolder<K> {
	
	/**
	 * Service id used by the scope-based add.
	 */
	private static final Long UNKNOWN_SERVICE_ID = new Long(0);
	public ConcurrentHashMap<Key<K>,Value> map = new ConcurrentHashMap<Key<K>,Value>();
    
	public void add(K param , long time , double d, int aggr_type, int count, Long serviceID){
		add(param,time,d,aggr_type,null,count,StatsVO.Space.SERVICE,serviceID);
	}
	
	public void add(K param , long time , double d, int aggr_type, Stats.Scope scope, StatsVO.Space space){
		add(param,time,d,aggr_type,scope,1, space, UNKNOWN_SERVICE_ID);
	}
	
	/**
	 * Times are rounded down to the start of their local-time minute unless the policy is NONE;
	 * with offset 0, time 125000 becomes 120000.
	 */
	private void add(K param , long time , double d, int aggr_type, Stats.Scope scope, int count, StatsVO.Space space, Long serviceID){
		
		Key<K> key=null;
		int offset = TimeZone.getDefault().getOffset( System.currentTimeMillis() );
		if( aggr_type != StatsVO.AggregationPolicy.NONE.ordinal() ){
			time=(( (time+offset)/(60*1000) )* 60 *1000) -offset;//Rounding it to out of mins
		}
		key = new Key<K>(param, time, serviceID, space.ordinal());
		Value value = new Value(aggr_type);
		value.scope = scope;
		value.space= space;
		// putIfAbsent makes concurrent adders share one Value; a new Value that loses the race is
		// dropped.
		Value prevValue=map.putIfAbsent(key,value);
		value=(prevValue==null)?value:prevValue;
		
		// The += on the shared Value is not atomic, so it is guarded by the Value's lock.
		synchronized (value) {
			
			value.value+=d;
			value.count+=count;
		}	
	}
	
	public static class Value{
		public double value;
		public int count;
		public int aggr_type;
		public Stats.Scope scope;
		public StatsVO.Space space;
		public Value(int aggr_type) {
			this.aggr_type=aggr_type;
		}
		@Override
		public String toString() {
			return "Value [value=" + value + ", count=" + count
					+ "]";
		}
		
		
	}
	
	public static class Key<K> {
		public K param;
		public long roundedTime;
		public Long serviceID;
		public int space;
		public Key(K param , long time,Long serviceID, int space) {
			super();
			this.param = param;
			this.roundedTime = time;
			this.serviceID = serviceID;
			this.space = space;
		}
		@Override
		public String toString() {
			return "Key [param=" + param + ", roundedTime=" + roundedTime
					+ "]";
		}
		@Override
		public int hashCode() {
			// Sums the param hash, bucket time and space, then truncates to int.
			return (int) (param.hashCode() + roundedTime + space);
		}
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			Key other = (Key) obj;
			if (param == null) {
				if (other.param != null)
					return false;
			} else if (!param.equals(other.param) || !serviceID.equals(other.serviceID) )
				return false;
			if (roundedTime != other.roundedTime)
				return false;
			if (space != other.space)
				return false;
			return true;
		}
		
		
	}
}
