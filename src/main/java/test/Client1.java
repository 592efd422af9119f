/*
 * Sends ten pairs of info events to logger "UILog", the second of each carrying an exception.
 */
package test;

import org.apache.log4j.Logger;

public class Client1 {

	public static void main(String[] args) {
		Logger log = Logger.getLogger("UILog");
		for(int i=0;i<10;i++){
			log.info("普通的日志信息");
			log.info("我是错误信息",new Exception());
		}
	}

}
