package com.zoho.instrument.agent;

import java.lang.instrument.Instrumentation;

public class ClassAgent {
	/**
	 * Agent entry point; the agent arguments are ignored.
	 */
	public static void premain(String args, Instrumentation inst) {
		inst.addTransformer(new ByteCodeTransfomer());
	}

}
