/*
 * Reads an XML instrumentation configuration from a URL and copies its settings into the shared
 * Configuration maps. scan parses the whole document first and then calls visitDocument, which
 * checks the root and hands each recognised child element to its own visitor. Request elements
 * each build one map that is registered under a request type, while Constants attributes, and the
 * instrument-needed attribute of Request, go into the global constants map one key at a time. Any
 * failure while visiting reaches the caller as an IllegalArgumentException.
 */
package com.zoho.instrument;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

class ConfigurationScanner {

	/**
	 * Holds the parsed tree between scan and visitDocument; visitDocument reads it, so it must run
	 * only after scan has set it.
	 */
	Document document ;

	void scan(URL fileURL) throws Exception {
		InputStream inputStream= fileURL.openStream();
		DocumentBuilderFactory factory= DocumentBuilderFactory.newInstance();
		factory.setValidating(true);
		// DTD validation stays on, but external general entities are not resolved
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		DocumentBuilder builder = factory.newDocumentBuilder() ;
		document = builder.parse(new InputSource(inputStream));
		// Visiting starts only after the whole file has been parsed, so a malformed file fails
		// inside parse before any configuration is stored.
		visitDocument() ;
	}

	void visitDocument() {

		Element element = document.getDocumentElement() ;

		// Only a root named exactly "instrumentation" is accepted; any other root ends in the
		// exception below.
		if (element != null && element.getTagName().equals("instrumentation") ) {

			try {
				visitElement_instrumentation(element) ;
				return ;
			}
			catch (Exception e) {
				// Every failure from the visitors, such as a bad number or a size over its limit,
				// reaches the caller wrapped in an IllegalArgumentException.
				throw new IllegalArgumentException(e) ;
			}
		}
		throw new IllegalArgumentException("Unknown element :: " + element.getTagName()) ;

	}

	/**
	 * Walks direct children only, in document order, and dispatches on exact, case-sensitive tag
	 * names; other tags are ignored, and a tag that appears twice is visited twice.
	 */
	void visitElement_instrumentation(Element element) throws Exception {
		NodeList nodes = element.getChildNodes() ;

		for(int i=0 ; i < nodes.getLength() ; i++) {

			Node node = nodes.item(i) ;
			// Text, whitespace and comment nodes between elements are skipped, so the cast below
			// only ever sees elements.
			if (node.getNodeType() != Node.ELEMENT_NODE)
				continue ;

			Element selement = (Element) node ;

			if (selement.getTagName().equals("Monitoring-Server")) {
				visitElement_server(selement) ;
			}
			else if (selement.getTagName().equals("Request")) {
				visitElement_request(selement) ;
			}
			else if (selement.getTagName().equals("Constants")) {
				visitElement_constants(selement) ;
			}
		}
	}

	/************* Server Tag *******************/
	void visitElement_server(Element element) throws Exception {

		NamedNodeMap attribute = element.getAttributes();

		for (int i = 0 ; i < attribute.getLength() ; i++) {

			Attr attr = (Attr) attribute.item(i) ;

			if (attr.getName().equals("ip")) {

			String  host = attr.getValue();

			}
			if (attr.getName().equals("port")) {

				String port = attr.getValue();
			}


		}

	}


	/************* RequestMap Tag *******************/

