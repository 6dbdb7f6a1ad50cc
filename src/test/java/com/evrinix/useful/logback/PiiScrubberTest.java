/*
 * Tests a logback layout that writes events as JSON and replaces the values of named keys with a
 * memento, both when it is configured through logback XML and when its main method filters
 * standard input. The log helper resets the shared logger context, configures it from an XML
 * string that routes the root logger into an in-memory appender, logs one message and returns the
 * bytes written. The main helper swaps System.in and System.out for the length of one call. MDC
 * values are per thread, so clearMdc runs after every test to keep them from leaking.
 */
package com.evrinix.useful.logback;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.classic.spi.LoggingEvent;
import ch.qos.logback.core.OutputStreamAppender;
import ch.qos.logback.core.joran.spi.JoranException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

class PiiScrubberTest {
	/**
	 * Every configuration except the one in errorPaths includes this; without a jsonFormatter the
	 * layout writes nothing and records a status error.
	 */
	private static final String FORMATTER = "<jsonFormatter class=\"ch.qos.logback.contrib.jackson.JacksonJsonFormatter\"/>";

	/**
	 * The appender of the configurations below: it writes what its encoder gives into memory.
	 */
	public static class Memory extends OutputStreamAppender<ILoggingEvent> {
		/**
		 * Package-private so that log can read what was written after casting the appender.
		 */
		final ByteArrayOutputStream out = new ByteArrayOutputStream();

		@Override
		public void start() {
			// The stream is set before super.start() so that the appender starts with somewhere to
			// write.
			setOutputStream(out);
			super.start();
		}
	}

	private final LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();

	@AfterEach
	void clearMdc() {
		MDC.clear();
	}

	/**
	 * Configures logback as a user does, with layoutXml inside the PiiScrubber layout, logs message
	 * with the MDC that the test has put, and returns what the appender wrote.
	 */
	private String log(String layoutXml, String message) throws JoranException {
		// Reset removes the appender of the previous call, so the new Memory holds only this
		// call's output.
		context.reset();
		JoranConfigurator configurator = new JoranConfigurator();
		configurator.setContext(context);
		configurator.doConfigure(new ByteArrayInputStream(("<configuration><appender name=\"memory\" class=\""
				+ Memory.class.getName() + "\"><encoder class=\"ch.qos.logback.core.encoder.LayoutWrappingEncoder\">"
				+ "<layout class=\"com.evrinix.useful.logback.PiiScrubber\">" + layoutXml + "</layout></encoder>"
				+ "</appender><root level=\"INFO\"><appender-ref ref=\"memory\"/></root></configuration>").getBytes(UTF_8)));
		Logger root = context.getLogger(Logger.ROOT_LOGGER_NAME);
		root.info(message);
		// Joran built the appender from Memory's class name, so this cast finds that instance.
		return ((Memory) root.getAppender("memory")).out.toString(UTF_8);
	}

	@Test
	void scrubsTheConfiguredFields() throws Exception {
		MDC.put("email", "a@b.c");
		MDC.put("ssn", "123-45-6789");
		MDC.put("user", "bob");
		String out = log(FORMATTER + "<field>email</field><field>ssn</field><memento>***</memento>", "hello bob");
		assertTrue(out.contains("\"email\":\"***\""), out);
		assertTrue(out.contains("\"ssn\":\"***\""), out);
		assertTrue(out.contains("\"user\":\"bob\""), out);
		assertTrue(out.contains("\"message\":\"hello bob\""), out);
		assertFalse(out.contains("a@b.c") || out.contains("6789"), out);
	}

	@Test
	void scrubbingRules() throws Exception {
		// the default memento, and a value with escaped quotes and backslashes replaced whole
		MDC.put("email", "a\"b\\\",\"c");
		MDC.put("say \"email", "kept");
		// The message contains "email": as text, so only real keys are scrubbed.
		String out = log(FORMATTER + "<field>email</field>", "quote \"email\": \"x\"");
		assertTrue(out.contains("\"email\":\"[scrubbed]\"") && !out.contains("\\\"c"), out);
		// a field's name inside a value, or at the end of another key, is left alone
		assertTrue(out.contains("\"message\":\"quote \\\"email\\\": \\\"x\\\"\""), out);
		assertTrue(out.contains("\"say \\\"email\":\"kept\""), out);
		// Clearing keeps the previous keys out of the next output.
		MDC.clear();

		// a field name is no pattern, and the memento is written literally and escaped
		MDC.put("user.email", "a@b.c");
		MDC.put("userXemail", "kept");
		// "$1" would be a group reference in a regex replacement, and "." would match X in a
		// pattern. Here both stay literal, so userXemail is kept.
		out = log(FORMATTER + "<field>user.email</field><memento>$1 \"x\"</memento>", "m");
		assertTrue(out.contains("\"user.email\":\"$1 \\\"x\\\"\""), out);
		assertTrue(out.contains("\"userXemail\":\"kept\""), out);
	}

	@Test
	void errorPaths() throws Exception {
		// without a jsonFormatter, JsonLayout reports the error and logging goes on
		MDC.put("email", "a@b.c");
		log("<field>email</field>", "m");
		assertTrue(context.getStatusManager().getCopyOfStatusList().stream()
				.anyMatch(s -> s.getMessage().contains("JsonFormatter has not been configured")));

		// an event that JsonLayout renders to nothing gives null
		PiiScrubber layout = new PiiScrubber();
		layout.setField("message");
		for (String include : new String[] { "Timestamp", "Level", "ThreadName", "MDC", "LoggerName",
				"FormattedMessage", "Message", "ContextName", "Exception" }) {
			// Switches off every setInclude flag through reflection, which leaves the JSON map
			// empty.
			PiiScrubber.class.getMethod("setInclude" + include, boolean.class).invoke(layout, false);
		}
		assertNull(layout.doLayout(new LoggingEvent(null, context.getLogger("x"), Level.INFO, "m", null, null)));
	}

	@Test
	void jsonLayoutSettingsStillApply() throws Exception {
		MDC.put("email", "a@b.c");
		// includeMDC false drops the whole mdc object, and scrubbing does not bring it back.
		String out = log(FORMATTER + "<field>email</field><includeMDC>false</includeMDC>", "m");
		assertFalse(out.contains("mdc"), out);
		assertTrue(out.contains("\"message\":\"m\""), out);
	}

	@Test
	void mainScrubsStandardInput() {
		// Keys are scrubbed at any depth, and a number value (ssn 123) becomes the quoted memento.
		// Lines without a named key, or that are not JSON, pass through unchanged.
		assertEquals("{\"email\":\"[scrubbed]\",\"n\":{\"ssn\":\"[scrubbed]\"},\"k\":1}\n{\"name\":\"x\"}\nplain\n",
				main("{\"email\":\"a@b.c\",\"n\":{\"ssn\":123},\"k\":1}\n{\"name\":\"x\"}\nplain\n", "email", "ssn"));
		// no field: not even the empty key is scrubbed
		assertEquals("{\"\":\"a@b.c\"}\n", main("{\"\":\"a@b.c\"}\n"));
	}

	private static String main(String input, String... args) {
		InputStream in = System.in;
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// The original streams come back in finally even if main throws. The PrintStream flushes
		// automatically, so the buffer is complete on return.
		try {
			System.setIn(new ByteArrayInputStream(input.getBytes(UTF_8)));
			System.setOut(new PrintStream(buffer, true, UTF_8));
			PiiScrubber.main(args);
		} finally {
			System.setIn(in);
			System.setOut(out);
		}
		return buffer.toString(UTF_8);
	}
}
