/*
 * Every test that needs a server goes through startServer and serverFile, configures clients
 * through clientRepository, and checks results with assertLines.
 */
package com.wellebex.logserver.server;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Properties;

import org.apache.log4j.FileAppender;
import org.apache.log4j.Hierarchy;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.spi.RootLogger;

/**
 * 测试用的辅助方法：在空闲端口上启动服务器，在服务器端给logger配置写文件的appender，
 * 在另一个log4j仓库里按配置文件配置客户端（如同另一个JVM中的客户端）
 */
public class LogServerTestSupport {

	/**
	 * Binding port 0 lets the OS choose a free port; the socket is closed so the server can bind
	 * that port.
	 */
	public static int freePort() throws IOException {
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		return port;
	}

	/**
	 * init must come before setHandler, because setHandler on an uninitialised server is refused.
	 */
	public static HSLoggerServer startServer(ServerHandler handler, Integer... ports) throws Exception {
		HSLoggerServer server = new HSLoggerServer();
		server.init(new ServerConfig(Arrays.asList(ports)));
		server.setHandler(handler);
		server.start();
		return server;
	}

	/** 服务器端：logger唯一的appender是写到dir下文件的FileAppender，每行为 线程名|FunctionId|消息 */
	public static File serverFile(String loggerName, File dir) throws IOException {
		File file = new File(dir, loggerName + ".log");
		Logger logger = Logger.getLogger(loggerName);
		// Removing existing appenders and turning off additivity means each event goes only to
		// this file, even when a test calls this again for the same logger.
		logger.removeAllAppenders();
		logger.setAdditivity(false);
		logger.addAppender(new FileAppender(new PatternLayout("%t|%X{FunctionId}|%m%n"), file.getPath()));
		return file;
	}

	/** 客户端：loggerName的日志发给remoteServer的HSSocketAppender，其它选项由options给出 */
	public static Hierarchy clientRepository(String loggerName, String remoteServer, String... options) {
		Properties props = new Properties();
		props.setProperty("log4j.logger." + loggerName, "INFO, R");
		props.setProperty("log4j.appender.R", "com.wellebex.logserver.client.HSSocketAppender");
		props.setProperty("log4j.appender.R.RemoteServer", remoteServer);
		props.setProperty("log4j.appender.R.ReconnectionDelay", "200");
		// Options are read as name/value pairs, e.g. ("KeepAliveRequestInterval", "1"); an odd
		// count throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < options.length; i += 2) {
			props.setProperty("log4j.appender.R." + options[i], options[i + 1]);
		}
		// A separate Hierarchy keeps client loggers apart from the server's same-named loggers in
		// the default repository.
		Hierarchy hierarchy = new Hierarchy(new RootLogger(Level.DEBUG));
		new PropertyConfigurator().doConfigure(props, hierarchy);
		return hierarchy;
	}

	public static int countLines(File file, String suffix) throws IOException {
		int count = 0;
		// A file not yet created counts as zero lines.
		if (!file.exists()) {
			return count;
		}
		BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
		try {
			for (String line = reader.readLine(); line != null; line = reader.readLine()) {
				if (line.endsWith(suffix)) {
					count++;
				}
			}
		} finally {
			reader.close();
		}
		return count;
	}

	/** 在时限内等到文件中以suffix结尾的行有count行，再过一个输出周期确认没有多写 */
	public static void assertLines(int count, File file, String suffix) throws Exception {
		// Waits at most 15 seconds for the count to be reached.
		long end = System.currentTimeMillis() + 15000;
		while (countLines(file, suffix) < count && System.currentTimeMillis() < end) {
			Thread.sleep(100);
		}
		// The extra 1.2 seconds catches late duplicates; the count must then match exactly, with
		// the file name and suffix as the failure message.
		Thread.sleep(1200);
		assertEquals(file.getName() + " " + suffix, count, countLines(file, suffix));
	}
}
