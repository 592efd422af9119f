/*
 * Shared cache of contexts with pending events, guarded by this object's lock because executor
 * threads add to it while the output thread flushes it.
 */
package com.wellebex.logserver.server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.spi.LoggingEvent;

/**
 * 本class的作用是缓存从客户端传来的log，具体输出是由ServerHandler的输出线程来触发的
 * 一个ServerLogOutputContext的List，在输出log后，只保留最后一个ServerLogOutputContext，
 * 其它要清除掉
 */
public class ServerLogOutputList {
	
	private List<ServerLogOutputContext> entries = Collections.synchronizedList(new ArrayList<ServerLogOutputContext>());
	
	private ServerLogOutputContext lastContextInList;
	
	/**
	 * 同步方法，由于流程上存在两个线程（执行器监控用户session的线程和定时输出器的线程）存在交叉操作，所以要将对entries的操作同步
	 */
	public synchronized void addServerLog(ServerLogOutputContext context,LoggingEvent event) {
		// Contexts are reused across batches, so the contains check keeps one context from being
		// listed twice.
		if(!entries.contains(context)){
			entries.add(context);
		}
		context.addServerLog(event);
	}
	
	public synchronized boolean hasLog() {
		boolean haslog = false;
		for(ServerLogOutputContext context : entries) {
			if(context.hasLog()) {
				haslog = true;
				break;
			}
		}
		return haslog;
	}
	
	/**
	 * 输出entries中所有LogOutputContext的缓存日志，之后只保留最后一个LogOutputContext（清空其日志），其余的从列表中清除掉
	 * @throws Exception 
	 */
	public synchronized void outputLog() throws Exception {
		int length = entries.size();
		for(int i=0;i<length;i++) {
			ServerLogOutputContext context = entries.get(i);
			context.outputLog();
		}
		// length is at least one here, since the output thread only calls this after hasLog
		// returns true. The last context stays listed with its events cleared, and the others come
		// back through addServerLog on their next event.
		lastContextInList = entries.get(length-1);
		lastContextInList.clearLogs();
		entries.clear();
		entries.add(lastContextInList);
	}

}
