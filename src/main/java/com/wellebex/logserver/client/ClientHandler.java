/*
 * Client-side MINA handler that reacts only to session exceptions, printing each one's stack trace
 * to standard error.
 */
package com.wellebex.logserver.client;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;

/**
 * 客户端的IoHandler：服务器端只发来心跳（由keep-alive过滤器处理），这里只报告异常
 */
public class ClientHandler extends IoHandlerAdapter {

	@Override
	public void exceptionCaught(IoSession session, Throwable cause)
	throws Exception {
		cause.printStackTrace();
	}
}
