/*
 * Holds one usage record: the zuid, sasID and orgID ids, plan, feature name and path, client and
 * browser details, free key/value params and a hit count, with its time floored to the start of a
 * minute. Equality covers the ids, plan, minute, feature name, path and the params string built by
 * addParam. So records for the same feature, ids and minute compare equal, while hit() raises the
 * atomic count. asMap and loadValues turn a record into, and back from, a map keyed by the integer
 * codes in the nested holder class. isCompressable answers false only for the params key.
 */
package com.zoho.instrument.ma;

import com.zoho.instrument.CompressVO;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

public class TrackerData implements CompressVO
{
	
	/**
	 * Numeric ids; loadValues sets each to 0 when its key is absent.
	 */
	private long  zuid, sasID, orgID ;
	/**
	 * Descriptive fields default to "unknown". uniqueID instead accumulates one "name:value "
	 * piece per addParam call and is what equals compares.
	 */
	private String paymentPlan = "unknown", clientIP  = "unknown", featureName  = "unknown",path  = "unknown",browser  = "unknown",os  = "unknown",device  = "unknown",browser_version  = "unknown",noOfUsers  = "unknown", emailAddress  = "unknown",addOn  = "unknown",region  = "unknown",userType   = "unknown", uniqueID ="" ;
	/**
	 * time is the start of the minute the record belongs to. actualTime keeps exact milliseconds
	 * and plays no part in equality.
	 */
	private long time,actualTime ;
	/**
	 * Atomic so hit() can be called from several threads without losing increments.
	 */
	private AtomicInteger count = new AtomicInteger(0) ;
	private Map <String,String> params = new HashMap<String,String>() ;
	
	
	public TrackerData()
	{
		
	}
	public TrackerData(String featureName , String path)
	{
		this.featureName  = featureName  ;
		this.path = path ;
		// actualTime takes this reading. setTime ignores its argument and reads the clock again,
		// so the two values come from separate readings.
		Long currentTime = System.currentTimeMillis() ;
		setActualTime(currentTime);
		setTime(currentTime);
	}
	
	
	/**
	 * Builds uniqueID in call order, so the same params added in another order give a different
	 * string and the records are not equal. Repeating a name appends it twice, while the map keeps
	 * only the last value.
	 */
	public void addParam(String paramName, String paramValue)
	{
		uniqueID += paramName + ":" + paramValue + " ";
		this.params.put(paramName, paramValue);
	}
	
	
	private void setFeatureName(String name)
	{
		this.featureName  = name;
	}
	
	private void setPath(String path)
	{
		this.path = path ;
	}
	
	public void hit()
	{
		this.count.incrementAndGet();
	}
	
