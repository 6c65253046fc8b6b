/*
 * Keeps a static registry that ties each short call-type code to a Call class and an integer
 * database call type. It also maps each class to its code, each integer type to a display name and
 * each display name to its code. The static block fills all four maps once, at class load, through
 * addMappings or addMappingForSimilarCallTypes, and later calls to these public methods can add or
 * overwrite entries. createCall reads the code stored in a call map and instantiates the
 * registered class reflectively.
 */
package com.zoho.instrument;

import com.zoho.instrument.cassandra.CassandraCall;
import com.zoho.instrument.common.BusinessCall;
import com.zoho.instrument.common.ClamAVCall;
import com.zoho.instrument.common.ClamAVConnectionCall;
import com.zoho.instrument.common.CommonCall;
import com.zoho.instrument.common.FileCall;
import com.zoho.instrument.common.GenericCall;
import com.zoho.instrument.common.HBaseCall;
import com.zoho.instrument.common.HBaseConnectionCall;
import com.zoho.instrument.common.KafkaCall;
import com.zoho.instrument.common.KafkaConnectionCall;
import com.zoho.instrument.common.MalwareCall;
import com.zoho.instrument.common.MalwareConnectionCall;
import com.zoho.instrument.common.NetworkCall;
import com.zoho.instrument.common.QueueCall;
import com.zoho.instrument.common.RabbitMQCall;
import com.zoho.instrument.common.RexecCall;
import com.zoho.instrument.common.TCBCall;
import com.zoho.instrument.common.TaranTool;
import com.zoho.instrument.common.ZKCall;
import com.zoho.instrument.common.ZKConnectionCall;
import com.zoho.instrument.dfs.DFSCall;
import com.zoho.instrument.dns.DNSCall;
import com.zoho.instrument.http.HTTPCall;
import com.zoho.instrument.http.HTTPConnectionCall;
import com.zoho.instrument.memcache.MemCacheCall;
import com.zoho.instrument.memcache.MemcacheConnectionCall;
import com.zoho.instrument.redis.RedisCall;
import com.zoho.instrument.redis.RedisConnectionCall;
import com.zoho.instrument.sql.ConnectionCall;
import com.zoho.instrument.sql.SQLCall;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

public class ObjectMapper {

  /**
   * Integer database call types, kept in Attachment and also used, after widening to long, as keys
   * of the display-name map.
   */
  public static final int APP_CALL_TYPE = 0;
  public static final int HTTP_CALL_TYPE = 1;
  public static final int DNS_CALL_TYPE = 2;
  public static final int DFS_CALL_TYPE = 3;
  public static final int SQL_CALL_TYPE = 4;
  public static final int CONNECTION_CALL_TYPE = 5;
  public static final int HTTPS_CALL_TYPE = 6;
  public static final int REQ_CALL_TYPE = 7;
  public static final int MEM_CALL_TYPE = 8;  
  public static final int RED_CALL_TYPE = 9;
  public static final int REDIS_CONNECTION_CALL_TYPE = 10;
  public static final int MEM_CONNECTION_CALL_TYPE = 11;
  public static final int HTTP_CONNECTION_CALL_TYPE = 12;
  public static final int CASSANDRA_CALL_TYPE = 13;
  public static final int ANTI_VIRUS = 20;
  public static final int KAFKA = 21;
  public static final int HBASE = 31;
  public static final int BLUR = 32;
  public static final int RABBITMQ = 33;
  public static final int ANTI_VIRUS_CONNECTION = 34;
  public static final int KAFKA_CONNECTION = 35;
  public static final int HBASE_CONNECTION = 36;
  public static final int RABBITMQ_CONNECTION = 37;
  public static final int ZK = 38;
  public static final int ZK_CONNECTION = 39;
  public static final int REXEC = 40;
  public static final int TCB = 41;
  public static final int QUEUE = 42;
  public static final int NETWORK = 43;
  public static final int BUSINESS = 44;
  public static final int FILE = 45;
  public static final int SFFAILURE = 46;
	/**
	 * Constants 22 through 30 are declared, but the static block registers none of them.
	 */
	public static final int RSERVER = 22;
	public static final int PSERVER = 23;
	public static final int MPSERVER = 24;
	public static final int XMPPSERVER = 25;
	public static final int IRSERVER = 26;
	public static final int DAVSERVER = 27;
	public static final int AWSSERVER = 28;
	public static final int ACSSERVER = 29;
	public static final int NRSERVER = 30;
	public static final int GENERICCALL = 47;
  public static final int TARANTOOL = 48;
  public static final int MALWARE = 49;
  public static final int MALWARE_CONNECTION = 51;
  public static final int PGSQL = 52;
  public static final int PGSQL_CONNECTION = 53;
 
  public static final int CSTORE = 54;
  public static final int CSTORE_CONNECTION = 55;		
  
  public static final int UNKNOWN_SQL = 56;
  public static final int UNKNOWN_SQL_CONNECTION = 57;
  public static final int VECTORWISE = 58;
  public static final int VECTORWISE_CONNECTION = 59;
  public static final int PRESTO = 60;
  public static final int PRESTO_CONNECTION = 61;
  