	void visitElement_request(Element element) throws Exception {
		// Kept when the tag has no type attribute; otherwise it is replaced by the enum position
		// that getRequestType returns.
		int request_type = 10;

		// A fresh map for each Request element, so the attributes of one tag never mix with
		// another tag's entry.
		Map<Integer,Long> requestMap = new HashMap<Integer,Long>();

		NamedNodeMap attribute = element.getAttributes();

		// Each attribute name is checked on its own and writes its own key, so attribute order
		// does not change the result and unknown names are ignored.
		for (int i = 0 ; i < attribute.getLength() ; i++) {

			Attr attr = (Attr) attribute.item(i) ;

			if (attr.getName().equals("type")) {

				String  type = attr.getValue() ;
				request_type = getRequestType(type);
			}

			if (attr.getName().equals("duration")) {

				// new Long parses decimal text and throws NumberFormatException on anything else,
				// which ends the whole scan.
				long duration = (new Long(attr.getValue())).longValue();
				requestMap.put(Call.CallMarshallerUtil.CALL_DURATION,duration);

			}

			if (attr.getName().equals("has-error")) {

				int hasError = (new Long(attr.getValue())).intValue();

				// Stores the value minus one, and only when it is positive: "2" stores 1, "1"
				// stores 0, and "0" or a negative value stores nothing.
				if(hasError > 0)
					requestMap.put(Call.CallMarshallerUtil.IS_FAILED,(new Long(hasError-1)));

			}
			if (attr.getName().equals("no-of-remote-calls")) {

				int noOfRemoteCalls = (new Long(attr.getValue())).intValue();

				requestMap.put(Request.RequestMarshallerUtil.NO_OF_REMOTE_CALLS,(new Long(noOfRemoteCalls)));

			}

			if (attr.getName().equals("memory-allocated")) {

				Long memoryAllocated = (new Long(attr.getValue()));

				// The attribute is given in megabytes and stored in bytes: "3" becomes 3 * 1048576
				// = 3145728.
				requestMap.put(Request.RequestMarshallerUtil.MEMORY_ALLOCATED,memoryAllocated * 1048576L);
			}

			if (attr.getName().equals("bytes-in")) {

				Long bytesIn = (new Long(attr.getValue()));

				// Uses the same megabyte-to-byte scaling as memory-allocated.
				requestMap.put(Request.RequestMarshallerUtil.BYTES_IN, bytesIn * 1048576L);
			}

			if (attr.getName().equals("bytes-out")) {

				Long bytesOut = (new Long(attr.getValue()));

				requestMap.put(Request.RequestMarshallerUtil.BYTES_OUT, bytesOut * 1048576L);
			}

			if (attr.getName().equals("instrument-needed")) {

				// Boolean.valueOf is true only for "true" in any letter case, so other text such
				// as "yes" or "1" gives 0. This flag goes to the global constants map, not to this
				// request's map.
				int instrumentEnabled = ((Boolean.valueOf(attr.getValue()).booleanValue()) ? 1 : 0);

				Configuration.addInConstantsMap(Configuration.Constants.INSTRUMENT_FOR_SCHEDULES,instrumentEnabled);
			}

		}
		// Called once per Request element even when it carried no attributes, in which case an
		// empty map is registered under the type.
		Configuration.addInConfigurationMap(request_type, requestMap);
	}

	private int getRequestType(String requestType) {

		// Enum.valueOf needs the exact constant name and throws IllegalArgumentException
		// otherwise; ordinal is the constant's position in declaration order, starting at 0, so
		// reordering the enum changes the stored type keys.
		return (Request.requestType.valueOf(requestType)).ordinal();
	}

