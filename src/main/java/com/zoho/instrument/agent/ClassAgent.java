package com.zoho.instrument.agent;

import java.lang.instrument.Instrumentation;

public class ClassAgent {
	/**
	 * Agent entry point; the agent argument is the path of the BCI XML, and without one nothing is
	 * loaded.
	 */
	public static void premain(String args, Instrumentation inst) throws Exception {
		if (args != null)
			new BCIXmlParser().loadFromFile(args);
		inst.addTransformer(new ByteCodeTransfomer());
	}

}
