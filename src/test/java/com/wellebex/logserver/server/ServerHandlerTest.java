/*
 * Tests how the server routes events into files. Events with a FunctionId go to a T_<id>_ file,
 * plain events go to the configured file, and several clients and loggers are checked together.
 * The tests also cover a sustained burst and the output of main. Each expected line comes from the
 * serverFile pattern thread|FunctionId|message.
 */
package com.wellebex.logserver.server;

import static com.wellebex.logserver.server.LogServerTestSupport.*;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.apache.log4j.Hierarchy;
import org.apache.log4j.Logger;
import org.apache.log4j.MDC;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ServerHandlerTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void functionIdRoutesToItsFileAndPlainEventsBackToTheConfiguredFile() throws Exception {
		File file = serverFile("routeLog", folder.getRoot());
		// Expected name: T_ plus the FunctionId plus an underscore plus the logger name plus .log,
		// in the configured directory.
		File f1File = new File(folder.getRoot(), "T_f1_routeLog.log");
		int port = freePort();
		HSLoggerServer server = startServer(new ServerHandler(), port);
		Hierarchy first = clientRepository("routeLog", "localhost:" + port);
		// A second repository opens a second connection to the same server.
		Hierarchy second = clientRepository("routeLog", "localhost:" + port);
		try {
			Logger log = first.getLogger("routeLog");
			log.info("plain-1");
			MDC.put("FunctionId", "f1");
			log.info("f1-1");
			MDC.remove("FunctionId");
			log.info("plain-2");
			// The double bar means the FunctionId field is empty.
			assertLines(1, file, "||plain-1");
			assertLines(1, file, "||plain-2");
			assertLines(1, f1File, "|f1|f1-1");

			// 另一个客户端在appender被切换到T_f1_文件时连上来
			MDC.put("FunctionId", "f1");
			log.info("f1-2");
			MDC.remove("FunctionId");
			assertLines(1, f1File, "|f1|f1-2");
			Logger other = second.getLogger("routeLog");
			other.info("plain-3");
			MDC.put("FunctionId", "f1");
			other.info("f1-3");
			MDC.remove("FunctionId");
			other.info("plain-4");
			assertLines(1, file, "||plain-3");
			assertLines(1, file, "||plain-4");
			assertLines(1, f1File, "|f1|f1-3");

			// 功能号里的路径分隔符不能把文件带出配置的目录
			MDC.put("FunctionId", "a/../../up");
			other.info("up-1");
			// Worked example: a/../../up becomes a_.._.._up, giving T_a_.._.._up_routeLog.log
			// inside the folder.
			assertLines(1, new File(folder.getRoot(), "T_a_.._.._up_routeLog.log"), "|up-1");
		} finally {
			MDC.remove("FunctionId");
			first.shutdown();
			second.shutdown();
			server.stop();
		}
	}

	@Test
	public void eachLoggerOfOneThreadKeepsItsFileAndOneWithoutFileAppenderBlocksNothing() throws Exception {
		// Only multiLog.a and multiLog.b get a server-side FileAppender, while multiLog.none keeps
		// whatever the root logger has.
		File aFile = serverFile("multiLog.a", folder.getRoot());
		File bFile = serverFile("multiLog.b", folder.getRoot());
		int port = freePort();
		HSLoggerServer server = startServer(new ServerHandler(), port);
		Hierarchy client = clientRepository("multiLog", "localhost:" + port);
		PrintStream err = System.err;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Captures stderr to check the message printed for the logger that has no file.
		System.setErr(new PrintStream(printed, true));
		try {
			// Logged first, so the check covers whether it holds back the later events of the same
			// thread.
			client.getLogger("multiLog.none").info("no file");
			client.getLogger("multiLog.a").info("a-1");
			client.getLogger("multiLog.b").info("b-1");
			client.getLogger("multiLog.a").info("a-2");
			assertLines(1, aFile, "|a-1");
			assertLines(1, aFile, "|a-2");
			assertLines(1, bFile, "|b-1");
			assertTrue(printed.toString().contains("服务器端必须存在appenderName为ROLLING的appender"));
		} finally {
			System.setErr(err);
			client.shutdown();
			server.stop();
		}
	}

	@Test
	public void burstIsWrittenOnceWhileTheOutputThreadRuns() throws Exception {
		File file = serverFile("burstLog", folder.getRoot());
		int port = freePort();
		HSLoggerServer server = startServer(new ServerHandler(), port);
		Hierarchy client = clientRepository("burstLog", "localhost:" + port);
		try {
			Logger log = client.getLogger("burstLog");
			log.info("start");
			assertLines(1, file, "|start");
			// Pauses 50 ms at i = 0, 1000, …, 19000, i.e. 20 times, and every one of the 20000
			// lines must arrive exactly once.
			for (int i = 0; i < 20000; i++) {
				log.info("burst");
				if (i % 1000 == 0) {
					Thread.sleep(50);
				}
			}
			assertLines(20000, file, "|burst");
		} finally {
			client.shutdown();
			server.stop();
		}
	}

	@Test
	public void mainPrintsThePathsOfTheStdoutLog() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			ServerHandler.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		String text = printed.toString();
		// The printed text must contain the canonical path of logs/stdout.log.
		assertTrue(text, text.contains(new File("logs/stdout.log").getCanonicalPath()));
		// Expects "logs/" and "stdout.log" each ending a line, with \n as the line separator.
		assertTrue(text, text.contains("logs/\n") && text.endsWith("stdout.log\n"));
	}
}
