package zalratro.os.server.rmi;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static zalratro.os.SoapClient.arg;
import static zalratro.os.server.automation.AutomationTest.call;

import java.io.File;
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
		int rmi = TestServer.freePort();
		int http = TestServer.freePort();
		File config = TestServer.config(http, "<C-UNIT remote=\"true\" host=\"127.0.0.1\" port=\"" + rmi + "\"/>");
		Process unit = java("-Djava.security.policy=rmi.policy", "-Dzalratro.os.registry.port=" + rmi, "-Dzalratro.os.logdir=target/log",
				RemoteServerFactoryImpl.class.getName());
		Process face = null;
		try {
			TestServer.await(() -> LocateRegistry.getRegistry("127.0.0.1", rmi).lookup(RemoteServerFactory.RMI_REG_NAME));
			face = java("-Dzalratro.os.config=" + config.getPath(), GeliOSFace.class.getName());
			TestServer.awaitPort(http);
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
