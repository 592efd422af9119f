/*
 * Exercises the client appender against a real server bound to free ports. The three tests cover a
 * configured appender with several servers, events logged while no server is reachable, and
 * whether closing stops the Connector threads. Each test writes through LogServerTestSupport,
 * checks exact line counts in the server-side files, and stops the clients before the server in a
 * finally block.
 */
package com.wellebex.logserver.client;

import static com.wellebex.logserver.server.LogServerTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.File;

import org.apache.log4j.Hierarchy;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.MDC;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.wellebex.logserver.server.HSLoggerServer;
import com.wellebex.logserver.server.ServerHandler;

public class HSSocketAppenderTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void configuredAppenderSendsEachEventToEveryServerListed() throws Exception {
		File file = serverFile("configLog", folder.getRoot());
		int port = freePort();
		int otherPort = freePort();
		HSLoggerServer server = startServer(new ServerHandler(), port, otherPort);
		// The middle entry has no port, yet the test expects exactly two copies of each event, one
		// per listening port.
		Hierarchy client = clientRepository("configLog", "localhost:" + port + ",localhost,localhost:" + otherPort,
				"KeepAliveRequestInterval", "0");
		try {
			Logger log = client.getLogger("configLog");
			HSSocketAppender appender = (HSSocketAppender) log.getAppender("R");
			// A configured interval of 0 is expected to leave the value at 60.
			assertEquals(60, appender.getKeepAliveRequestInterval());
			log.info("to both");
			assertLines(2, file, "|to both");
		} finally {
			client.shutdown();
			server.stop();
		}
	}

	@Test
	public void eventsLoggedWhileTheServerIsDownAreSentOnceWithTheirMdc() throws Exception {
		try {
			// A 0 in the second constructor position must throw IllegalArgumentException, while 60
			// in the same position is accepted below.
			new HSSocketAppender(1000, 0, 30, 4);
			fail();
		} catch (IllegalArgumentException e) {
		}
		// Events carrying FunctionId f1 are expected in a file named T_f1_ plus the logger name,
		// beside the configured file.
		File file = new File(folder.getRoot(), "T_f1_cacheLog.log");
		serverFile("cacheLog", folder.getRoot());
		int port = freePort();
		HSSocketAppender appender = new HSSocketAppender(1000, 60, 30, 4);
		// A short delay lets the appender connect soon after the server appears.
		appender.setReconnectionDelay(200);
		appender.setRemoteServer("localhost:" + port);
		appender.activateOptions();
		Logger log = Logger.getLogger("cacheLog");
		MDC.put("FunctionId", "f1");
		// All five events are appended before anything listens on the port. Each must later arrive
		// exactly once and keep the FunctionId it had at append time, even though the MDC entry is
		// removed before the server starts.
		for (int i = 0; i < 5; i++) {
			appender.doAppend(new LoggingEvent(Logger.class.getName(), log, Level.INFO, "cached-" + i, null));
		}
		MDC.remove("FunctionId");
		HSLoggerServer server = startServer(new ServerHandler(), port);
		try {
			for (int i = 0; i < 5; i++) {
				// The %t field must hold the name of the thread that logged on the client, not the
				// name of a server thread.
				assertLines(1, file, Thread.currentThread().getName() + "|f1|cached-" + i);
			}

			// 服务器断开已建立的连接后，日志同样缓存（不等Connector发现），服务器重新起来后补发
			appender.setReconnectionDelay(3000);
			// Lets the connection settle before the server is stopped underneath it.
			Thread.sleep(300);
			server.stop();
			Thread.sleep(500);
			appender.doAppend(new LoggingEvent(Logger.class.getName(), log, Level.INFO, "after-drop", null));
			server = startServer(new ServerHandler(), port);
			// This event has no FunctionId, so it is expected in the plain configured file.
			assertLines(1, new File(folder.getRoot(), "cacheLog.log"), "|after-drop");
		} finally {
			appender.close();
			server.stop();
		}
	}

	@Test
	public void closeStopsTheConnectorAlsoWhenAServerWasNeverReached() throws Exception {
		// One client reaches a live server, and the other points at a port where nothing listens.
		int port = freePort();
		HSLoggerServer server = startServer(new ServerHandler(), port);
		Hierarchy reached = clientRepository("closeLog", "localhost:" + port);
		Hierarchy neverReached = clientRepository("closeLog", "localhost:" + freePort());
		Thread.sleep(500);
		reached.shutdown();
		neverReached.shutdown();
		server.stop();
		// Polls for up to five seconds, because Connector threads may take a moment to exit after
		// shutdown.
		long end = System.currentTimeMillis() + 5000;
		while (connectorAlive() && System.currentTimeMillis() < end) {
			Thread.sleep(100);
		}
		assertFalse(connectorAlive());
	}

	/**
	 * Scans every live thread in the JVM for an instance of HSSocketAppender.Connector.
	 */
	private static boolean connectorAlive() {
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread instanceof HSSocketAppender.Connector && thread.isAlive()) {
				return true;
			}
		}
		return false;
	}
}