	/************* Constants Tag ******************/
	void visitElement_constants(Element element) throws Exception {

		// Each recognised attribute is parsed and stored under its own constants key, and
		// unrecognised attributes are ignored.
		NamedNodeMap attribute = element.getAttributes();

		for (int i = 0 ; i < attribute.getLength() ; i++) {

			Attr attr = (Attr) attribute.item(i) ;

			if (attr.getName().equals("trace_length")) {

				// The text is parsed as a long and then narrowed with intValue, which keeps only
				// its low 32 bits.
				int length = (new Long(attr.getValue())).intValue();

				Configuration.addInConstantsMap(Configuration.Constants.TRACE_LENGTH, (new Integer(length)));

			}
			if (attr.getName().equals("no_of_rows_iterated")) {

				int length = (new Long(attr.getValue())).intValue();

				Configuration.addInConstantsMap(Configuration.Constants.NO_OF_ROWS_ITERATED, (new Integer(length)));

			}

			if (attr.getName().equals("sql_call_duration")) {

				int duration = (new Long(attr.getValue())).intValue();

				Configuration.addInConstantsMap(Configuration.Constants.SQL_CALL_DURATION, (new Integer(duration)));

			}
			if (attr.getName().equals("call_duration")) {

				int duration = (new Long(attr.getValue())).intValue();

				Configuration.addInConstantsMap(Configuration.Constants.CALL_DURATION, (new Integer(duration)));

			}
			if (attr.getName().equals("max_metric_data_size")) {

				int size = (new Long(attr.getValue())).intValue();

			  // The limit is inclusive: 100000 is accepted and 100001 throws, and the exception
			  // ends the scan before this key is stored.
			  if( size > 100000 ){
			        throw new Exception("max-metric-data-size should be less than 100000");
			  }

				Configuration.addInConstantsMap(Configuration.Constants.MAX_METRIC_DATA_SIZE, (new Integer(size)));

			}
			if (attr.getName().equals("has_http")) {

				int length = (new Long(attr.getValue())).intValue();

				Configuration.addInConstantsMap(Configuration.Constants.HAS_HTTP, (new Integer(length)));

			}
			if(attr.getName().equals("connection_call_duration")) {

				int duration = (new Long(attr.getValue())).intValue();

				Configuration.addInConstantsMap(Configuration.Constants.CONNECTION_CALL_DURATION, (new Integer(duration)));

			}
			if(attr.getName().equals("metric_queue_size")) {

				int queueSize = (new Long(attr.getValue())).intValue();

				Configuration.addInConstantsMap(Configuration.Constants.QUEUE_SIZE, (new Integer(queueSize)));

			}
			if(attr.getName().equals("metric_data_size")) {

				int queueSize = (new Long(attr.getValue())).intValue();

				// Boolean.getBoolean reads a system property and is true only when it equals
				// "true" ignoring case. With that property set any size is accepted; otherwise
				// 40000 passes and 40001 throws.
				if(queueSize > 40000 && !Boolean.getBoolean("com.zoho.instrument.disableMaxPayloadCheck"))
					throw new Exception("metric data size should be less than 40000");

				Configuration.addInConstantsMap(Configuration.Constants.METRIC_DATA_SIZE, (new Integer(queueSize)));

			}
			if(attr.getName().equals("metric_grouper_size")) {

				int queueSize = (new Long(attr.getValue())).intValue();

				Configuration.addInConstantsMap(Configuration.Constants.METRIC_GROUP_SIZE, (new Integer(queueSize)));

			}
			if(attr.getName().equals("cpu-hogging-threshold-web")) {
				int value = (new Long(attr.getValue())).intValue();
				Configuration.addInConstantsMap(Configuration.Constants.CPU_HOGGING_THRESHOLD_WEB, (new Integer(value)));
			}
			if(attr.getName().equals("cpu-hogging-threshold-schedule")) {
				int value = (new Long(attr.getValue())).intValue();
				Configuration.addInConstantsMap(Configuration.Constants.CPU_HOGGING_THRESHOLD_SCHEDULES, (new Integer(value)));
			}
			if(attr.getName().equals("cpu-hogging-percentage-web")) {
				// new Integer parses straight to int and throws NumberFormatException on text
				// outside the int range, unlike the Long-then-intValue parsing above.
				Configuration.addInConstantsMap(Configuration.Constants.CPU_HOGGING_PERCENTAGE_FOR_WEB, (new Integer(attr.getValue())));
			}
			if(attr.getName().equals("cpu-hogging-percentage-schedule")) {
				Configuration.addInConstantsMap(Configuration.Constants.CPU_HOGGING_PERCENTAGE_FOR_SCHEDULES, (new Integer(attr.getValue())));
			}
			if(attr.getName().equals("inner-array-size")) {
				Configuration.addInConstantsMap(Configuration.Constants.INNER_ARRAY_SIZE, (new Integer(attr.getValue())));
			}
			if(attr.getName().equals("outer-array-size")) {
				Configuration.addInConstantsMap(Configuration.Constants.OUTER_ARRAY_SIZE, (new Integer(attr.getValue())));
			}
			if(attr.getName().equals("max-params-per-packet")) {
				Configuration.addInConstantsMap(Configuration.Constants.MAX_PARAMS_PER_PACKET, (new Integer(attr.getValue())));
			}
			if(attr.getName().equals("io-data-interval")) {
				Configuration.addInConstantsMap(Configuration.Constants.IO_DATA_INTERVAL, (new Integer(attr.getValue())));
			}
			if(attr.getName().equals("stream-query-tcp")) {
				// Booleans here map to 1 or 0, as with instrument-needed.
				int streamQuery = ((Boolean.valueOf(attr.getValue()).booleanValue()) ? 1 : 0);
				Configuration.addInConstantsMap(Configuration.Constants.STREAM_QUERY, streamQuery);
			}
			if(attr.getName().equals("disable-gclistener")) {
				int disableGCListener = ((Boolean.valueOf(attr.getValue()).booleanValue()) ? 1 : 0);
				Configuration.addInConstantsMap(Configuration.Constants.DISABLE_GCLISTENER, disableGCListener);
			}
			if(attr.getName().equals("gc-duration-threshold")) {
				Integer gcDurationThreshold = Integer.valueOf(attr.getValue());
				Configuration.addInConstantsMap(Configuration.Constants.GC_DURATION_THRESHOLD, gcDurationThreshold);
			}
			if(attr.getName().equals("mem-pool-free-percentage-threshold")) {
				Integer memPoolUsageThres = Integer.valueOf(attr.getValue());
				Configuration.addInConstantsMap(Configuration.Constants.MEM_POOL_FREE_PERCENTAGE_THRESHOLD, memPoolUsageThres);
			}
			if(attr.getName().equals("young-to-old-promotion-percentage")) {
				Integer promotionPercentage = Integer.valueOf(attr.getValue());
				Configuration.addInConstantsMap(Configuration.Constants.YOUNG_TO_OLD_PERCENTAGE, promotionPercentage);
			}
			if(attr.getName().equals("enable-mem-map")) {
				// The enable flags store 1 for true and -1 for anything else, not the 0 that the
				// other boolean options use.
				int enable = ( Boolean.valueOf(attr.getValue()).booleanValue() ) ? 1 : -1;
				Configuration.addInConstantsMap(Configuration.Constants.ENABLE_MEM_MAP, enable);
			}
			if(attr.getName().equals("enable-histogram")) {
				int enable = ( Boolean.valueOf(attr.getValue()).booleanValue() ) ? 1 : -1;
				Configuration.addInConstantsMap(Configuration.Constants.ENABLE_HISTOGRAM, enable);
			}
			if(attr.getName().equals("enable-devdiff")) {
				int enable = ((Boolean.valueOf(attr.getValue()).booleanValue() ) ? 1 : -1);
				Configuration.addInConstantsMap(Configuration.Constants.ENABLE_DEV_DIFF, enable);
			}
			if(attr.getName().equals("tomcat-metric-poll-interval")) {
				Configuration.addInConstantsMap(Configuration.Constants.TOMCAT_METRIC_POLL_INTERVAL, new Integer(attr.getValue()));
			}
			if(attr.getName().equals("tomcat-threads-exhausted-threshold")) {
				// The parsed Integer is unboxed into an int and boxed again when it is passed to
				// the map.
				int percent =  (new Integer(attr.getValue()));
				Configuration.addInConstantsMap(Configuration.Constants.TOMCAT_THREADS_USED_THRES,percent);
			}

		}
	}

}
