/*
 * Chooses the wire format: marshall always writes the V1 layout and tags the map with version 1
 * under the key VERSION. unmarshall reads that key first and, if it is absent, decodes the data
 * with the V0 layout.
 */
package com.zoho.instrument;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import org.msgpack.MessagePack;
import org.msgpack.type.IntegerValue;
import org.msgpack.type.MapValue;
import org.msgpack.type.ValueFactory;

public class Marshaller {

	/**
	 * This integer map key holds the format version and sits in the same map as the V1 payload
	 * keys.
	 */
	static final Integer VERSION = -13;

	public static Object unmarshall(InputStream is) throws Exception{
		MessagePack messagePack = new MessagePack();
		MapValue mapValue = (MapValue)messagePack.read(is);
		int version = checkVersion(mapValue);
		return unmarshall(mapValue,version);
	}

	
	
	public static void marshall(Object metrics,OutputStream out) throws Exception {
		Map map = MarshallerV1.marshall(metrics);
		map.put(VERSION,1);
		new MessagePack().write(out,map);
	}

	private static int checkVersion(MapValue mapValue) {
		// The key is looked up as a msgpack integer value, and a missing entry means version 0.
		IntegerValue intValue = (IntegerValue)mapValue.get(ValueFactory.createIntegerValue(VERSION));
		if(intValue == null) {
			return 0;
		}
		return intValue.getInt();
	}

	private static Object unmarshall(MapValue mapValue, int version) throws Exception {
		if(version == 0) {
			return MarshallerV0.unmarshall(mapValue);
		}
		return MarshallerV1.unmarshall(mapValue);
	}
	
	
	
	public static Integer getPortNo(Request req){
		return MarshallerV1.getPortNo(req);
	}
	
}
