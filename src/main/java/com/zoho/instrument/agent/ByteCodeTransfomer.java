/*
 * Rewrites, with Javassist, the bytecode of each loaded class that BCIXmlParser has configured.
 * For each configured method, transform copies it under its original name and renames the original
 * to name$mi_impl. It then gives the copy a generated body that drives a call object around a call
 * to the renamed original. The body is built from the operation, the return type, the setter
 * strings and catch clauses for the declared exceptions. A failure is logged and the class loads
 * unchanged.
 */
package com.zoho.instrument.agent;

import java.io.ByteArrayInputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtField;
import javassist.CtMethod;
import javassist.CtNewMethod;
import javassist.LoaderClassPath;
import javassist.NotFoundException;

public class ByteCodeTransfomer implements ClassFileTransformer {
	public static Logger logger = Logger.getLogger(ByteCodeTransfomer.class.getName());
	private static Map<String, Integer> map = new HashMap<String, Integer>();
	private static final int COMPLETE_CALL = 0, START_CALL = 1, SET_THREADLOCAL = 2, INSTRUMENT_METHOD = 3, INJECT_CODE = 4;
	static {
		map.put("start", START_CALL);
		map.put("complete", COMPLETE_CALL);
		map.put("continue", SET_THREADLOCAL);
		map.put("instrument_method", INSTRUMENT_METHOD);
		map.put("inject_code", INJECT_CODE);
	}
	
	/**Comparator to sort the exceptions catch order*/

	private static Comparator<CtClass> comparator = new Comparator<CtClass>() {
		// Puts a subclass before its superclass so a narrower exception is caught before a broader
		// one; unrelated types compare equal.
		@Override
		public int compare(CtClass o1, CtClass o2) {
			if (o1.subclassOf(o2))
				return -1;
			else if (o2.subclassOf(o1))
				return 1;
			else
				return 0;
		}
	};

