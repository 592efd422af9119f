/*
 * Receives decoded LoggingEvents from MINA sessions and batches them. Each event is filed under a
 * ServerLogOutputContext keyed by session, sending thread and logger, and added to the shared
 * ServerLogOutputList. A daemon OutputLog thread started in the constructor wakes every waittime
 * milliseconds and flushes cached events through the contexts to the server's own log4j loggers.
 * terminationOutput stops that thread.
 */
package com.wellebex.logserver.server;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Appender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;

public class ServerHandler extends IoHandlerAdapter {

	private ServerLogOutputList logCaches = new ServerLogOutputList();

	private final static int DEFAULTWAITTIME = 1000;

	private int waittime = DEFAULTWAITTIME;
	
	private OutputLog output = new OutputLog();
	
	// 服务器log配置文件中各appender的文件路径，在第一次遇到该appender时记下（之后appender可能被切换到T_文件）
	private static final Map<FileAppender, String> configuredFiles = new ConcurrentHashMap<FileAppender, String>();
	
	public ServerHandler() {
		output.setDaemon(true);
		output.start();
	}
	
	@Override
	public void messageReceived(IoSession session, Object message)
			throws Exception {
		
		LoggingEvent event = (LoggingEvent) message;
		ServerLogOutputContext context = getContext(session,event);
		logCaches.addServerLog(context,event);
		
	}
	
	@Override
	public void exceptionCaught(IoSession session, Throwable cause)
	throws Exception {
		cause.printStackTrace();
	}
	
	// 根据连接的线程名和logger名，从session中获取context，即输出上下文
	private ServerLogOutputContext getContext(IoSession session,LoggingEvent event) {
		String threadName = event.getThreadName();
		// Keying by thread name plus logger name gives one context per sending thread and logger
		// within each session.
		ServerLogOutputContext context = (ServerLogOutputContext)session.getAttribute(threadName + event.getLoggerName());
		if(context == null) {
			context = new ServerLogOutputContext();
			Logger remoteLogger = Logger.getLogger(event.getLoggerName());
			Appender appender = null;
			Enumeration<? extends Appender> appenders = remoteLogger.getAllAppenders();
			// Only the logger's first appender is checked; when it is not a FileAppender the
			// context keeps null paths.
			if(appenders.hasMoreElements()){
				appender = appenders.nextElement();
				if(appender!=null && appender instanceof FileAppender){
					FileAppender fileAppender = (FileAppender)appender;
					// putIfAbsent keeps the first path seen for this appender, because outputLog
					// may since have repointed it to a T_ file; the map is static, so every
					// handler shares it.
					configuredFiles.putIfAbsent(fileAppender, fileAppender.getFile());
					context.setInitialFilePath(configuredFiles.get(fileAppender));
					context.setInitialFileName(new File(configuredFiles.get(fileAppender)).getName());
				}
			}
			session.setAttribute(threadName + event.getLoggerName(), context);
		}
		return context;
	}
	
	/**
	 * 终止输出
	 */
	public void terminationOutput(){
		// The flag is set before interrupting, so the InterruptedException from sleep is followed
		// by a loop test that exits.
		output.setInterrupted();
		output.interrupt();
	}
	
	// 输出线程，在waittime时间后，把cache的log输出
	class OutputLog extends Thread{
		
		boolean interrupted = false;
        
        @Override
        public void run(){
        	while(!interrupted){
        		try {
					// Both cache calls synchronize on logCaches, so a flush waits for any
					// addServerLog in progress on an executor thread.
					Thread.sleep(waittime);
					if(logCaches.hasLog())
	        			logCaches.outputLog();
				} catch (InterruptedException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
        		
        	}
        }
        
        /**
         * 设置中断标志为true，使得线程退出
         */
        void setInterrupted(){
        	interrupted = true;
		}
    }
	
	/**
	 * Prints the pieces of a sample path: "logs/stdout.log" gives directory "logs/" and name
	 * "stdout.log", the same split ServerLogOutputContext uses.
	 */
	public static void main(String[] args) throws IOException {
		File file = new File("logs/stdout.log");
		System.out.println(file.getAbsolutePath());
		System.out.println(file.getCanonicalPath());
		String fileName = "logs/stdout.log";
		System.out.println(fileName.substring(0, fileName.lastIndexOf("/")+1));
		System.out.println(file.getName());
	}
	
}