	public static final int L3_CALL = 50;
	/**
	 * Maps code to class and call type, and holds every registered code, including those added by
	 * addMappingForSimilarCallTypes, so several codes can share one class.
	 */
	private static ConcurrentHashMap<String,Attachment> code_class = new ConcurrentHashMap<String,Attachment>();
	/**
	 * Maps class to code, and a class maps to only one code: the last one passed to addMappings
	 * for it.
	 */
	private static ConcurrentHashMap<Class,String> class_code = new ConcurrentHashMap<Class,String>();
	/**
	 * Keys are the int call types widened to long, so lookups must use a Long such as 4L, not an
	 * Integer.
	 */
	private static ConcurrentHashMap<Long,String> callTypeVsDisplayName = new ConcurrentHashMap<Long,String>();
	private static ConcurrentHashMap<String, String> displayVsCode = new ConcurrentHashMap<String, String>();
	private static Logger logger = Logger.getLogger(ObjectMapper.class.getName());
	static {
		addMappings(SQLCall.class,"SQ",SQL_CALL_TYPE,"SQL");
		addMappings(ConnectionCall.class,"CN",CONNECTION_CALL_TYPE,"SQL_CONNECTION");
		addMappings(Request.class,"RQ",REQ_CALL_TYPE,"Request");
		// HTTPCall is registered twice, so both HS and HT resolve to it, but the second put leaves
		// getCodeForClass(HTTPCall.class) returning HT.
		addMappings(HTTPCall.class,"HS",HTTPS_CALL_TYPE,"HTTPS");		
		addMappings(HTTPCall.class,"HT",HTTP_CALL_TYPE,"HTTP");
		addMappings(DNSCall.class,"DN",DNS_CALL_TYPE,"DNS");
		addMappings(DFSCall.class,"DF",DFS_CALL_TYPE,"DFS");
		addMappings(APPCall.class,"AP",APP_CALL_TYPE,"APP");
		addMappings(MemCacheCall.class,"ME",MEM_CALL_TYPE,"MEMCACHE");
		addMappings(RedisCall.class,"RE",RED_CALL_TYPE,"REDIS");
		addMappings(RedisConnectionCall.class,"RE_CONN",REDIS_CONNECTION_CALL_TYPE,"REDIS_CONNECTION");
		addMappings(MemcacheConnectionCall.class,"ME_CONN",MEM_CONNECTION_CALL_TYPE,"MEMCACHE_CONNECTION");
		addMappings(HTTPConnectionCall.class,"HC",HTTP_CONNECTION_CALL_TYPE,"HTTP_CONNECTION");		
		addMappings(CassandraCall.class,"CA",CASSANDRA_CALL_TYPE,"CASSANDRA");		
		
		addMappings(ClamAVCall.class, "AV", ANTI_VIRUS, "CLAMAV");
		addMappings(KafkaCall.class, "KF", KAFKA, "KAFKA");
    addMappings(HBaseCall.class, "HB", HBASE,"HBASE");
    addMappings(RabbitMQCall.class,"RMQ",RABBITMQ,"RABBITMQ");
    addMappings(ZKCall.class,"ZK",ZK,"ZOOKEEPER");
    addMappings(ClamAVConnectionCall.class, "AV_CN", ANTI_VIRUS_CONNECTION, "CLAMAV_CONNECTION");
    addMappings(KafkaConnectionCall.class, "KF_CN", KAFKA_CONNECTION,"KAFKA_CONNECTION");
    addMappings(HBaseConnectionCall.class, "HB_CN", HBASE_CONNECTION,"HBASE_CONNECTION");
    addMappingForSimilarCallTypes(HBaseConnectionCall.class,"RMQ_CN",RABBITMQ_CONNECTION,"RABBITMQ_CONNECTION");
    addMappings(ZKConnectionCall.class, "ZK_CN", ZK_CONNECTION,"ZOOKEEPER_CONNECTION");
    addMappings(RexecCall.class, "REXEC", REXEC, "REXEC");
    addMappings(TCBCall.class, "TCB", TCB, "TOKYOCABINET");
    addMappings(QueueCall.class, "QUEUE", QUEUE, "QUEUE");
    addMappings(BusinessCall.class,"BC" , BUSINESS,"BUSINESS");
    addMappings(NetworkCall.class,"NW" , NETWORK,"NETWORK");
    addMappings(FileCall.class, "FC", FILE, "FILE");
    addMappings(CommonCall.class, "L3", L3_CALL, "L3");
    addMappings(GenericCall.class, "GC", GENERICCALL, "GENERIC");
    addMappings(TaranTool.class, "TTC", TARANTOOL,"TARANTOOL");
    addMappings(MalwareCall.class, "MWC", MALWARE, "MALWARE");
    addMappings(MalwareConnectionCall.class, "MW_CN", MALWARE_CONNECTION,"MALWARE_CONNECTION");
    // SQLCall and ConnectionCall already own SQ and CN, so these extra database codes only resolve
    // from code to class, and getCodeForClass(SQLCall.class) still returns SQ.
    addMappingForSimilarCallTypes(SQLCall.class,"PG",PGSQL,"PGSQL");
    addMappingForSimilarCallTypes(ConnectionCall.class,"PG_CN",PGSQL_CONNECTION,"PGSQL_CONNECTION");
   	addMappingForSimilarCallTypes(SQLCall.class,"US", UNKNOWN_SQL,"UNKNOWN_SQL");
  	addMappingForSimilarCallTypes(ConnectionCall.class,"US_CN",UNKNOWN_SQL_CONNECTION,"UNKNOWN_SQL_CONNECTION");
   
   	addMappingForSimilarCallTypes(SQLCall.class,"CS", CSTORE,"CSTORE");
   	addMappingForSimilarCallTypes(ConnectionCall.class,"CS_CN",CSTORE_CONNECTION,"CSTORE_CONNECTION");
   	
   	addMappingForSimilarCallTypes(SQLCall.class,"VW", VECTORWISE,"VECTORWISE");
   	addMappingForSimilarCallTypes(ConnectionCall.class,"VW_CN",VECTORWISE_CONNECTION,"VECTORWISE_CONNECTION");
   	
   	addMappingForSimilarCallTypes(SQLCall.class,"PS",PRESTO,"PRESTO");
   	addMappingForSimilarCallTypes(ConnectionCall.class,"PS_CN",PRESTO_CONNECTION,"PRESTO_CONNECTION");
   	// SFFAILURE gets only a display name, with no code or class, so it appears in
   	// getDisplayNameMap but not in getCodeSet.
   	callTypeVsDisplayName.put((long)SFFAILURE,"SF");
  	}

