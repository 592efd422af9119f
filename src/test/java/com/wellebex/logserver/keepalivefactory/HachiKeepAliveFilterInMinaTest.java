/*
 * Checks the heartbeat filter end to end, with client heartbeats sent every second and a
 * one-second timeout. The first test expects heartbeats to flow on a single session without ever
 * reaching the handler. The second removes the filter from the first server session so that its
 * heartbeats go unanswered. The client is then expected to drop that session and log through a new
 * one.
 */
package com.wellebex.logserver.keepalivefactory;

import static com.wellebex.logserver.server.LogServerTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Hierarchy;
import org.apache.log4j.spi.LoggingEvent;
import org.apache.mina.core.session.IoSession;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.wellebex.logserver.server.HSLoggerServer;
import com.wellebex.logserver.server.ServerHandler;

public class HachiKeepAliveFilterInMinaTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void idleClientHeartbeatIsAnsweredAndNeverReachesTheHandler() throws Exception {
		final List<IoSession> sessions = new CopyOnWriteArrayList<IoSession>();
		// Records every message the handler sees; it must stay empty because heartbeats are
		// consumed in the filter chain.
		final List<Object> reachedHandler = new CopyOnWriteArrayList<Object>();
		ServerHandler handler = new ServerHandler() {
			@Override
			public void sessionCreated(IoSession session) {
				sessions.add(session);
			}

			@Override
			public void messageReceived(IoSession session, Object message) {
				reachedHandler.add(message);
			}
		};
		int port = freePort();
		HSLoggerServer server = startServer(handler, port);
		Hierarchy client = clientRepository("heartbeatLog", "localhost:" + port,
				"KeepAliveRequestInterval", "1", "KeepAliveRequestTimeout", "1");
		try {
			// 4.5 seconds covers several interval-plus-timeout cycles of 2 seconds.
			Thread.sleep(4500);
			// 心跳没有应答时，ReconnectHandler会再连一次，服务器端就多出一个session
			assertEquals(1, sessions.size());
			// Read bytes above zero show that heartbeats did arrive on that single session.
			assertTrue(sessions.get(0).getReadBytes() > 0);
			assertEquals(0, reachedHandler.size());
		} finally {
			client.shutdown();
			server.stop();
		}
	}

	@Test
	public void unansweredHeartbeatReplacesTheConnectionTheAppenderUses() throws Exception {
		final List<IoSession> sessions = new CopyOnWriteArrayList<IoSession>();
		ServerHandler handler = new ServerHandler() {
			@Override
			public void sessionCreated(IoSession session) {
				// 第一个连接上服务器不应答心跳
				if (sessions.isEmpty()) {
					// Removes the filter named keeplive from this session only, so later sessions
					// still answer heartbeats.
					session.getFilterChain().remove("keeplive");
				}
				sessions.add(session);
			}

			@Override
			public void messageReceived(IoSession session, Object message) throws Exception {
				// Heartbeat strings now reach the handler on the first session, so only
				// LoggingEvents are passed on to be written.
				if (message instanceof LoggingEvent) {
					super.messageReceived(session, message);
				}
			}
		};
		File file = serverFile("timeoutLog", folder.getRoot());
		int port = freePort();
		HSLoggerServer server = startServer(handler, port);
		Hierarchy client = clientRepository("timeoutLog", "localhost:" + port,
				"KeepAliveRequestInterval", "1", "KeepAliveRequestTimeout", "1");
		try {
			Thread.sleep(4500);
			client.getLogger("timeoutLog").info("after timeout");
			assertLines(1, file, "|after timeout");
			// Exactly one replacement session, and the unanswered one must be closed.
			assertEquals(2, sessions.size());
			assertFalse(sessions.get(0).isConnected());
		} finally {
			client.shutdown();
			server.stop();
		}
	}
}
