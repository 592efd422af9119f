package com.wellebex.logserver.server;

import static com.wellebex.logserver.server.LogServerTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;

import org.apache.log4j.Hierarchy;
import org.apache.log4j.Logger;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HSLoggerServerTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void serverWritesClientEventsWithStackTraceToTheLoggersFile() throws Exception {
		File file = serverFile("serverTestLog", folder.getRoot());
		int port = freePort();
		HSLoggerServer server = startServer(new ServerHandler(), port);
		Hierarchy client = clientRepository("serverTestLog", "localhost:" + port);
		try {
			Logger log = client.getLogger("serverTestLog");
			log.info("plain");
			log.error("failed", new IllegalStateException("boom"));
			assertLines(1, file, "|plain");
			assertLines(1, file, "|failed");
			assertLines(1, file, "java.lang.IllegalStateException: boom");
		} finally {
			client.shutdown();
			server.stop();
		}
	}

	@Test
	public void wrongUseIsRefused() throws Exception {
		try {
			HSLoggerServer.main(new String[0]);
			fail();
		} catch (Exception e) {
			assertEquals("此main函数的参数长度必须为1", e.getMessage());
		}
		try {
			new HSLoggerServer().setHandler(new ServerHandler());
			fail();
		} catch (Exception e) {
			assertEquals("服务器端未实例化", e.getMessage());
		}
	}
}
