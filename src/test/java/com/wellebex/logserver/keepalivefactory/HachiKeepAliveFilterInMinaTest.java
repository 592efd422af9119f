package com.wellebex.logserver.keepalivefactory;

import static com.wellebex.logserver.server.LogServerTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Hierarchy;
import org.apache.mina.core.session.IoSession;
import org.junit.Test;

import com.wellebex.logserver.server.HSLoggerServer;
import com.wellebex.logserver.server.ServerHandler;

public class HachiKeepAliveFilterInMinaTest {

	@Test
	public void idleClientHeartbeatIsAnsweredAndNeverReachesTheHandler() throws Exception {
		final List<IoSession> sessions = new CopyOnWriteArrayList<IoSession>();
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
			Thread.sleep(4500);
			// 心跳没有应答时，ReconnectHandler会再连一次，服务器端就多出一个session
			assertEquals(1, sessions.size());
			assertTrue(sessions.get(0).getReadBytes() > 0);
			assertEquals(0, reachedHandler.size());
		} finally {
			client.shutdown();
			server.stop();
		}
	}
}
