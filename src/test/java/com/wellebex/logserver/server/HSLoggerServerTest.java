package com.wellebex.logserver.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class HSLoggerServerTest {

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
