package zalratro.os.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.locks.ReentrantLock;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

import zalratro.db.AliasInfo;
import zalratro.db.DriverInfo;
import zalratro.os.TestServer;
import zalratro.os.services.sms.NotificationTaskSMS;

/** Задачи по расписанию: run() на псевдониме тестовой базы, внешние службы - заглушки из stubs/ */
class ServicesTest {
	static AliasInfo alias;
	static final List<Process> stubs = new ArrayList<>();

	@BeforeAll
	static void start() throws Exception {
		TestServer.port();
		alias = new AliasInfo(null, "capital", null, TestServer.DB_URL,
				new DriverInfo(DriverInfo.DBMS_POSTGRESQL, "org.postgresql.Driver", null), "postgres", "", 1, 4, 1);
	}

	@AfterAll
	static void stop() {
		stubs.forEach(Process::destroy);
		alias.close();
	}

	static void sql(String... q) throws Exception {
		try (Connection c = TestServer.db(); Statement st = c.createStatement()) {
			for (String s : q) st.execute(s);
		}
	}

	static String one(String q) throws Exception {
		try (Connection c = TestServer.db(); ResultSet rs = c.createStatement().executeQuery(q)) {
			return rs.next() ? rs.getString(1) : null;
		}
	}

	static Properties props(String... kv) {
		Properties p = new Properties();
		for (int i = 0; i < kv.length; i += 2) p.setProperty(kv[i], kv[i + 1]);
		return p;
	}

	static Path temp(String text) throws Exception {
		return Files.writeString(Files.createTempFile("svc", ".txt"), text);
	}

