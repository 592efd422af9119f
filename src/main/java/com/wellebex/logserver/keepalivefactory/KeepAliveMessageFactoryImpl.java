/*
 * Supplies the heartbeat messages for a MINA keep-alive filter. The request and the response are
 * each one fixed string, and they are recognised by string equality. Any other message, including
 * every non-string object, is therefore neither a request nor a response.
 */
package com.wellebex.logserver.keepalivefactory;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.keepalive.KeepAliveMessageFactory;

/**
 * 心跳消息工厂：心跳请求和应答都是可序列化的字符串，能通过keep-alive过滤器前面的对象序列化编解码器；
 * 只认这两种消息，其它消息（LoggingEvent）都交给后面的过滤器和handler
 */
public class KeepAliveMessageFactoryImpl implements KeepAliveMessageFactory {

	private static final String HEARTBEAT_REQUEST = "HEARTBEAT_REQUEST";

	private static final String HEARTBEAT_RESPONSE = "HEARTBEAT_RESPONSE";

	public boolean isRequest(IoSession session, Object message) {
		return HEARTBEAT_REQUEST.equals(message);
	}

	public boolean isResponse(IoSession session, Object message) {
		return HEARTBEAT_RESPONSE.equals(message);
	}

	public Object getRequest(IoSession session) {
		return HEARTBEAT_REQUEST;
	}

	/**
	 * Every request gets the same response; the session and the request object are ignored.
	 */
	public Object getResponse(IoSession session, Object request) {
		return HEARTBEAT_RESPONSE;
	}
}