	@Override
	public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined,
			ProtectionDomain protectionDomain, byte[] classfileBuffer) throws IllegalClassFormatException {
		// The JVM passes className in internal form with slashes, so configured names must use
		// that form to match.
		if (!BCIXmlParser.isClassToBeInstrumented(className)) {
			return classfileBuffer;
		}
		byte[] byteCode = classfileBuffer;

		try {
			ClassPool classPool = ClassPool.getDefault();
			// Adds the loader and each parent so Javassist can resolve the class's types; a null
			// loader adds nothing.
			while (loader != null) {
				classPool.appendClassPath(new LoaderClassPath(loader));
				loader = loader.getParent();
			}
			classPool.importPackage("com.zoho.instrument.agent");
			CtClass ctClass = classPool.makeClass(new ByteArrayInputStream(classfileBuffer));
			classPool.importPackage("com.zoho.instrument");
			ClassConfig cf = BCIXmlParser.getClassConfiguration(className);
			importClassPackages(classPool, cf.getImportList());
			List<ClassConfig.Method> list = cf.getMethodList();
			boolean callFieldAdded = false;
			for (ClassConfig.Method meth : list) {
				// An operation name missing from the table gives null, and the switch below then
				// throws, so the class is returned unmodified.
				Integer operation = map.get(meth.getOperation());
				String[] params = meth.getParams();

				// Without params the method is found by name alone; params name the types that
				// select one overload.
				CtMethod ctMethod = params == null ? ctClass.getDeclaredMethod(meth.getMethodName()) : ctClass.getDeclaredMethod(meth.getMethodName(), classPool.get(params));
				String newMethodName = ctMethod.getName() + "$mi_impl";
				CtClass[] exceptions = ctMethod.getExceptionTypes();

				// The copy is taken before the rename so it keeps the original name and signature,
				// and callers of that name reach the generated body.
				CtMethod newCtMethod = CtNewMethod.copy(ctMethod, meth.getMethodName(), ctClass, null);
				ctMethod.setName(newMethodName);
				String returnType = ctMethod.getReturnType().getName();
				// Non-void bodies declare returnObj, set to null only for reference types, and end
				// with return returnObj.
				String txt = returnType.equals("void") ? "{" : "{" + returnType + " returnObj" + (ctMethod.getReturnType().isPrimitive() ? "" : "=null") + ";";
				String catchStatement = getCatchStatement(exceptions);
				String settersAtMethodExit = getSetterStatement(meth.getSettersAtMethodExit());
				String settersAtMethodEntry = getSetterStatement(meth.getSettersAtMethodEntry());

				switch (operation) {
				// For int foo(int) with no declared exceptions or setters: {int
				// returnObj;try{call.setMethodEntry();returnObj=foo$mi_impl($$);}catch(java.lang.RuntimeException
				// e){call.complete(e);throw e;}call.setMethodExit();call.complete();return
				// returnObj;}, where $$ passes all arguments.
				case ByteCodeTransfomer.COMPLETE_CALL:
					txt += "try{";
					txt += settersAtMethodEntry;
					// call is not declared here, so it must already resolve, for example to the
					// field added by a start method earlier in this class's list.
					txt += "call.setMethodEntry();";
					txt = returnType.equals("void") ? txt : txt + ("returnObj=");
					txt += newMethodName + "($$);}";
					txt += catchStatement + settersAtMethodExit + "call.setMethodExit();" + "call.complete();";
					break;

				case ByteCodeTransfomer.START_CALL:
					if (!callFieldAdded) {
						ctClass.addField(CtField.make("private " + cf.getCallClassName() + " call;", ctClass));
						callFieldAdded = true;
					}
					txt += "this.call=new " + cf.getCallClassName() + "();" +

							"call.setMethodEntryType(com.zoho.instrument.Call.METHOD_ENTRY.MULTI);" + settersAtMethodEntry +

							"call.start();" + "call.setMethodEntry();" +

							"try{";
					txt = returnType.equals("void") ? txt : txt + ("returnObj=");
					txt += newMethodName + "($$);" + settersAtMethodExit + "call.setMethodExit();" + "}" + catchStatement;
					break;

				// Same shape as start without creating the call; the call is completed only on
				// exception.
				case ByteCodeTransfomer.SET_THREADLOCAL:
					txt += "try{";
					txt += settersAtMethodEntry;
					txt += "call.setMethodEntry();";
					txt = returnType.equals("void") ? txt : txt + ("returnObj=");
					txt += newMethodName + "($$);" + settersAtMethodExit + "call.setMethodExit();" + "}" + catchStatement;
					break;

				// A local call object, so the call starts and completes within one invocation and
				// needs no field.
				case ByteCodeTransfomer.INSTRUMENT_METHOD:
					txt += cf.getCallClassName() + " call=new " + cf.getCallClassName() + "();" +

							"call.setMethodEntryType(com.zoho.instrument.Call.METHOD_ENTRY.SINGLE);" + settersAtMethodEntry + "call.start();"
							+

							"try{";

					txt = returnType.equals("void") ? txt : txt + ("returnObj=");
					txt += newMethodName + "($$);" + settersAtMethodExit +

							"}" + catchStatement +

							"call.complete();";
					break;

				case ByteCodeTransfomer.INJECT_CODE:
					if (meth.getCode() == null) {
						throw new Exception("Inject Code is missing in xml");
					} else {
						// The configured code is the whole body; single quotes become double
						// quotes so XML attributes can carry string literals.
						txt = "{" + meth.getCode().replace("'", "\"");
					}
					// Forcing void makes the closing step append only a brace, so code for a
					// non-void method must return by itself.
					returnType = "void";
					break;

				}
				txt = returnType.equals("void") ? txt + "}" : txt + "return returnObj;}";
				logger.info("Modified code for class " + className + " and method " + ctMethod.getName() + " is " + txt + ". Call Field Added:" + callFieldAdded);
				newCtMethod.setBody(txt);
				ctClass.addMethod(newCtMethod);
			}

			byteCode = ctClass.toBytecode();
		} catch (Exception e) {
			// byteCode is reassigned only after every method has compiled, so any exception
			// returns the original buffer.
			logger.log(Level.SEVERE, "Exception while instrumenting class:" + className + " hence returning the original byte code", e);
		}

		return byteCode;

	}

	
	/**Imports the classes required, specified in the xml*/
	private void importClassPackages(ClassPool pool, String[] importList) {
		if (importList != null) {
			for (String importpackage : importList) {
				pool.importPackage(importpackage);
			}
		}

	}

	/**
	 * Returns a string of call.setter statement repeated for more than one time. Return a empty string if setter is null
	 */
	private String getSetterStatement(String[] setters) {
		if (setters == null)
			return "";
		StringBuilder builder = new StringBuilder();
		
		for (String set : setters) {
			// Example: setName('a') becomes call.setName("a");
			builder.append("call." + set.replace("'", "\"") + ";");
		}
		return builder.toString();

	}

	/**
	 * Constructs the catch clauses that complete the call and rethrow, in the order given by the comparator
	 */
	private static String getCatchStatement(CtClass[] exceptions) throws NotFoundException {
		// With no declared exceptions only RuntimeException is caught; Errors pass through without
		// call.complete(e).
		if (exceptions.length == 0)
			return "catch(java.lang.RuntimeException e){call.complete(e);throw e;}";

		String catchStatement = "";
		List<CtClass> list = new ArrayList<CtClass>();

		for (int i = 0; i < exceptions.length; i++) {
			// RuntimeException is dropped here and appended once below, so throws IOException
			// yields catches for IOException and RuntimeException.
			if (!exceptions[i].getName().equals("java.lang.RuntimeException"))
				list.add(exceptions[i]);
		}

		list.add(ClassPool.getDefault().get("java.lang.RuntimeException"));
		Collections.sort(list, comparator);
		exceptions = list.toArray(exceptions);

		for (int i = 0; i < exceptions.length; i++) {
			catchStatement += "catch(" + exceptions[i].getName() + " e){call.complete(e);throw e;}";
		}

		return catchStatement;
	}

}
