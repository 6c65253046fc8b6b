/*
 * Runs ClassAgent against a BCI XML written to a temp file, then loads AgentSample from the bytes
 * its transformer returns and checks each operation the XML names. premain is handed a proxy
 * Instrumentation that only keeps the transformer passed to addTransformer, so nothing is hooked
 * into the running JVM. The test calls transform itself and defines the result in a child class
 * loader. Each test brackets its reflective calls with startInstrumentation and
 * finishInstrumentation and reads the Call the rewritten method added to the current request.
 */
package com.zoho.instrument.agent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zoho.instrument.Call;
import com.zoho.instrument.InstrumentManager;
import com.zoho.instrument.common.GenericCall;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

public class AgentTest {

	/**
	 * Set by the proxy when premain calls addTransformer; the later steps of agent() need it to be
	 * set.
	 */
	static ClassFileTransformer transformer;
	/**
	 * Instance of the rewritten class. A separate loader defined it, so its type is not the
	 * AgentSample this file compiles against and it can only be used through reflection.
	 */
	static Object sample;

	static byte[] classBytes(String name) throws IOException {
		try (InputStream in = AgentTest.class.getResourceAsStream("/" + name + ".class")) {
			return in.readAllBytes();
		}
	}

	/**
	 * The JVM starts the agent with the XML's path, then hands each class it loads to the
	 * transformer the agent added.
	 */
	@BeforeClass
	public static void agent() throws Exception {
		// Maps each AgentSample method to an operation: instrument_method for lookup, fail and
		// crash; start, continue and complete for open, read and close; inject_code for tag.
		// Runnable's run gets an operation named unknown.
		File xml = File.createTempFile("bci", ".xml");
		xml.deleteOnExit();
		Files.write(xml.toPath(), ("<bci>"
				+ "<class name='com/zoho/instrument/agent/AgentSample' call='com.zoho.instrument.common.GenericCall' imports='com.zoho.instrument.common'>"
				+ "<method name='lookup' operation='instrument_method'/><method name='fail' operation='instrument_method'/>"
				+ "<method name='crash' operation='instrument_method'/><method name='open' operation='start'/>"
				+ "<method name='read' operation='continue' params='int'/><method name='close' operation='complete'/>"
				+ "<method name='tag' operation='inject_code' code='KafkaCall k=new KafkaCall();k.start();tag$mi_impl($$);k.complete();'/></class>"
				+ "<class name='java/lang/Runnable' call='com.zoho.instrument.common.GenericCall'><method name='run' operation='unknown'/></class>"
				+ "</bci>").getBytes("UTF-8"));
		// Every call on the proxy returns null. So premain may only call Instrumentation methods
		// that return void or an object: a primitive return type would make the proxy throw
		// NullPointerException.
		Instrumentation inst = (Instrumentation) Proxy.newProxyInstance(AgentTest.class.getClassLoader(), new Class[] {Instrumentation.class},
				(proxy, method, args) -> {
					if (method.getName().equals("addTransformer"))
						transformer = (ClassFileTransformer) args[0];
					return null;
				});
		ClassAgent.premain(xml.getPath(), inst);

		// Called by hand with null for the class being redefined and for the protection domain.
		byte[] rewritten = transformer.transform(AgentTest.class.getClassLoader(), "com/zoho/instrument/agent/AgentSample", null, null,
				classBytes("com/zoho/instrument/agent/AgentSample"));
		// An anonymous loader gives access to the protected defineClass. Its parent lets the
		// rewritten class resolve the instrument classes it now refers to.
		Class<?> cls = new ClassLoader(AgentTest.class.getClassLoader()) {
			Class<?> define() {
				return defineClass("com.zoho.instrument.agent.AgentSample", rewritten, 0, rewritten.length);
			}
		}.define();
		sample = cls.getConstructor().newInstance();
	}

	/**
	 * Picks the first public method with the name, inherited ones included, without checking
	 * parameter types. Each AgentSample name is declared once, so each test name used here matches
	 * a single method. Exceptions from the method arrive wrapped in InvocationTargetException.
	 */
	static Object invoke(String name, Object... args) throws Exception {
		for (Method method : sample.getClass().getMethods())
			if (method.getName().equals(name))
				return method.invoke(sample, args);
		throw new NoSuchMethodException(name);
	}

	@Test
	public void instrumentedMethodRecordsACall() throws Exception {
		InstrumentManager.startInstrumentation();
		assertEquals("value-k", invoke("lookup", "k"));
		// Read while the request is still current, before finishInstrumentation.
		Call call = (Call) InstrumentManager.getCurrentRequest().getRemoteCalls().next();
		InstrumentManager.finishInstrumentation();
		assertTrue(call instanceof GenericCall);
		assertEquals(0, call.getISCompleted());
		assertEquals(0, call.getISFailed());
	}

	@Test
	public void thrownExceptionsFailTheCallAndAreRethrown() throws Exception {
		// A checked and an unchecked exception must both mark the call failed and still reach the
		// caller.
		for (String method : new String[] {"fail", "crash"}) {
			InstrumentManager.startInstrumentation();
			try {
				invoke(method);
				// Thrown inside the try but not caught there, since AssertionError is not an
				// InvocationTargetException.
				throw new AssertionError(method + " did not throw");
			} catch (InvocationTargetException e) {
				assertTrue(e.getCause() instanceof IOException || e.getCause() instanceof IllegalStateException);
			}
			Call call = (Call) InstrumentManager.getCurrentRequest().getRemoteCalls().next();
			InstrumentManager.finishInstrumentation();
			assertEquals(method, 1, call.getISFailed());
			assertEquals(method, 0, call.getISCompleted());
		}
	}

	@Test
	public void callStartedInOneMethodCompletesInAnother() throws Exception {
		InstrumentManager.startInstrumentation();
		invoke("open");
		Call call = (Call) InstrumentManager.getCurrentRequest().getRemoteCalls().next();
		// open only starts the call, so after open returns the call is still attached to the
		// request and has entry type MULTI. read then continues it and close completes it.
		assertEquals(Call.METHOD_ENTRY.MULTI, call.getMethodEntryType());
		assertEquals(5, invoke("read", 5));
		assertEquals(1, call.getISCompleted());
		invoke("close");
		InstrumentManager.finishInstrumentation();
		assertEquals(0, call.getISCompleted());
		assertEquals(0, call.getISFailed());
	}

	@Test
	public void injectedCodeRuns() throws Exception {
		InstrumentManager.startInstrumentation();
		invoke("tag");
		Call call = (Call) InstrumentManager.getCurrentRequest().getRemoteCalls().next();
		InstrumentManager.finishInstrumentation();
		// KF is expected as the type of the KafkaCall the injected code creates, which shows the
		// injected body ran in place of the empty original.
		assertEquals("KF", call.getCallType());
		assertEquals(0, call.getISCompleted());
	}

	@Test
	public void unknownOperationKeepsTheOriginalBytes() throws Exception {
		byte[] original = classBytes("java/lang/Runnable");
		// A null loader is passed, as for classes of the bootstrap loader. The returned bytes are
		// compared element by element with the input.
		assertArrayEquals(original, transformer.transform(null, "java/lang/Runnable", null, null, original));
	}
}
