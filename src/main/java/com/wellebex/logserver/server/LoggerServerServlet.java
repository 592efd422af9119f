/*
 * Servlet lifecycle wrapper that starts an HSLoggerServer when the container initializes it and
 * stops it on destroy, reading ports from the comma-separated "ports" init parameter.
 */
package com.wellebex.logserver.server;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

public class LoggerServerServlet extends HttpServlet{

	private HSLoggerServer server;

	private static final String PORTS = "ports";

	@Override
	public void destroy() {
		server.stop();
	}

	@Override
	public void init() throws ServletException {
		server = new HSLoggerServer();
		String portsInfo = this.getServletConfig().getInitParameter(PORTS);
		// Without the parameter, server.init is skipped, so setHandler below throws and the catch
		// only prints the stack trace.
		if (portsInfo != null && !portsInfo.equalsIgnoreCase("")) {
			String[] portArray = portsInfo.split(",");
			List<Integer> portList = new ArrayList<Integer>();
			for (String port : portArray) {
				if (port != null) {
					portList.add(Integer.parseInt(port));
				}
			}
			server.init(new ServerConfig(portList));
		}

		try {
			server.setHandler(new ServerHandler());
			server.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
