/*
 * Holds one class element's settings from the XML: the call class name, the comma-split import
 * list and a list of Method records in document order. Each Method splits its attribute strings
 * into arrays that the transformer reads to build generated bodies.
 */
package com.zoho.instrument.agent;

import java.util.ArrayList;
import java.util.List;

/**
 * ClassConfig is the object which holds the information about the configurations given for a class in the xml file.
 */
class ClassConfig {
	private String instrumentedClassName;
	private String callClassName;
	private String[] importlist;
	/**
	 * Filled in document order; the transformer handles methods in this order, which decides when
	 * the call field exists.
	 */
	List<Method> methods = new ArrayList<Method>();

	public ClassConfig(String className, String callClass, String imports) {
		this.instrumentedClassName = className;
		this.callClassName = callClass;
		if (imports != null)
			setImport(imports);
	}

	private void setImport(String imports) {
		this.importlist = imports.split(",");
	}

	class Method {
		private String methodName;
		private String operation;
		private String[] params;
		private String[] settersAtMethodExit;
		private String[] settersAtMethodEntry;
		private String code;

		/**
		 * Absent attributes stay null rather than becoming empty arrays; the transformer checks
		 * for null.
		 */
		Method(String methodName, String operation, String params, String settersAtMethodEntry, String setterAtMethodExit, String code) {
			this.methodName = methodName;
			this.operation = operation;
			this.code = code;
			// Parameter types are split on commas and setters on semicolons, without trimming;
			// "setA(1);setB(2);" gives two setters because split drops the trailing empty string.
			this.params = params == null ? null : params.split(",");
			settersAtMethodExit = setterAtMethodExit == null ? null : setterAtMethodExit.split(";");
			this.settersAtMethodEntry = settersAtMethodEntry == null ? null : settersAtMethodEntry.split(";");
		}

		public String getOperation() {
			return operation;
		}

		public String[] getParams() {
			return params;
		}

		public String getMethodName() {
			return methodName;
		}

		public String[] getSettersAtMethodExit() {
			return settersAtMethodExit;
		}

		public String[] getSettersAtMethodEntry() {
			return settersAtMethodEntry;
		}

		public String getCode() {
			return code;
		}

	}

	public void addMethodToBeInstrumented(String methodName, String operation, String params, String setterAtMethodEntry, String setterAtMethodExit, String code) {
		methods.add(new Method(methodName, operation, params, setterAtMethodEntry, setterAtMethodExit, code));

	}

	public List<Method> getMethodList() {
		return methods;
	}

	public String getCallClassName() {
		return callClassName;
	}

	public String[] getImportList() {
		return importlist;
	}
}
