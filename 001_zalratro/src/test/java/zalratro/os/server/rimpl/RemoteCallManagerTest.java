package zalratro.os.server.rimpl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static zalratro.os.SoapClient.arg;
import static zalratro.os.server.automation.AutomationTest.call;

import java.sql.Connection;
import java.sql.Statement;
import java.util.Base64;

import org.junit.jupiter.api.Test;

import zalratro.GoalVM;
import zalratro.os.SoapClient;
import zalratro.os.TestServer;
import zalratro.os.server.automation.AutomationTest;

/** Компиляция и выполнение GOAL-программы через SOAP на заглушке remotegoalvm */
class RemoteCallManagerTest {

	private static String run(SoapClient c, String rcm, String goal, byte[] in) throws Exception {
		return call(c, "RemoteCallManager", "remoteGoalRun", rcm, arg("g", "xsd:string", goal), arg("e", "xsd:string", "main"),
				arg("x", "xsd:boolean", true), arg("i", "xsd:base64Binary", Base64.getEncoder().encodeToString(in)));
	}

	@Test
	void compileAndRun() throws Exception {
		SoapClient c = new SoapClient();
		String rcm = call(c, "Connect", "getRemoteCallManager", AutomationTest.login(c));
		try (Connection d = TestServer.db(); Statement st = d.createStatement()) {
			st.execute("INSERT INTO capresource (resourcetype_id, capresource_code, capresource_text) VALUES (4, 'G1', 'main(x) := x'::bytea)");
		}
		assertEquals("true", call(c, "RemoteCallManager", "remoteGoalCompile", rcm, arg("g", "xsd:string", "G1"), arg("l", "xsd:string", "L")));
		byte[] out = Base64.getDecoder().decode(run(c, rcm, "G1", GoalVM.writeArgs(7, "x", 1.5f, new int[] {1, 2})));
		assertArrayEquals(new Object[] {7, "x", 1.5, new Integer[] {1, 2}}, GoalVM.readArgs(out));
		assertTrue(run(c, rcm, "G2", GoalVM.writeArgs()).contains("GOAL-программа G2 не скомпилирована"));
		out = Base64.getDecoder().decode(run(c, rcm, "G1", GoalVM.writeArgs(new short[] {1, 2}, new float[] {1.5f}, new byte[] {3})));
		assertArrayEquals(new Object[] {new Short[] {1, 2}, new Float[] {1.5f}, new Byte[] {3}}, GoalVM.readArgs(out));
	}
}
