/*
 * Log4j appender that sends each LoggingEvent as a serialized object to every configured server
 * over MINA sockets. activateOptions must run before logging starts: it builds one NIO connector
 * with codec, executor and keep-alive filters, starts one connect attempt per host:port, and
 * starts the daemon Connector thread. append writes to each live session and caches the event per
 * server otherwise. The Connector thread replaces dead links every reconnectionDelay milliseconds
 * and flushes the caches of live ones, while close shuts sessions, thread and connector once.
 */
package com.wellebex.logserver.client;

import com.wellebex.logserver.keepalivefactory.HachiKeepAliveFilterInMina;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.helpers.LogLog;
import org.apache.log4j.spi.LoggingEvent;
import org.apache.mina.core.filterchain.DefaultIoFilterChainBuilder;
import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.service.IoConnector;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.serialization.ObjectSerializationCodecFactory;
import org.apache.mina.filter.executor.ExecutorFilter;
import org.apache.mina.filter.keepalive.KeepAliveFilter;
import org.apache.mina.transport.socket.nio.NioSocketConnector;

public class HSSocketAppender extends AppenderSkeleton {

	private String remoteServer;

	private int connectTimeoutMillis = 60;
	/**
	 * Passed to the keep-alive filter, which takes the interval and the timeout in seconds.
	 */
	private int keepAliveRequestInterval = 60; 
	private volatile int keepAliveRequestTimeout = 30; 
	private static final int DEFAULT_RECONNECTION_DELAY = 30000;
	/**
	 * Milliseconds the Connector thread sleeps before each retry-and-flush pass.
	 */
	private int reconnectionDelay = DEFAULT_RECONNECTION_DELAY;

	/**
	 * Thread count of the ExecutorFilter, and must be positive.
	 */
	private int maximumPoolSize = 16;

	/**
	 * One entry per parsed host:port, added only in activateOptions; append and the Connector
	 * thread both iterate it.
	 */
	private List<ClientInfo> clients=new ArrayList<ClientInfo>();
	private IoConnector connector;
	private Connector conn;

	public HSSocketAppender() {
	}

	/**
	 * Every value is checked before any is stored, so one non-positive argument throws and no
	 * appender is built.
	 */
	public HSSocketAppender(int connectTimeoutMillis, int keepAliveRequestInterval, int keepAliveRequestTimeout, int maximumPoolSize) {
		if (connectTimeoutMillis <= 0) {
			throw new IllegalArgumentException("connectTimeoutMillis must be a positive integer: "
					+ connectTimeoutMillis);
		}
		if (keepAliveRequestInterval <= 0) {
			throw new IllegalArgumentException("keepAliveRequestInterval must be a positive integer: "
					+ keepAliveRequestInterval);
		}
		if (keepAliveRequestTimeout <= 0) {
			throw new IllegalArgumentException("keepAliveRequestTimeout must be a positive integer: "
					+ keepAliveRequestTimeout);
		}
		if (maximumPoolSize <= 0) {
			throw new IllegalArgumentException("maximumPoolSize must be a positive integer: "
					+ maximumPoolSize);
		}
		this.connectTimeoutMillis = connectTimeoutMillis;
		this.keepAliveRequestInterval = keepAliveRequestInterval;
		this.keepAliveRequestTimeout = keepAliveRequestTimeout;
		this.maximumPoolSize = maximumPoolSize;
	}

	@Override
	public void activateOptions() {
		connector = new NioSocketConnector();
		connector.setConnectTimeoutMillis(connectTimeoutMillis);
		DefaultIoFilterChainBuilder filters = connector.getFilterChain();

		// With BOTH_IDLE, a ping goes out after the session has neither read nor written for the
		// interval, and no reply within the timeout calls ReconnectHandler.
		KeepAliveFilter filter = new HachiKeepAliveFilterInMina(IdleStatus.BOTH_IDLE, keepAliveRequestInterval, keepAliveRequestTimeout);
		filter.setForwardEvent(true);
		// Incoming data passes codec, then executor, then keep-alive, so keep-alive messages are
		// handled as decoded objects and are serialized on the way out.
		filters.addLast("codec", new ProtocolCodecFilter(new ObjectSerializationCodecFactory()));
		// 心跳超时由ReconnectHandler等待重连，要在执行器的线程里，不能占住I/O线程
		filters.addLast("exector", new ExecutorFilter(maximumPoolSize));
		filters.addLast("keeplive", filter);
		connector.setHandler(new ClientHandler());
		// For example, "hostA:4560,hostB:4561" yields two clients; an entry without exactly one
		// colon is skipped, and a non-numeric port throws NumberFormatException out of this
		// method.
		String[] addresses = remoteServer.split(",");
		for (int i = 0; i < addresses.length; i++) {
			String address=addresses[i];
			if (address!=null) {
				String[] addressInfo=address.split(":");
				if (addressInfo.length==2) {
					SocketAddress server = new InetSocketAddress(addressInfo[0], Integer.parseInt(addressInfo[1]));
					// connect is asynchronous, so the future may still be pending when logging
					// starts, and append then caches the event.
					ConnectFuture future = connector.connect(server);
					ClientInfo client=new ClientInfo();
					client.setFuture(future);
					client.setServer(server);
					clients.add(client);
				}
			}
		}
		// Started after the clients list is filled; as a daemon it does not keep the JVM running.
		conn=new Connector();
		conn.setDaemon(true);
		conn.start();
	}

