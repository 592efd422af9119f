/*
 * Covers refusals of misuse and the limits of deserialization on the server. The first test checks
 * the exact messages for a bad main call and for setHandler before init. The second sends a
 * serialized non-LoggingEvent over a raw socket and checks that the server never deserializes it.
 */
package com.wellebex.logserver.server;

import static com.wellebex.logserver.server.LogServerTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.ObjectInputStream;
import java.io.Serializable;
import java.net.Socket;

import org.apache.mina.core.buffer.IoBuffer;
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

	/**
	 * Volatile because a server I/O thread would set it while the test thread reads it.
	 */
	static volatile boolean probeRead = false;

	static class Probe implements Serializable {
		/**
		 * Runs only if the server deserializes a Probe, so probeRead records whether that
		 * happened.
		 */
		private void readObject(ObjectInputStream in) {
			probeRead = true;
		}
	}

	@Test
	public void onlyLoggingEventsAreDeserialized() throws Exception {
		int port = freePort();
		HSLoggerServer server = startServer(new ServerHandler(), port);
		Socket socket = new Socket("localhost", port);
		try {
			// IoBuffer.putObject writes the length-prefixed serialized form that MINA's object
			// codec reads.
			IoBuffer buffer = IoBuffer.allocate(256).setAutoExpand(true).putObject(new Probe()).flip();
			byte[] bytes = new byte[buffer.remaining()];
			buffer.get(bytes);
			socket.getOutputStream().write(bytes);
			// Gives the server time to process the bytes before checking.
			Thread.sleep(1500);
			assertFalse(probeRead);
		} finally {
			socket.close();
			server.stop();
		}
	}
}
