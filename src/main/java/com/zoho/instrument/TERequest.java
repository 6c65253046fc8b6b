/*
 * Snapshot of one long-running scheduled job that converts to and from an integer-keyed map.
 * TEHandler fills it from a running request, with the custom string as threadPool, the URL as
 * className and the custom field id as jobID. Equality and hashing use only jobID, startTime and
 * threadPool, so two snapshots of the same run collapse in a set even when duration, trace or CPU
 * time differ.
 */
package com.zoho.instrument;

import java.util.HashMap;
import java.util.Map;

public class TERequest{

	String className,threadPool,stackTrace;
	Long startTime,duration,userID,jobID, cpuTime;
	
	/**
	 * Argument order differs from field order: threadPool comes third and className fifth, so
	 * swapping them compiles but mislabels the job.
	 */
	public TERequest(Long startTime,Long duration,String threadPool,Long userID,String className,Long jobID,String stackTrace, Long currentCpuTime) {
		this.startTime=startTime;
		this.duration=duration;
		this.threadPool=threadPool;
		this.userID=userID;
		this.className=className;
		this.jobID=jobID;
		this.stackTrace=stackTrace;
		this.cpuTime = currentCpuTime;
	}
	
	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public String getStackTrace() {
		return stackTrace;
	}

	public void setStackTrace(String stackTrace) {
		this.stackTrace = stackTrace;
	}

	public Long getCpuTime() {
		return cpuTime;
	}
	public void setCpuTime(Long cpuTime) {
		this.cpuTime = cpuTime;
	}
	
	public Long getJobID() {
		return jobID;
	}
	public void setJobID(Long jobID) {
		this.jobID = jobID;
	}
	
	public String getThreadPool() {
		return threadPool;
	}
	public void setThreadPool(String threadPool) {
		this.threadPool = threadPool;
	}
	public Long getStartTime() {
		return startTime;
	}
	public void setStartTime(Long startTime) {
		this.startTime = startTime;
	}
	public Long getDuration() {
		return duration;
	}
	public void setDuration(Long duration) {
		this.duration = duration;
	}
	public Long getUserID() {
		return userID;
	}
	public void setUserID(Long userID) {
		this.userID = userID;
	}

	/**
	 * Map keys shared by getObject and asMap.
	 */
	static class MarshallerTEInfo{
		public static final Integer STARTEDTIME=1;
		public static final Integer THREADPOOLNAME=2;
		public static final Integer CLASSNAME=3;
		public static final Integer USERID=4;
		public static final Integer DURATION=5;
		public static final Integer JOBID=6;
		public static final Integer STACKTRACE=7;
		public static final Integer CPUTIME = 8;
	}
	/**
	 * Missing numeric entries become 0, except CPU time which becomes -1; a missing stack trace
	 * becomes "Not Available" and missing names stay null. Numbers are parsed from their string
	 * form, so an Integer 4500 or the string "4500" both give a duration of 4500.
	 */
	public static TERequest getObject(Map<Integer,Object> map){
			return new TERequest(
			(map.get(MarshallerTEInfo.STARTEDTIME)==null?0:Long.valueOf(map.get(MarshallerTEInfo.STARTEDTIME).toString())),
		    (map.get(MarshallerTEInfo.DURATION)==null?0:Long.valueOf(map.get(MarshallerTEInfo.DURATION).toString())),
		    (String)(map.get(MarshallerTEInfo.THREADPOOLNAME)),
		    (map.get(MarshallerTEInfo.USERID)==null?0:Long.valueOf(map.get(MarshallerTEInfo.USERID).toString())),
		    (String)(map.get(MarshallerTEInfo.CLASSNAME)),
		    (map.get(MarshallerTEInfo.JOBID)==null?0:Long.valueOf(map.get(MarshallerTEInfo.JOBID).toString())),
		    (map.get(MarshallerTEInfo.STACKTRACE)==null?"Not Available":(String)map.get(MarshallerTEInfo.STACKTRACE)),
		    (map.get(MarshallerTEInfo.CPUTIME)==null?-1:Long.valueOf(map.get(MarshallerTEInfo.CPUTIME).toString())));
	}
	/**
	 * Writes all eight keys, null values included; read back through getObject, a null number
	 * becomes 0 (CPU time -1) and a null trace becomes "Not Available".
	 */
	public Map<Integer,Object> asMap() {
		Map<Integer, Object> map=new HashMap<Integer,Object>();
		map.put(MarshallerTEInfo.STARTEDTIME, getStartTime());
		map.put(MarshallerTEInfo.DURATION, getDuration());
		map.put(MarshallerTEInfo.THREADPOOLNAME, getThreadPool());
		map.put(MarshallerTEInfo.USERID, getUserID());
		map.put(MarshallerTEInfo.CLASSNAME, getClassName());
		map.put(MarshallerTEInfo.JOBID, getJobID());
		map.put(MarshallerTEInfo.CPUTIME, getCpuTime());
		map.put(MarshallerTEInfo.STACKTRACE, getStackTrace());
		return map;
	}
	
	/**
	 * Uses the same three fields as equals, keeping the hash consistent with it.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((jobID == null) ? 0 : jobID.hashCode());
		result = prime * result + ((startTime == null) ? 0 : startTime.hashCode());
		result = prime * result + ((threadPool == null) ? 0 : threadPool.hashCode());
		return result;
	}
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		TERequest other = (TERequest) obj;
		if (jobID == null) {
			if (other.jobID != null)
				return false;
		} else if (!jobID.equals(other.jobID))
			return false;
		if (startTime == null) {
			if (other.startTime != null)
				return false;
		} else if (!startTime.equals(other.startTime))
			return false;
		if (threadPool == null) {
			if (other.threadPool != null)
				return false;
		} else if (!threadPool.equals(other.threadPool))
			return false;
		return true;
	}

}
