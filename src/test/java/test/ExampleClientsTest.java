package test;

import static com.wellebex.logserver.server.LogServerTestSupport.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.wellebex.logserver.server.HSLoggerServer;
import com.wellebex.logserver.server.ServerHandler;

/**
 * 示例客户端在各自的JVM中用附带的客户端配置（端口改为本测试服务器的端口）发日志，
 * 服务器端用附带的服务器配置写到logs/下
 */
public class ExampleClientsTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void exampleClientsEventsLandInTheirFiles() throws Exception {
		int port = freePort();
		Properties config = new Properties();
		// Loads the bundled client config, points the REMOTE appender at the test port, and stores
		// the result in a temp file for the child JVMs.
		InputStream in = getClass().getResourceAsStream("/log4j-client.properties");
		config.load(in);
		in.close();
		config.setProperty("log4j.appender.REMOTE.RemoteServer", "localhost:" + port);
		File configFile = folder.newFile("client.properties");
		FileOutputStream out = new FileOutputStream(configFile);
		config.store(out, null);
		out.close();

		// Paths are relative to the working directory and the files persist between runs. Counts
		// taken before the run therefore act as baselines.
		File uiLog = new File("logs/ui.log");
		File businessLog = new File("logs/T_bussiness_socket.log");
		int plain = countLines(uiLog, "UILog FunctionId= - 普通的日志信息");
		int trace = countLines(uiLog, "at test.Client1.main(Client1.java:11)");
		int business = countLines(businessLog, "socketLog FunctionId=bussiness - 日志信息是方式方法9");
		HSLoggerServer server = startServer(new ServerHandler(), port);
		// Each example runs in its own JVM with the rewritten config.
		Process client1 = start(Client1.class, configFile);
		Process logTest = start(LogTest.class, configFile);
		try {
			// Expects ten more plain lines and ten more stack-trace lines than the baseline.
			assertLines(plain + 10, uiLog, "UILog FunctionId= - 普通的日志信息");
			assertLines(trace + 10, uiLog, "at test.Client1.main(Client1.java:11)");
			assertLines(business + 1, businessLog, "socketLog FunctionId=bussiness - 日志信息是方式方法9");
		} finally {
			client1.destroy();
			logTest.destroy();
			server.stop();
		}
	}

	/**
	 * Uses the current JVM's java binary and classpath and passes the config as a file URI. stderr
	 * is merged into stdout and written to a temp file.
	 */
	private Process start(Class<?> main, File configFile) throws Exception {
		ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"-cp", System.getProperty("java.class.path"),
				"-Dlog4j.configuration=" + configFile.toURI(), main.getName());
		builder.redirectErrorStream(true);
		builder.redirectOutput(folder.newFile(main.getSimpleName() + ".out"));
		return builder.start();
	}
}