	@Override
	protected void append(LoggingEvent event) {
		// 线程名和MDC是在第一次用到时才取的，要在记录日志的线程里取，否则缓存的日志会带上Connector线程的
		event.getThreadName();
		event.getMDCCopy();
		try {
			// Each event goes to every server, and an exception on one client ends the loop for
			// the clients after it.
			for (ClientInfo client:clients) {
				ConnectFuture future=client.getFuture();
				// A session that dropped after connecting counts as down even though its future
				// still reports connected.
				if (future.isConnected() && future.getSession().isConnected()) {
					IoSession session=future.getSession();
					future.awaitUninterruptibly();
					if (session != null) {
						session.write(event);
					}
				}else {
					// Past 10000 cached events for this server, new events are dropped.
					client.addEventCache(event);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * closed is inherited from AppenderSkeleton, and together with synchronized it makes any later
	 * call return at once.
	 */
	public synchronized void close() {
		LogLog.debug("-----the log is closed------");
		if (closed)
			return;
		closed = true;
		cleanUp();
	}

	/**
	 * Force-closes each connected session, then stops the Connector thread, then disposes the
	 * shared connector.
	 */
	private void cleanUp() {
		if (clients.size()>0) {
			for (ClientInfo client:clients) {
				ConnectFuture future=client.getFuture();
				if (future!=null && future.isConnected()) {
					IoSession session=future.getSession();
					if (session!=null) {
						session.close(true);
					}
				}
			}
		}
		// The flag is set before the interrupt, so the loop exits after the interrupted sleep
		// throws instead of sleeping again.
		conn.interrupted = true;
		conn.interrupt();
		connector.dispose();
	}

	/**
	 * Events are sent as serialized objects, so no layout is applied.
	 */
	public boolean requiresLayout() {
		return false; 
	}

	public int getKeepAliveRequestInterval() {
		return keepAliveRequestInterval;
	}

	public void setKeepAliveRequestInterval(int keepAliveRequestInterval) {
		if (keepAliveRequestInterval <= 0) {
			throw new IllegalArgumentException("keepAliveRequestInterval must be a positive integer: "
					+ keepAliveRequestInterval);
		}
		this.keepAliveRequestInterval = keepAliveRequestInterval;
	}

	public int getKeepAliveRequestTimeout() {
		return keepAliveRequestTimeout;
	}


	public void setKeepAliveRequestTimeout(int keepAliveRequestTimeout) {
		if (keepAliveRequestTimeout <= 0) {
			throw new IllegalArgumentException("keepAliveRequestTimeout must be a positive integer: "
					+ keepAliveRequestTimeout);
		}
		this.keepAliveRequestTimeout = keepAliveRequestTimeout;
	}

	public int getMaximumPoolSize() {
		return maximumPoolSize;
	}

	public void setMaximumPoolSize(int maximumPoolSize) {
		if (maximumPoolSize <= 0) {
			throw new IllegalArgumentException(
					"maximumPoolSize must be a positive integer: "
							+ maximumPoolSize);
		}
		this.maximumPoolSize = maximumPoolSize;
	}

	public int getConnectTimeoutMillis() {
		return connectTimeoutMillis;
	}

	public void setConnectTimeoutMillis(int connectTimeoutMillis) {
		if (connectTimeoutMillis <= 0) {
			throw new IllegalArgumentException(
					"connectTimeoutMillis must be a positive integer: "
							+ connectTimeoutMillis);
		}
		this.connectTimeoutMillis = connectTimeoutMillis;
	}

	public String getRemoteServer() {
		return remoteServer;
	}


	public void setRemoteServer(String remoteServer) {
		this.remoteServer = remoteServer;
		if (remoteServer==null) {
			throw new IllegalArgumentException("remoteServer must be not null");
		}
	}


	public int getReconnectionDelay() {
		return reconnectionDelay;
	}


	public void setReconnectionDelay(int reconnectionDelay) {
		this.reconnectionDelay = reconnectionDelay;
	}
	/**
	 * Shares clients with append and is the only place that replaces a client's future or empties
	 * its cache.
	 */
	public class Connector extends Thread{
		boolean interrupted=false;

		public void run() {
			while (!interrupted) {
				try {
					sleep(reconnectionDelay);
					for (ClientInfo client:clients) {
						ConnectFuture future=client.getFuture();
						// Example: the server restarts, so the old session is closed but its
						// future still reports connected. The new future that ReconnectHandler
						// stored on that session is used first, and otherwise a fresh connect
						// starts. The cache waits for a later pass once the new future is
						// connected.
						if (!future.isConnected() || !future.getSession().isConnected()) {
							// 心跳超时后ReconnectHandler连上的新连接记在旧session上，有就接着用
							ConnectFuture reconnected = future.isConnected() ? (ConnectFuture) future.getSession().getAttribute(ConnectFuture.class) : null;
							future = reconnected != null ? reconnected : connector.connect(client.getServer());
							client.setFuture(future);
						}else {
							List<LoggingEvent> caches=client.getCaches();
							if (caches.size()>0) {
								IoSession session=future.getSession();
								// Returns at once, since this branch is only reached with a
								// connected future.
								future.awaitUninterruptibly();
								// The loop runs over a copy-on-write snapshot, so removing inside
								// it works, and events added during the flush wait for the next
								// pass.
								for (LoggingEvent event:caches) {
									session.write(event);
									//put in remove() right behind write(),for make sure that will not be send repeatedly
									client.removeEventCache(event);
								}
							}
						}
					}
				} catch (InterruptedException e) {
					// Ends this pass only; the while condition then decides whether the thread
					// stops.
					e.printStackTrace();
				}
			}
		}
	}
}
