/*
 * Checks that the servlet starts the log server on the ports in its init parameter and that
 * destroy frees them. An event logged by a client must land in the server-side file. Rebinding the
 * same port at the end proves the port was released.
 */
package com.wellebex.logserver.server;

import static com.wellebex.logserver.server.LogServerTestSupport.*;

import java.io.File;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.Enumeration;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

import org.apache.log4j.Hierarchy;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LoggerServerServletTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void servletStartsTheServerOnItsPortsAndDestroyReleasesThem() throws Exception {
		// Initialising with no ports parameter is expected not to throw.
		new LoggerServerServlet().init(config(null));

		File file = serverFile("servletLog", folder.getRoot());
		int port = freePort();
		LoggerServerServlet servlet = new LoggerServerServlet();
		servlet.init(config(String.valueOf(port)));
		Hierarchy client = clientRepository("servletLog", "localhost:" + port);
		try {
			client.getLogger("servletLog").info("through the servlet");
			assertLines(1, file, "|through the servlet");
		} finally {
			client.shutdown();
			servlet.destroy();
		}
		// Succeeds only if destroy released the port; otherwise the bind throws and the test
		// fails.
		new ServerSocket(port).close();
	}

	/**
	 * A minimal config that answers only the ports parameter and returns a null ServletContext.
	 */
	private static ServletConfig config(final String ports) {
		return new ServletConfig() {
			public String getServletName() {
				return "loggerServer";
			}

			public ServletContext getServletContext() {
				return null;
			}

			public String getInitParameter(String name) {
				return "ports".equals(name) ? ports : null;
			}

			public Enumeration<String> getInitParameterNames() {
				return Collections.enumeration(Collections.singletonList("ports"));
			}
		};
	}
}
