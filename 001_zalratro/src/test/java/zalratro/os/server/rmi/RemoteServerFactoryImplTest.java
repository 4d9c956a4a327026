package zalratro.os.server.rmi;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static zalratro.os.SoapClient.arg;
import static zalratro.os.server.automation.AutomationTest.call;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.rmi.registry.LocateRegistry;

import org.junit.jupiter.api.Test;

import zalratro.os.GeliOSFace;
import zalratro.os.SoapClient;
import zalratro.os.TestServer;
import zalratro.os.server.automation.AutomationTest;

/**
 * Удаленный вычислительный узел: RemoteServerFactoryImpl и сервер GeliOSFace с
 * &lt;C-UNIT remote="true"/&gt; запускаются, как в README, каждый в своей JVM.
 */
class RemoteServerFactoryImplTest {

	private static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	private static Process java(String... args) throws Exception {
		String[] cmd = new String[args.length + 3];
		cmd[0] = System.getProperty("java.home") + "/bin/java";
		cmd[1] = "-cp";
		cmd[2] = System.getProperty("java.class.path");
		System.arraycopy(args, 0, cmd, 3, args.length);
		return new ProcessBuilder(cmd).redirectOutput(ProcessBuilder.Redirect.appendTo(new File("target/remote-unit.log"))).redirectErrorStream(true).start();
	}

	@Test
	void queryThroughRemoteUnit() throws Exception {
		TestServer.port(); // база gelios_test со схемой
		int rmi = freePort();
		int http = freePort();
		String config = new String(TestServer.class.getResourceAsStream("/gelios_test_config.xml").readAllBytes(), StandardCharsets.UTF_8)
				.replace("<C-UNIT/>", "<C-UNIT remote=\"true\" host=\"127.0.0.1\" port=\"" + rmi + "\"/>")
				.replace("${port}", String.valueOf(http)).replace("${db}", TestServer.DB_URL).replaceAll("\\$\\{port\\.\\w+}", "1");
		File f = File.createTempFile("gelios_remote_config", ".xml");
		f.deleteOnExit();
		Files.write(f.toPath(), config.getBytes(StandardCharsets.UTF_8));
		Process unit = java("-Djava.security.policy=rmi.policy", "-Dzalratro.os.registry.port=" + rmi, "-Dzalratro.os.logdir=target/log",
				RemoteServerFactoryImpl.class.getName());
		Process face = null;
		try {
			for (int i = 0; ; i++)
				try {
					LocateRegistry.getRegistry("127.0.0.1", rmi).lookup(RemoteServerFactory.RMI_REG_NAME);
					break;
				} catch (Exception ex) {
					if (i > 100)
						throw ex;
					Thread.sleep(100);
				}
			face = java("-Dzalratro.os.config=" + f.getPath(), GeliOSFace.class.getName());
			for (int i = 0; ; i++)
				try (Socket s = new Socket("127.0.0.1", http)) {
					break;
				} catch (Exception ex) {
					if (i > 100)
						throw ex;
					Thread.sleep(100);
				}
			SoapClient c = new SoapClient();
			c.port = http;
			String json = call(c, "Connect", "ExecuteSqlExJSON", AutomationTest.login(c),
					arg("s", "xsd:string", "select proguser_name from proguser where proguser_id = 1"), arg("p", "tns:Hashtable", ""),
					arg("m", "xsd:int", 10), arg("b", "xsd:boolean", true), arg("f", "xsd:boolean", false));
			assertTrue(json.contains("[[\"admin\"]]"), json);
		} finally {
			if (face != null)
				face.destroy();
			unit.destroy();
		}
	}
}
