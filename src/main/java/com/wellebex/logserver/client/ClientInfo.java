/*
 * Holds, for one remote log server, its address, the current connect attempt and a bounded list of
 * events not yet sent. HSSocketAppender fills the list while the link is down, and its Connector
 * thread drains it once the link is up.
 */
package com.wellebex.logserver.client;

import java.net.SocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.spi.LoggingEvent;
import org.apache.mina.core.future.ConnectFuture;

public class ClientInfo {

	private static final int MAX_CACHE_SIZE = 10000;

	private ConnectFuture future;
	private SocketAddress server;
	/**
	 * Copy-on-write lets the Connector thread iterate and remove while logging threads keep
	 * adding.
	 */
	private List<LoggingEvent> eventCaches=new CopyOnWriteArrayList<LoggingEvent>();

	public ConnectFuture getFuture() {
		return future;
	}

	public void setFuture(ConnectFuture future) {
		this.future = future;
	}

	public SocketAddress getServer() {
		return server;
	}

	public void setServer(SocketAddress server) {
		this.server = server;
	}

	public void addEventCache(LoggingEvent event) {
		// 服务器长时间连不上时缓存不能无限增长，缓存满了以后的日志丢弃
		if (eventCaches.size() < MAX_CACHE_SIZE) {
			eventCaches.add(event);
		}
	}

	public void removeEventCache(LoggingEvent event) {
		eventCaches.remove(event);
	}

	public List<LoggingEvent> getCaches() {
		return eventCaches;
	}
}
