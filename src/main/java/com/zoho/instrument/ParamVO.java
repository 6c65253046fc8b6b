package com.zoho.instrument;

/**
 * One time-series point: the value of a param of a module, entity and category at a time.
 */
public class ParamVO {

	private String moduleName;
	private String param;
	private String entity;
	private String category;
	private long time;
	private double value;

	/**
	 * time is in milliseconds, since TimeSeries rounds it to the minute by 60000; value is a
	 * double so averages keep fractions.
	 */
	public ParamVO(String moduleName, String param, String entity, String category, long time, double value) {
		this.moduleName = moduleName;
		this.param = param;
		this.entity = entity;
		this.category = category;
		this.time = time;
		this.value = value;
	}

	public String getModuleName() {
		return moduleName;
	}

	public String getParam() {
		return param;
	}

	public String getEntity() {
		return entity;
	}

	public String getCategory() {
		return category;
	}

	public long getTime() {
		return time;
	}

	public double getValue() {
		return value;
	}
}
