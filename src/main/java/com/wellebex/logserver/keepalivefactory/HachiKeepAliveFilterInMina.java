/*
 * KeepAliveFilter preset that always installs a ReconnectHandler for request timeouts. The
 * constructors differ only in message factory, idle status and timing, with defaults of BOTH_IDLE,
 * a 30-second interval and a 10-second timeout.
 */
package com.wellebex.logserver.keepalivefactory;

import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.filter.keepalive.KeepAliveFilter;
import org.apache.mina.filter.keepalive.KeepAliveMessageFactory;

public class HachiKeepAliveFilterInMina extends KeepAliveFilter {
	private static final int INTERVAL = 30;
	private static final int TIMEOUT = 10;
	
	public HachiKeepAliveFilterInMina(KeepAliveMessageFactory messageFactory) {
		super(messageFactory, IdleStatus.BOTH_IDLE, 
				new ReconnectHandler(), INTERVAL, TIMEOUT);
	}
	
	public HachiKeepAliveFilterInMina() {
		super(new KeepAliveMessageFactoryImpl(), IdleStatus.BOTH_IDLE, 
				new ReconnectHandler(), INTERVAL, TIMEOUT);
	}
	
	/**
	 * HSSocketAppender uses this one with its configured interval and timeout.
	 */
	public HachiKeepAliveFilterInMina(IdleStatus status,int keepAliveRequestInterval, int keepAliveRequestTimeout) {
		super(new KeepAliveMessageFactoryImpl(), status, 
				new ReconnectHandler(), keepAliveRequestInterval, keepAliveRequestTimeout);
	}
}
