/*
 * Holds the listening addresses and acceptor settings for the log server. The constructor turns
 * each port into a wildcard-address socket address. Every other setting is a fixed default that
 * can only be read through its getter.
 */
package com.wellebex.logserver.server;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * 服务器端配置：监听的端口（所有网卡上每个端口一个地址）及acceptor的初始化参数
 */
public class ServerConfig {

	private List<InetSocketAddress> localAddresses = new ArrayList<InetSocketAddress>();

	/**
	 * One more than the number of available processors, e.g. 5 on a 4-core machine.
	 */
	private int processSize = Runtime.getRuntime().availableProcessors() + 1;

	private int threadPoolNum = 16;

	private int backlog = 50;

	private boolean reuseAddress = true;

	private int bothIdleTime = 30;

	private int readBufferSize = 2048;

	private int sendBufferSize = 2048;

	/**
	 * Duplicate ports give duplicate addresses and an empty list gives none. A null entry fails on
	 * unboxing, and a port outside 0–65535 makes InetSocketAddress throw IllegalArgumentException.
	 */
	public ServerConfig(List<Integer> ports) {
		for (Integer port : ports) {
			localAddresses.add(new InetSocketAddress(port));
		}
	}

	/**
	 * Returns the field itself rather than a copy, so changes made by a caller alter this
	 * configuration.
	 */
	public List<InetSocketAddress> getLocalAddresses() {
		return localAddresses;
	}

	public int getProcessSize() {
		return processSize;
	}

	public int getThreadPoolNum() {
		return threadPoolNum;
	}

	public int getBacklog() {
		return backlog;
	}

	public boolean isReuseAddress() {
		return reuseAddress;
	}

	public int getBothIdleTime() {
		return bothIdleTime;
	}

	public int getReadBufferSize() {
		return readBufferSize;
	}

	public int getSendBufferSize() {
		return sendBufferSize;
	}
}
