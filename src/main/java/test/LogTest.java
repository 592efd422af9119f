/*
 * Logs ten info events to "socketLog" with FunctionId "bussiness" in the MDC, the key
 * ServerLogOutputContext reads.
 */
package test;

import org.apache.log4j.Logger;
import org.apache.log4j.MDC;

public class LogTest {

	public static void main(String[] args) {
		Logger log = Logger.getLogger("socketLog");
		MDC.put("FunctionId","bussiness");
		for(int i=0;i<10;i++){
		    log.info("日志信息是方式方法"+i);
		}
	}
}