	/** Запускает заглушку stubs/SRC на свободном порту, возвращает ее адрес */
	static String stub(String src, Object arg) throws Exception {
		int port = TestServer.freePort();
		String classes = new File(LoadBankTask.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
		stubs.add(new ProcessBuilder(ProcessHandle.current().info().command().get(), "-cp", classes,
				"../stubs/" + src, "" + port, "" + arg).inheritIO().start());
		TestServer.awaitPort(port);
		return "http://127.0.0.1:" + port + "/";
	}

	@Test
	void jobRunsJavaResource() throws Exception {
		sql("INSERT INTO capresource (capresource_id, resourcetype_id, capresource_text) VALUES (9100, 24,"
				+ " convert_to('public class TestJobHandler extends ServiceClass.GJobHandler {"
				+ " private final String state;"
				// поле задается после super(c): задание стартует только после конструктора
				+ " public TestJobHandler(java.sql.Connection c) throws Exception { super(c);"
				+ " java.sql.ResultSet r = c.createStatement().executeQuery(\"SELECT ''готово'' FROM pg_sleep(0.2)\"); r.next(); state = r.getString(1); }"
				+ " public void startJob(java.sql.Connection c) throws Exception {"
				+ " java.sql.PreparedStatement p = c.prepareStatement(\"INSERT INTO configsystem VALUES (9100, ?)\"); p.setString(1, state); p.execute(); } }', 'WIN1251'))",
				"INSERT INTO capresourcewww VALUES (9100, 'TestJob')",
				"INSERT INTO capjob (capjob_id, capresource_id, capjob_nextstart) VALUES (9100, 9100, now())");
		new JobsTask(alias, new Properties()).run();
		String q = "SELECT capjobstate_id FROM capjobhistory WHERE capjob_id = 9100";
		for (int i = 0; i < 100 && !"10002".equals(one(q)); i++) Thread.sleep(200);
		assertEquals("10002", one(q));
		assertEquals("готово", one("SELECT configsystem_value FROM configsystem WHERE configsystem_id = 9100"));
	}

	@Test
	void mailSentOrMarkedFailed() throws Exception {
		GreenMail smtp = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
		smtp.start();
		try {
			String ins = "INSERT INTO notification (notification_id, channelnotification_id, notification_address, notification_subj, notification_text)"
					+ " VALUES (%d, 9001, 'user@example.org', 'Тема', 'Текст')";
			sql(String.format(ins, 9200));
			Properties p = props("mail.smtp.host", "127.0.0.1", "mail.smtp.port", "" + smtp.getSmtp().getPort(), "mail.from", "gelios@example.org");
			new NotificationTask(alias, p).run();
			assertEquals("1", one("SELECT notification_status FROM notification WHERE notification_id = 9200"));
			assertEquals("Тема", smtp.getReceivedMessages()[0].getSubject());
			sql(String.format(ins, 9201));
			p.setProperty("mail.smtp.port", "1");
			new NotificationTask(alias, p).run();
			assertEquals("2", one("SELECT notification_status FROM notification WHERE notification_id = 9201"));
		} finally {
			smtp.stop();
		}
	}

	@Test
	void smsPostedToGateway() throws Exception {
		Path log = temp("");
		String url = stub("sms/SmsGateway.java", log);
		sql("INSERT INTO notification (notification_id, channelnotification_id, notification_address, notification_text)"
				+ " VALUES (9300, 9002, '8 (912) 345-67-89', 'Код 1234')");
		new NotificationTaskSMS(alias, props("baseUrl", url + "send", "from", "GeliOS")).run();
		assertEquals("1", one("SELECT notification_status FROM notification WHERE notification_id = 9300"));
		String got = Files.readString(log);
		assertTrue(got.contains("79123456789") && got.contains("Код 1234"), got);
	}

	@Test
	void disconnectNotified() throws Exception {
		sql("INSERT INTO proguser (proguser_id, proguser_name, proguser_status_id) VALUES (9400, 'u9400', 1301)",
				"INSERT INTO proguserchannel VALUES (9400, 9001, 'u9400@example.org')",
				"INSERT INTO proguseractive VALUES (9400, now() - interval '1 hour', 60)");
		new NotificationDisconnectTask(alias, new Properties()).run();
		assertNull(one("SELECT proguser_id FROM proguseractive WHERE proguser_id = 9400"));
		assertEquals("0", one("SELECT notification_status FROM notification WHERE notification_address = 'u9400@example.org'"));
	}

	@Test
	void ratesLoaded() throws Exception {
		String url = stub("cbr/DailyInfo.java", temp("2000-01-01;USD;840;1;27.00;Доллар США\n2000-01-01;JPY;392;100;26.50;Иен\n"));
		sql("INSERT INTO valuta VALUES (9500, 'JPY')", "INSERT INTO cursvaltype VALUES (9500, 'CBR')",
				"INSERT INTO cursvaltypevaluta VALUES (9500, 9500, 9500)");
		new CursvalTask(alias, props("valuta", "JPY", "cursvaltype", "CBR", "serviceurl", url + "DailyInfo.asmx")).run();
		assertEquals("0.265000", one("SELECT cursval_summa FROM cursval WHERE cursvaltypevaluta_id = 9500 AND cursval_date = current_date"));
	}

	@Test
	void banksLoaded() throws Exception {
		Path data = Files.createTempDirectory("bik");
		String[] files = {"BNKSEEK", "VKEY:C:8;PZN:C:2;RGN:C:2;IND:C:6;TNP:C:1;NNP:C:25;NAMEP:C:45;NAMEN:C:30;NEWNUM:C:9;REGN:C:9;DT_IZM:D:8\n"
				+ "K2;30;45;101000;1;Москва;Филиал Банка;Филиал;044525999;1234/1;20240110", "BNKDEL", "VKEY:C:8;DT_IZM:D:8;DATEDEL:D:8",
				"TNP", "TNP:C:1;FULLNAME:C:9;SHORTNAME:C:3\n1;ГОРОД;г", "REG", "RGN:C:2;NAME:C:9\n45;МОСКВА",
				"KEYBASEB", "VKEY:C:8;NAMEMAXB:C:40\nK2;Филиал Банка (полное)", "KEYBASEF", "VKEY:C:8"};
		for (int i = 0; i < files.length; i += 2) Files.writeString(data.resolve(files[i] + ".csv"), files[i + 1] + "\n");
		String url = stub("bik/BikDirectory.java", data);
		sql("INSERT INTO capresource (capresource_id, resourcetype_id, capresource_code) VALUES"
				+ " (9601, 12, 'BNKNAME'), (9602, 12, 'BNKKEY'), (9603, 12, 'BNKLDM'), (9604, 12, 'BNKREGN')",
				"INSERT INTO configsystem VALUES (15, '1')", "INSERT INTO towntype VALUES (9600, 'ГОРОД')",
				"INSERT INTO town (towntype_id, town_name) VALUES (9600, '-')");
		new LoadBankTask(alias, props("serviceurl", url)).run();
		assertEquals("044525999 1 Филиал Банка (полное) 1234/1", one("SELECT bank_code || ' ' || bank_filial || ' ' || bank_fullname || ' ' ||"
				+ " subjectattributevalue_value FROM bank JOIN subjectattributevalue ON subject_id = bank_id AND attribute_id = 9604"));
	}

	@Test
	void resourceCommitted() throws Exception {
		Path dir = Files.createTempDirectory("git");
		sh("cd " + dir + " && git init -q --bare -b main remote && git clone -q remote work && cd work && git config user.name gelios"
				+ " && git config user.email gelios@example.org && git commit -q --allow-empty -m init && git push -q origin main");
		sql("INSERT INTO resourcetrantype VALUES (9700, 'Java')", "INSERT INTO resourcetype VALUES (9700, 'Java-ресурс')",
				"INSERT INTO capconfig VALUES (9700, 'Основная')",
				"INSERT INTO proguser (proguser_id, proguser_name, proguser_status_id) VALUES (9700, 'dev', 1301)",
				"INSERT INTO capresourcecommit (capresource_id, resourcetrantype_id, resourcetype_id, capconfig_id, proguser_id,"
						+ " capresource_name, capresource_code, capresource_text, capresourcecommit_filegr, capresource_comment,"
						+ " capresource_gits, capresource_autorcommit) VALUES (9700, 9700, 9700, 9700, 9700, 'Отчет', 'R1',"
						+ " 'class R1 {}', '', 'первая версия', 'TASK-1', 'dev')");
		ReentrantLock lock = new ReentrantLock();
		new VerControlTask(alias, props("path", dir + "/work", "branch", "main"), lock).run();
		assertFalse(lock.isLocked());
		String log = sh("git -C " + dir + "/remote -c core.quotepath=off log --format=%s --name-only main");
		assertTrue(log.contains("TASK-1. dev: первая версия") && log.contains("Java-ресурс/Отчет R1 (9700)/Отчет.txt"), log);
	}

	static String sh(String cmd) throws Exception {
		Process p = new ProcessBuilder("sh", "-c", cmd).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		assertEquals(0, p.waitFor(), out);
		return out;
	}
}
