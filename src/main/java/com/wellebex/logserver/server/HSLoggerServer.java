/*
 * Runs a MINA TCP server that receives serialized log4j LoggingEvent objects from clients and
 * hands them to an IoHandler. Callers must call init first, which builds the NioSocketAcceptor and
 * its filter chain. setHandler comes next and fails while the acceptor is null, then start binds
 * the configured addresses. stop ends the handler's output thread and disposes the acceptor. The
 * decoder resolves classes only through LoggingEventClassLoader, so incoming objects are limited
 * to a fixed set of types.
 */
package com.wellebex.logserver.server;

import com.wellebex.logserver.keepalivefactory.HachiKeepAliveFilterInMina;

import java.io.IOException;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.spi.LocationInfo;
import org.apache.log4j.spi.LoggingEvent;
import org.apache.log4j.spi.ThrowableInformation;
import org.apache.mina.core.filterchain.DefaultIoFilterChainBuilder;
import org.apache.mina.core.service.IoHandler;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.serialization.ObjectSerializationCodecFactory;
import org.apache.mina.filter.executor.ExecutorFilter;
import org.apache.mina.filter.keepalive.KeepAliveFilter;
import org.apache.mina.transport.socket.SocketAcceptor;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;

public class HSLoggerServer {

	private SocketAcceptor acceptor;

	private IoHandler handler;

	private List<? extends SocketAddress> localAddresses;

	/**
	 * 服务器初始化函数
	 * 
	 * @param serverConfig 服务器端配置
	 */
	public void init(ServerConfig serverConfig) {

		// The processor count from the config sets how many NIO processors share the accepted
		// sessions.
		acceptor = new NioSocketAcceptor(serverConfig.getProcessSize());
		localAddresses = serverConfig.getLocalAddresses();
		// An empty or missing address list is rejected here, before any filter is added, because
		// start binds exactly this list.
		if (localAddresses == null || localAddresses.size() == 0) {
			throw new IllegalArgumentException("服务器地址未设置");
		}
		init(acceptor, serverConfig);

		// add filter
		DefaultIoFilterChainBuilder filters = acceptor.getFilterChain();
		// Filter order matters: the codec comes first so the keep-alive filter and the handler see
		// decoded objects, and the executor goes last so handler calls run on its pool of
		// getThreadPoolNum threads rather than on the I/O threads.
		KeepAliveFilter filter = new HachiKeepAliveFilterInMina();
		// Forwarding lets the idle events that the keep-alive filter handles also reach the
		// handler.
		filter.setForwardEvent(true);
		filters.addLast("codec", new ProtocolCodecFilter(
				new ObjectSerializationCodecFactory(new LoggingEventClassLoader())));
		filters.addLast("keeplive", filter);
		filters.addLast("exector", new ExecutorFilter(
				serverConfig.getThreadPoolNum()));
	}

	// 设置acceptor的初始化参数
	private void init(SocketAcceptor acceptor, ServerConfig serverConfig) {
		acceptor.setBacklog(serverConfig.getBacklog());
		acceptor.setReuseAddress(serverConfig.isReuseAddress());
		// The idle time for both directions drives the idle events the keep-alive filter reacts
		// to.
		acceptor.getSessionConfig().setIdleTime(IdleStatus.BOTH_IDLE,
				serverConfig.getBothIdleTime());
		acceptor.getSessionConfig().setReadBufferSize(
				serverConfig.getReadBufferSize());
		acceptor.getSessionConfig().setSendBufferSize(
				serverConfig.getSendBufferSize());
		acceptor.getSessionConfig().setReuseAddress(
				serverConfig.isReuseAddress());
	}

	/**
	 * 服务器开启函数
	 * 
	 * @throws IOException
	 */
	public void start() throws IOException {
		// Binds every configured address in one call; acceptor and localAddresses are only set by
		// init, so init must run first.
		acceptor.bind(localAddresses);
	}

	/**
	 * 返回IoHandler
	 * 
	 * @return IoHandler
	 */
	public IoHandler getHandler() {
		return handler;
	}

	/**
	 * 设置IoHandler
	 * 
	 * @param handler
	 * @throws Exception
	 */
	public void setHandler(IoHandler handler) throws Exception {
		this.handler = handler;
		// The handler is stored even when this throws, so init must run before setHandler for the
		// acceptor to receive it.
		if (acceptor != null) {
			acceptor.setHandler(handler);
		} else {
			throw new Exception("服务器端未实例化");
		}
	}

	/**
	 * 服务器终止函数，终止log的输出进程并释放acceptor所申请的资源
	 */
	public void stop() {
		((ServerHandler) handler).terminationOutput();
		// stop casts the handler to ServerHandler and ends its output thread before disposing, so
		// it expects setHandler to have been given a ServerHandler.
		if (acceptor != null)
			acceptor.dispose();
	}

	/**
	 * main函数入口，用于测试
	 * 
	 * @param args
	 * @throws Exception
	 */
	public static void main(String[] args) throws Exception {
		// Expects one comma-separated port list, e.g. "8080,8081" becomes ports 8080 and 8081;
		// Integer.parseInt throws on blanks or spaces such as "8080, 8081".
		if (args.length == 1) {
			String portsInfo = args[0];
			String[] portArray = portsInfo.split(",");
			List<Integer> portList = new ArrayList<Integer>();
			for (String port : portArray) {
				if (port != null) {
					portList.add(Integer.parseInt(port));
				}
			}

			HSLoggerServer server = new HSLoggerServer();
			server.init(new ServerConfig(portList));
			try {
				server.setHandler(new ServerHandler());
				server.start();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			throw new Exception("此main函数的参数长度必须为1");
		}

	}

	/**
	 * 反序列化客户端传来的对象时只加载日志事件（LoggingEvent）用到的类，其它类一律拒绝。
	 * 拒绝时抛非受检异常：ClassNotFoundException会让解码器退回默认的类加载
	 */
	private static class LoggingEventClassLoader extends ClassLoader {

		/**
		 * Names are matched exactly against this list of the event, location and throwable types
		 * plus Hashtable and String.
		 */
		private static final List<String> ALLOWED = Arrays.asList(LoggingEvent.class.getName(),
				LocationInfo.class.getName(), ThrowableInformation.class.getName(),
				"java.util.Hashtable", "java.lang.String");

		LoggingEventClassLoader() {
			// Delegation goes to the loader that loaded log4j, so allowed names resolve to the
			// same classes the server's log4j uses.
			super(LoggingEvent.class.getClassLoader());
		}

		@Override
		protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
			if (!ALLOWED.contains(name)) {
				throw new SecurityException("不允许反序列化的类: " + name);
			}
			return super.loadClass(name, resolve);
		}
	}

}