	public String getDate()
	{
		// Formats the minute bucket as a calendar day in the JVM's default time zone.
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date(this.time));
	}
	
	
	public String getBrowser() {
		return browser;
	}
	public void setBrowser(String browser) {
		this.browser = browser;
	}
	
	public String getBrowser_version() {
		return browser_version;
	}
	public void setBrowserVersion(String browser_version) {
		this.browser_version = browser_version;
	}
	
	public String getOs() {
		return os;
	}
	public void setOs(String os) {
		this.os = os;
	}
	public String getDevice() {
		return device;
	}
	public void setDevice(String device) {
		this.device = device;
	}
	public long getTime() {
		return time;
	}
	
	public void setRemoteAddress(String ip) {
		this.clientIP = ip;
	}
	
	public String getRemoteAddress() {
		return clientIP;
	}
	
	public void setTime(long time ) {
		// The argument is discarded: the current clock replaces it before flooring.
		time = System.currentTimeMillis() ;
		int offset = TimeZone.getDefault().getOffset(System.currentTimeMillis());
		// Floors to the start of the local minute. With offset 0, a time of 125,000 ms gives
		// 125,000 / 60,000 = 2, times 60,000 = 120,000. Adding the offset first and subtracting it
		// afterwards keeps the floor on local minute boundaries.
		this.time = (((time+offset)/(1000*60))*60*1000)-offset ;
	}
	
	public void setCustomTime(long time ) {
		// Same minute flooring as setTime, applied to the given instant with the offset in force
		// at that instant.
		int offset = TimeZone.getDefault().getOffset(time );
		this.time = (((time+offset)/(1000*60))*60*1000)-offset ;
	}
	public void setActualTime(long time)
	{
		this.actualTime = time ;
	}
	public long getActualTime()
	{
		return this.actualTime ;
	}
	
	public long getZuid() {
		return zuid;
	}
	public void setZuid(long zuid) {
		this.zuid = zuid;
	}
	public long getSasID() {
		return sasID;
	}
	public void setSasID(long sasID) {
		this.sasID = sasID;
	}
	public long getOrgID() {
		return orgID;
	}
	public void setOrgID(long orgID) {
		this.orgID = orgID;
	}
	public String getPaymentPlan() {
		return paymentPlan;
	}
	public void setPaymentPlan(String paymentPlan) {
		this.paymentPlan = paymentPlan;
	}

	public String getEmailAddress() {
		return emailAddress;
	}
	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}
	public String getNoOfUsers() {
		return noOfUsers;
	}
	public void setNoOfUsers(String noOfUsers) {
		this.noOfUsers = noOfUsers;
	}
	
	public String getAddOn() {
		return addOn;
	}
	public void setAddOn(String addOn) {
		this.addOn = addOn;
	}
	
	public String getRegion() {
		return region;
	}
	public void setRegion(String region) {
		this.region = region;
	}
	
	public String getUserType() {
		return userType;
	}
	public void setUserType(String userType) {
		this.userType = userType;
	}
	
	/**
	 * Replaces the counter outright; only loadValues calls it, to restore a stored count.
	 */
	private void setCount(int value)
    {
       this.count = new AtomicInteger(value) ;
    }
	@Override
	public int hashCode() {
		// Hashes the same fields equals compares, except that params stands in for uniqueID. The
		// null test on uniqueID only decides whether params contributes.
		final int prime = 31;
		int result = 1;
		result = prime * result + (int) (orgID ^ (orgID >>> 32));
		result = prime * result + ((uniqueID == null) ? 0 : params.hashCode());
		result = prime * result + ((paymentPlan == null) ? 0 : paymentPlan.hashCode());
		result = prime * result + (int) (sasID ^ (sasID >>> 32));
		result = prime * result + (int) (time ^ (time >>> 32));
		result = prime * result
				+ ((featureName  == null) ? 0 : featureName.hashCode());
		result = prime * result + ((path == null) ? 0 : path.hashCode());
		result = prime * result + (int) (zuid ^ (zuid >>> 32));
		return result;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		} 
		TrackerData other = (TrackerData) obj;
		if (this.orgID != other.orgID) {
			return false;
		} 
		if (!this.paymentPlan.equals(other.paymentPlan)) {
			return false;
		} 
		if (this.sasID != other.sasID) {
			return false;
		} 
		if (this.time != other.time) {
			return false;
		} 
		if (!this.featureName.equals(other.featureName)) {
			return false;
		} 
		if (!this.path.equals(other.path)) {
			return false;
		} 
		if (this.zuid != other.zuid) {
			return false;
		}
		if (!this.uniqueID.equals(other.uniqueID)) 
		{
			return false;
		}
		return true;
	}

	public String getFeatureName()
	{
		return this.featureName ;
	}
	
	public String getFeatureURL()
	{
		return this.path ;
	}
	
	public Map <String,String> getParams()
	{
		return this.params ;
	}
	public int getCount()
	{
		return this.count.get() ;
	}
	static class TrackerDataMarsherUtil
	{
		/**
		 * Integer codes used as keys in the asMap and loadValues maps; a stored map can only be
		 * read back while these numbers stay the same.
		 */
		static final	Integer ZUID = 1,SASID = 2,CLIENT_IP = 3,PLAN = 4,FEATURE_NAME = 5,PATH = 6,ORG_ID = 7, PARAMS = 8, COUNT=9, TIME = 10, BROWSER_VERSION = 11, BROWSER = 12, DEVICE = 13, OS = 14 , EMAILADDRESS = 15 , ADDON = 16 , NO_OF_USERS = 17, REGION = 18, USER_TYPE = 19  ,ACTUAL_TIME =20;
	}
	
	@SuppressWarnings("unchecked")
	public void loadValues(@SuppressWarnings("rawtypes") Map map)
	{
		// Numbers are parsed from toString, so a Long, Integer or String value all load; missing
		// ids and times become 0.
		this.setZuid(map.get(TrackerDataMarsherUtil.ZUID) == null ? (0) : Long.valueOf( map.get(TrackerDataMarsherUtil.ZUID).toString()));
		this.setSasID(map.get(TrackerDataMarsherUtil.SASID) == null ? (0) : Long.valueOf( map.get(TrackerDataMarsherUtil.SASID).toString()));
		this.setOrgID(map.get(TrackerDataMarsherUtil.ORG_ID) == null ? (0) : Long.valueOf( map.get(TrackerDataMarsherUtil.ORG_ID).toString()));
		this.setPaymentPlan(map.get(TrackerDataMarsherUtil.PLAN) == null ? "unknown" :map. get(TrackerDataMarsherUtil.PLAN).toString());
		// These six keys have no fallback and must map to non-null values, which asMap writes
		// whenever the fields themselves are non-null.
		this.setFeatureName(map.get(TrackerDataMarsherUtil.FEATURE_NAME).toString() );
		this.setPath(map.get(TrackerDataMarsherUtil.PATH).toString() );
		this.setRemoteAddress(map.get(TrackerDataMarsherUtil.CLIENT_IP).toString());
		this.setOs(map.get(TrackerDataMarsherUtil.OS).toString());
		this.setDevice(map.get(TrackerDataMarsherUtil.DEVICE).toString());
		this.setBrowser(map.get(TrackerDataMarsherUtil.BROWSER).toString());
		this.setBrowserVersion(map.get(TrackerDataMarsherUtil.BROWSER_VERSION) == null ? "unknown" : map.get(TrackerDataMarsherUtil.BROWSER_VERSION).toString());
		this.setEmailAddress(map.get(TrackerDataMarsherUtil.EMAILADDRESS) == null ? "unknown" : map.get(TrackerDataMarsherUtil.EMAILADDRESS).toString());
		this.setAddOn(map.get(TrackerDataMarsherUtil.ADDON) == null ? "unknown" : map.get(TrackerDataMarsherUtil.ADDON).toString());
		this.setNoOfUsers(map.get(TrackerDataMarsherUtil.NO_OF_USERS) == null ? "unknown" : map.get(TrackerDataMarsherUtil.NO_OF_USERS).toString());
		this.setRegion(map.get(TrackerDataMarsherUtil.REGION) == null ? "unknown" : map.get(TrackerDataMarsherUtil.REGION).toString());
		this.setUserType(map.get(TrackerDataMarsherUtil.USER_TYPE) == null ? "unknown" : map.get(TrackerDataMarsherUtil.USER_TYPE).toString());
		// setCustomTime keeps the stored minute, where setTime would take the current one.
		this.setCustomTime(map.get(TrackerDataMarsherUtil.TIME) == null ? (0) : Long.valueOf( map.get(TrackerDataMarsherUtil.TIME).toString()));
		this.setActualTime(map.get(TrackerDataMarsherUtil.ACTUAL_TIME) == null ? (0) : Long.valueOf( map.get(TrackerDataMarsherUtil.ACTUAL_TIME).toString()));
		// Restores the stored count by replacing the counter, not by calling hit().
		this.setCount(map.get(TrackerDataMarsherUtil.COUNT) == null ? (0) : Integer.valueOf(map.get(TrackerDataMarsherUtil.COUNT).toString()) );
	
		// The params value must be a HashMap. Each entry goes through addParam, so uniqueID is
		// rebuilt in the map's iteration order and appended to whatever this record already held.
		HashMap<String,String> pMap = map.get(TrackerDataMarsherUtil.PARAMS) == null ? new HashMap<String, String>() : (HashMap)map.get(TrackerDataMarsherUtil.PARAMS);
		Set <String> pSet = pMap.keySet();
		for(String key : pSet)
		{
			this.addParam(key, pMap.get(key));
		}
	}
	
	public Map<Integer, Object> asMap() {
		Map<Integer, Object> map = new HashMap<Integer, Object>();
		// PARAMS gets the live params map rather than a copy, and COUNT gets a plain int. uniqueID
		// is left out because loadValues rebuilds it from the params.
		map.put(TrackerDataMarsherUtil.ZUID, this.zuid);
		map.put(TrackerDataMarsherUtil.SASID, this.sasID);
		map.put(TrackerDataMarsherUtil.ORG_ID, this.orgID);
		map.put(TrackerDataMarsherUtil.PLAN, this.paymentPlan);
		map.put(TrackerDataMarsherUtil.FEATURE_NAME, this.featureName);
		map.put(TrackerDataMarsherUtil.PATH, this.path);
		map.put(TrackerDataMarsherUtil.CLIENT_IP, this.clientIP);
		map.put(TrackerDataMarsherUtil.TIME, this.time);
		map.put(TrackerDataMarsherUtil.ACTUAL_TIME, this.actualTime);
		map.put(TrackerDataMarsherUtil.COUNT, this.count.get());
		map.put(TrackerDataMarsherUtil.PARAMS, this.params);
		map.put(TrackerDataMarsherUtil.OS, this.os);
		map.put(TrackerDataMarsherUtil.DEVICE, this.device);
		map.put(TrackerDataMarsherUtil.BROWSER, this.browser);
		map.put(TrackerDataMarsherUtil.BROWSER_VERSION, this.browser_version);
		map.put(TrackerDataMarsherUtil.EMAILADDRESS, this.emailAddress);
		map.put(TrackerDataMarsherUtil.ADDON, this.addOn);
		map.put(TrackerDataMarsherUtil.NO_OF_USERS, this.noOfUsers);
		map.put(TrackerDataMarsherUtil.REGION, this.region);
		map.put(TrackerDataMarsherUtil.USER_TYPE, this.userType);
		return map;
	}
	
	public boolean isCompressable(Integer key)
	{
		// Only the params key answers false; every other code, including unknown ones, answers
		// true.
		if(TrackerDataMarsherUtil.PARAMS == key)
		{
			return false;
		}
		return true;
	}
	@Override
	public Map getValueMap() {
		return null;
	}
		
	public String toString()
	{
		// Leaves out time, actualTime and uniqueID.
		return "Name : " +this.featureName+" Path" +this.path +" ZUID : "+this.zuid+" ORGID : " +this.orgID+" SASID : "+this.sasID + " Browser :" + this.browser + " Browser Version: " + this.browser_version + " CLIENT_IP : "+this.clientIP + " Payment Plan : " + this.paymentPlan + " os : "+ this.os + " Device : " + this.device + " Email: " + this.emailAddress + " ADDON :" +this.addOn + " NO_OF_USERS : " + this.noOfUsers + " Region :" + this.region + " User Type - " + this.userType  +" Keys : "+this.params.toString() + " count is : "+ this.count.get() ;
	}

}