  /**
   * Writes all four maps and silently overwrites any existing code, class or display name.
   * ConcurrentHashMap rejects nulls, so a null argument throws NullPointerException, and a null
   * dbCallType also fails when unboxed into Attachment's int.
   */
  public static void addMappings(Class callClazz, String code, Integer dbCallType,String displayName) {
    class_code.put(callClazz, code);
    code_class.put(code, new Attachment(callClazz, dbCallType));
    callTypeVsDisplayName.put((long) dbCallType,displayName);
    displayVsCode.put(displayName,code);	
    }
  
  // Like addMappings, but keeps the class's existing class-to-code entry untouched
  public static void addMappingForSimilarCallTypes(Class callClazz, String code, Integer dbCallType,String displayName) {
	    // Because class_code is skipped, getCodeForClass for callClazz keeps returning the code
	    // from its addMappings entry, while this new code still resolves to callClazz.
	    code_class.put(code, new Attachment(callClazz, dbCallType));
	    callTypeVsDisplayName.put((long) dbCallType,displayName);
	    displayVsCode.put(displayName,code);
	  }

  /**
   * Returns null for an unregistered name, and a null name throws NullPointerException from
   * ConcurrentHashMap.
   */
  public static String getCodeForName (String displayName) {
	  return displayVsCode.get(displayName);
  }

	/**
	 * Returns null when the class was never passed to addMappings.
	 */
	public static String getCodeForClass(Class clazz) {
		return class_code.get(clazz);
	}

	/**
	 * For an unregistered code, get returns null, so the field access throws NullPointerException
	 * rather than a checked exception.
	 */
	private static Class getClass( String callType) throws Exception {
		Attachment attachment = code_class.get(callType);
		return attachment.clazz;
	}

	/**
	 * Reads the code under the CALL_TYPE key, so the map must hold a String there. newInstance
	 * needs an accessible no-arg constructor, and its reflection exceptions propagate. For
	 * example, a map whose CALL_TYPE is PG yields a new SQLCall.
	 */
	static Call createCall(Map callMap) throws Exception {
		Class clazz = getClass((String)callMap.get(Call.CallMarshallerUtil.CALL_TYPE));
		return (Call) clazz.newInstance();
	}

	/**
	 * Value held in code_class: the class to instantiate and its integer call type.
	 */
	static class Attachment {
		Class clazz = null;
		int dbCallType = 0;

		Attachment(Class clazz, int dbCallType) {
			this.clazz = clazz;
			this.dbCallType = dbCallType;
		}
	}

	/**
	 * Behaves like getClass on an unknown code and throws NullPointerException. For example,
	 * getDBCallType("HS") returns 6 while "HT" returns 1, though both map to HTTPCall.
	 */
	public static int getDBCallType(String callType) {
		return code_class.get(callType).dbCallType;
	}
	
	/**
	 * Returns the live map itself, so callers see later registrations and can modify the registry.
	 */
	public static Map<Long, String> getDisplayNameMap() {
		return callTypeVsDisplayName;
	}
	/**
	 * Key-set view backed by code_class, so it reflects later additions, and removing a key from
	 * it removes that mapping.
	 */
	public static Set<String> getCodeSet() {
    return code_class.keySet();
  }
  
}
