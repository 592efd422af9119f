/*
 * Runs when a keep-alive request gets no answer. On a client-side session it reconnects to the
 * same remote address, waiting 5 seconds after each failed try. On success it stores the new
 * ConnectFuture as an attribute of the old session and closes the old one, leaving the switch-over
 * to whoever holds that session.
 */
package com.wellebex.logserver.keepalivefactory;

import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.service.IoConnector;
import org.apache.mina.core.service.IoService;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.keepalive.KeepAliveFilter;
import org.apache.mina.filter.keepalive.KeepAliveRequestTimeoutHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ReconnectHandler implements
		KeepAliveRequestTimeoutHandler {
	private static final int MAX_RECONNECT_TIMES = Integer.MAX_VALUE;
	private static final int RECONNECT_INTERVAL = 5000; 
	
	Logger log = LoggerFactory.getLogger(ReconnectHandler.class);

	public void keepAliveRequestTimedOut(KeepAliveFilter filter,
			IoSession session) throws Exception {
		log.debug("Connection lost, connection will be reconnect");
		IoService service = session.getService();
		int reconNum = 0;
		// Only a connector can dial out again, so an acceptor-side session is left as it is.
		if (service instanceof IoConnector) {
			while (reconNum < MAX_RECONNECT_TIMES) {

				if (service != null) {
					IoConnector connector = (IoConnector) service;
					ConnectFuture conFuture = connector
							.connect(session.getRemoteAddress());
					// Blocks the calling thread for each attempt, which is why HSSocketAppender
					// puts an executor ahead of this filter.
					conFuture.awaitUninterruptibly();
					if (conFuture.isConnected()) {
						log.debug("reconnect successful");
						// 新连接交给使用旧连接的一方（HSSocketAppender的Connector线程），关掉失去响应的旧连接
						session.setAttribute(ConnectFuture.class, conFuture);
						session.close(true);
						break;
					} else {
						reconNum++;
						log.debug("the reconnect number of times is:" + reconNum);
					}
					Thread.sleep(RECONNECT_INTERVAL);// reconnect time interval
				}
			}
		}
	}
}
