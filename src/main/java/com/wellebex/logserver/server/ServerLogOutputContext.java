/*
 * Holds events for one sender and logger and writes them through the server's log4j logger of the
 * same name, choosing the target file for each event. ServerHandler sets initialFilePath and
 * initialFileName once from the appender's configured file. outputLog uses them to restore that
 * file or to build a function-specific one, then empties the list.
 */
package com.wellebex.logserver.server;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.apache.log4j.Appender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

/**
 * 本class的作用是输出某一段时间的日志
 * 主要属性是一个列表，用来储存某个时间周期内的日志，在服务器端的处理周期到来的时候
 * 输出这个列表里面的log。
 * 另一个属性是initialFilePath，是在服务器log配置文件里面出现的appender的filePath。
 * 日志中带有功能号时，输出到带有该功能号前缀的文件中。
 */
public class ServerLogOutputContext {

	private static final String FUNCTIONID = "FunctionId";
	
	private static final String APPENDERNAME = "REMOTEROLLING";
	
	private String initialFilePath;

	private String initialFileName;

    /**
     * Not synchronized itself; additions and the flush both run under ServerLogOutputList's lock.
     */
    private List<LoggingEvent> events = new ArrayList<LoggingEvent>();

	public String getInitialFilePath() {
		return initialFilePath;
	}

	public void setInitialFilePath(String initialFilePath) {
		this.initialFilePath = initialFilePath;
	}

	public String getInitialFileName() {
		return initialFileName;
	}

	public void setInitialFileName(String initialFileName) {
		this.initialFileName = initialFileName;
	}

    /**
     * 增加一条日志
     * @param event 日志
     */
	public void addServerLog(LoggingEvent event) {
		events.add(event);
	}

    /**
     * 清除日志
     */
	public void clearLogs() {
		events.clear();
	}

    /**
     * 是否含有日志
     * @return 是否含有日志
     */
	public boolean hasLog() {
		if (events.size() != 0)
			return true;
		else
			return false;
	}

    /**
     * 输出日志
     * @throws Exception 
     */
	public void outputLog() throws Exception {
        for(LoggingEvent event:events){
        	Logger remoteLogger = null;
        	remoteLogger = Logger.getLogger(event.getLoggerName());
        	// The FunctionId MDC entry set by the client decides whether this event goes to a
        	// prefixed file.
        	String functionId = (String) event.getMDC(FUNCTIONID);
        	if(remoteLogger != null){
        		Appender appender = null;
        		Enumeration<? extends Appender> appenders = remoteLogger.getAllAppenders();
        		if(appenders.hasMoreElements()){
        			appender = appenders.nextElement();
        		}
        		if(appender != null && appender instanceof FileAppender){
                    FileAppender fileAppender = (FileAppender)appender;
                    String file = fileAppender.getFile();
                    if(functionId != null){//如果输入了功能号
                    	String fileName = new File(file).getName();
                    	// Slashes in the id become underscores so it stays one part of a file
                    	// name, e.g. id "a/b" gives prefix "T_a_b_".
                    	String prefix = new StringBuilder("T_").append(functionId.replace('/', '_').replace('\\', '_')).append("_").toString();
                    	if(fileName.indexOf(prefix) == -1){
                    		// The directory is cut at the last '/', so file "logs/app.log" with
                    		// initialFileName "app.log" becomes "logs/T_a_b_app.log"; the appender
                    		// is reopened only when the current name lacks the prefix.
                    		String path = file.substring(0,file.lastIndexOf("/")+1);
                    		file = new StringBuilder(path).append(prefix).append(initialFileName).toString();
                    		fileAppender.setFile(file);
                        	fileAppender.activateOptions();
                    	}        
                    }else{
                    	// Without an id, the appender is pointed back at its configured file and
                    	// reopened only if it had been switched away.
                    	fileAppender.setFile(initialFilePath);
                    	if(!initialFilePath.equals(file)){
                    		fileAppender.activateOptions();
                    	}
                    }
                    // Filters by the server's effective level for this logger name, as the logger
                    // would for a local call.
                    if(event.getLevel().isGreaterOrEqual(remoteLogger.getEffectiveLevel())){
                    	remoteLogger.callAppenders(event);
                    }	
        		}else{
        			new Exception("服务器端必须存在appenderName为ROLLING的appender" +
					"或者appender必须是FileAppender的子类").printStackTrace();
        		}
        	}
        }
        this.clearLogs();
	}
}
