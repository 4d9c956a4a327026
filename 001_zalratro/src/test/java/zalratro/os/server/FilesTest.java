package zalratro.os.server;

import static org.junit.jupiter.api.Assertions.*;
import static zalratro.os.server.SoapDbTest.*;

import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.security.MessageDigest;
import java.sql.*;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.*;
import javax.imageio.ImageIO;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.jupiter.api.*;

import com.icegreen.greenmail.util.*;
import com.unboundid.ldap.listener.*;
import com.unboundid.ldap.listener.interceptor.*;
import com.unboundid.ldap.sdk.SimpleBindRequest;

import zalratro.os.SoapClient;
import zalratro.os.TestServer;
import zalratro.os.server.rimpl.DatabaseManager;
import zalratro.utils.Utils;

/** Файлы и FileConverter, BLOB, почта, хранилище документов, дистрибутив, компиляция ресурса, вход через LDAP, GELKEY */
public class FilesTest {

	static final String DS = "{\"metadata\":[{\"name\":\"ID\",\"midasTypeName\":\"i4\"},{\"name\":\"NAME\","
			+ "\"midasTypeName\":\"string\",\"size\":20}],\"rowdata\":[[1,\"a\"],[2,\"b\"]]}";
	static Process store;
	static int storePort;
	static InMemoryDirectoryServer ldap;

	@BeforeAll
	static void setUp() throws Exception {
		TestServer.port();
		storePort = TestServer.freePort();
		try (Connection d = TestServer.db(); Statement st = d.createStatement()) {
			st.execute("CREATE TABLE t_file (id int PRIMARY KEY, data bytea); INSERT INTO t_file VALUES (1, null);"
					+ "DELETE FROM configsystem WHERE configsystem_id IN (78, 79, 80); INSERT INTO configsystem"
					+ " VALUES (78, 'AAAAAAAAAAAAAAAAAAAAAA'), (79, 'http://127.0.0.1:" + storePort + "'), (80, '1000');"
					+ "INSERT INTO proguser (proguser_name, proguser_status_id, proguser_domain) VALUES ('TEST\\ivan', 1301, 1);"
					+ "INSERT INTO proguserapplication SELECT P.proguser_id, A.application_id FROM proguser P, application A"
					+ " WHERE P.proguser_name = 'TEST\\ivan' AND A.application_exe = 'ADMIN'");
			// приложение из базы: генератор XML (Java, тип 24) и страница (20), которая его вызывает
			st.execute("""
				DO $$ DECLARE a int; o int; g int; p int; BEGIN
				INSERT INTO application (application_name, application_exe, application_type) VALUES ('javaapp', '/javaapp', 2) RETURNING application_id INTO a;
				SELECT MIN(capoper_id) INTO o FROM capoper WHERE capoper_code = 'anonymous';
				INSERT INTO capresource (resourcetype_id, capresource_text) VALUES (24, 'public class filesgenHandler implements ServiceClass.XMLGenerator {
				public org.w3c.dom.Document getXML(javax.servlet.http.HttpServletRequest r, ServiceClass.GResourceLocator l) throws Exception {
				return zalratro.xml.XmlUtils.loadDocument(new java.io.StringReader("<g>compiled</g>")); } }') RETURNING capresource_id INTO g;
				INSERT INTO capresource (resourcetype_id, capresource_text, capresource_blob) VALUES (20, '<xsl:stylesheet version="1.0"
				xmlns:xsl="http://www.w3.org/1999/XSL/Transform"><xsl:template match="/"><p><xsl:value-of select="//g"/></p></xsl:template>
				</xsl:stylesheet>', '<config><JAVA name="x" class="filesgen"/></config>') RETURNING capresource_id INTO p;
				INSERT INTO capresourcewww VALUES (g, 'filesgen'), (p, 'filespage');
				INSERT INTO capresourceapp VALUES (g, a), (p, a);
				INSERT INTO operresource VALUES (o, g, 9), (o, p, 9);
				END $$""");
		}
		store = new ProcessBuilder(ProcessHandle.current().info().command().get(), "-cp", jar(biz.zalratro.docstore.token.key.TokenKey.class)
				+ ":" + jar(org.json.JSONObject.class), "../stubs/docstore/DocStore.java", "" + storePort, "AAAAAAAAAAAAAAAAAAAAAA",
				"target/docstore").inheritIO().start();
		InMemoryDirectoryServerConfig cfg = new InMemoryDirectoryServerConfig("dc=test,dc=local");
		cfg.setSchema(null);
		cfg.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", TestServer.PORTS.get("ldap")));
		cfg.addInMemoryOperationInterceptor(new InMemoryOperationInterceptor() {
			@Override // вход по имени DOMAIN\\user, как в Active Directory
			public void processSimpleBindRequest(InMemoryInterceptedSimpleBindRequest r) {
				SimpleBindRequest b = r.getRequest();
				r.setRequest(new SimpleBindRequest(b.getBindDN().replace("TEST\\", "cn=") + ",dc=test,dc=local", b.getPassword().getValue()));
			}
		});
		ldap = new InMemoryDirectoryServer(cfg);
		ldap.add("dn: dc=test,dc=local", "objectClass: domain");
		ldap.add("dn: cn=ivan,dc=test,dc=local", "objectClass: user", "userPrincipalName: ivan@test.local", "userPassword: secret",
				"objectSid:: AQUAAAAAAAUVAAAAAQAAAAIAAAADAAAA6QMAAA=="); // S-1-5-21-1-2-3-1001
		ldap.startListening();
		TestServer.awaitPort(storePort);
	}

	@AfterAll
	static void tearDown() {
		store.destroy();
		ldap.shutDown(true);
	}

	static String jar(Class<?> c) throws Exception {
		return new File(c.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
	}

	/** Значение элемента Hashtable из ответа */
	static String val(String r, String key) {
		return r.replaceAll("(?s).*key=\"" + key + "\">([^<]*)<.*", "$1");
	}

	/** Загружает файл, возвращает его id */
	static String up(SoapClient c, byte[] data) throws Exception {
		return c.send("/postfile", "application/octet-stream", data).replaceAll(".*\"id\":\"([^\"]+)\".*", "$1");
	}

	/** Тело ответа GET в сессии клиента, null при ошибке */
	static byte[] get(SoapClient c, String path) throws Exception {
		HttpURLConnection h = path.startsWith("http") ? (HttpURLConnection) new URL(path).openConnection() : TestServer.open(path);
		h.setRequestProperty("Cookie", c.cookie);
		return h.getResponseCode() == 200 ? h.getInputStream().readAllBytes() : null;
	}

	static byte[] png(int w, int h) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
	}

	static BufferedImage img(byte[] b) throws Exception {
		return ImageIO.read(new ByteArrayInputStream(b));
	}

	static String xls(byte[] b, int row) throws Exception {
		return new HSSFWorkbook(new ByteArrayInputStream(b)).getSheetAt(0).getRow(row).getCell(1).getStringCellValue();
	}

	@Test
	void filesConverterBlob() throws Exception {
		SoapClient c = new SoapClient();
		String con = login(c, "capital", "admin", "admin"), id = "/getfile_" + up(c, png(40, 20));
		assertEquals(40, img(get(c, id + ".png")).getWidth());
		assertEquals(10, img(get(c, id + ".png?w=20")).getHeight());
		assertEquals(8, img(get(c, "/getfile_" + up(c, Utils.deflate(png(8, 8))) + ".png?z")).getWidth());
		ByteArrayOutputStream ico = new ByteArrayOutputStream();
		net.sf.image4j.codec.ico.ICOEncoder.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB), ico);
		assertEquals(32, img(get(c, "/getfile_" + up(c, ico.toByteArray()) + ".ico?ico=32")).getWidth());
		assertNull(get(c, "/getfile_nothing.png"));
		assertTrue(c.send("/postfile", "multipart/form-data; boundary=X", ("--X\r\nContent-Disposition: form-data; name=\"f\";"
				+ " filename=\"a.txt\"\r\n\r\nhello\r\n--X--\r\n").getBytes()).contains("\"name\":\"a.txt\",\"size\":5"));

		String x = call(c, "FileConverter", "setDataSetToDBF", null, s(DS), b(true));
		assertTrue(fetch(c, call(c, "FileConverter", "getDBFtoDataSet", null, s(x))).contains("<ROW c1=\"2\" c2=\"b\"/>"));
		x = call(c, "FileConverter", "setDataSetToDBF", null, s(DS.replace("[2,\"b\"]", "[2]")), b(true));
		x = fetch(c, call(c, "FileConverter", "getDBFtoDataSet", null, s(x)));
		assertTrue(x.contains("<ROW c1=\"2\"") && !x.contains("<ROW c1=\"2\" c2=\"a\""), x);
		assertTrue(call(c, "FileConverter", "getDBFtoDataSet", null, s(up(c, "bad".getBytes()))).contains("faultstring"));
		x = call(c, "FileConverter", "setDataSetToXLS", null, s(DS), s("T"), s(""), s(""), s(""), i(0));
		assertEquals("b", xls(get(c, "/getfile_" + x + ".xls"), 4));
		x = call(c, "FileConverter", "writeExtToBlob", null, s(up(c, "привет".getBytes("Cp1251"))), s("txt"));
		x = call(c, "FileConverter", "readExtFromBlob", null, s(x));
		assertEquals("txt", val(x, "ext"));
		assertEquals("привет", call(c, "FileConverter", "getFileString", null, s(val(x, "fileId")), s("Cp1251")));
		x = call(c, "FileConverter", "loadCDSFromFile", null, s(call(c, "FileConverter", "saveCDStoFile", null, s(DS))));
		assertTrue(x.contains("\"rowdata\":[[1,\"a\"],[2,\"b\"]]"), x);
		String q = call(c, "Connect", "getQuery", con, s("select proguser_id, proguser_name from proguser where proguser_id = 1"));
		x = call(c, "SQLQuery", "fetchAllToDBF", q, NONE, s(""));
		x = fetch(c, call(c, "FileConverter", "getDBFtoDataSet", null, s(up(c, Base64.getDecoder().decode(x)))));
		assertTrue(x.contains("fieldname=\"PROGUSER_I\"") && x.contains("c2=\"admin\""), x);
		x = call(c, "SQLQuery", "fetchAllToXLS", q, NONE, s("T"), s(""), s(""), s(""), i(0));
		assertEquals("admin", xls(Base64.getDecoder().decode(x), 3));

		call(c, "Connect", "blobUpdate", con, s("t_file"), s("id"), s("data"), i(1), s(up(c, png(200, 100))), b(false));
		q = call(c, "Connect", "getQuery", con, s("select data from t_file where id = 1"));
		BufferedImage w = img(Base64.getDecoder().decode(call(c, "SQLQuery", "fetchBlobImage", q, NONE, s("TEST"))));
		assertTrue(java.util.stream.IntStream.range(0, 20000).filter(k -> w.getRGB(k % 200, k / 200) != 0xff000000).count() > 500);
		assertTrue(call(c, "Connect", "blobUpdate", con, s("t_file"), s("id"), s("data"), i(1), s("none"), b(false)).contains("не найден"));
	}

	@Test
	void mailStoreDistrib() throws Exception {
		SoapClient c = new SoapClient();
		String con = login(c, "capital", "admin", "admin");
		GreenMail smtp = new GreenMail(new ServerSetup(TestServer.PORTS.get("smtp"), "127.0.0.1", "smtp"));
		smtp.start();
		String[] mail = {s("gelios@test.local"), s("user@test.local"), s("Тема"), s("Текст"),
				SoapClient.arg("p", "tns:Hashtable", item("a.txt", "xsd:string", up(c, "вложение".getBytes("utf-8")))), s(""), s("")};
		call(c, "Connect", "emailSend", con, mail);
		jakarta.mail.internet.MimeMessage m = smtp.getReceivedMessages()[0];
		assertEquals("Тема", m.getSubject());
		assertEquals("вложение", ((jakarta.mail.Multipart) m.getContent()).getBodyPart(1).getContent());
		smtp.stop();
		assertTrue(call(c, "Connect", "emailSend", con, mail).contains("Could not connect to SMTP host"));

		String ut = call(c, "Connect", "getUploadToken", con);
		String fid = call(c, "Connect", "uploadFileToStore", con, s(up(c, "hello".getBytes())), s("text/plain"), b(false)).trim();
		String ft = call(c, "Connect", "getFetchToken", con, s(fid), s("w"), s("view")), ap = val(ft, "access_point") + "/?token=";
		assertEquals("hello", new String(get(c, ap + val(ft, "token"))));
		fid = "{\"docs\":[{\"file_id\":\"" + fid + "\",\"watermark\":\"\",\"type\":\"\"}]}";
		assertTrue(call(c, "Connect", "getFetchTokens", con, s(fid)).contains("\"token\":"));
		assertNull(get(c, ap + val(ut, "token"))); // токен загрузки вместо токена выдачи

		assertTrue(fetch(c, call(c, "DistribManager", "getDistribList", null)).contains("<ROW c1=\"demo\" c2=\"Демо\""));
		String u = call(c, "DistribManager", "getVersion", null, s("demo"));
		assertEquals("2", val(u, "version"));
		u = call(c, "DistribManager", "getUpdate", null, s("demo"), s(val(u, "guid")), i(1));
		u = new String(Utils.inflate(get(c, "/" + val(u, "filePath")), false), "Cp1251");
		assertTrue(u.contains("UPDATE_NAME=\"b.txt\"") && !u.contains("web.exe"), u);
		u = call(c, "DistribManager", "getUpdate", null, s("demo"), s("old"), i(1));
		assertEquals("MZ", new String(get(c, "/" + val(u, "filePath")), 0, 2));
		assertTrue(call(c, "distrib/DistribManager", "getINIFile", null, s("app.ini")).contains("\"MAIN\":{\"SERVER\":\"127.0.0.1\"}"));
		assertTrue(new String(get(c, "/demo/web/index.html")).contains("Distrib web app"));
		assertTrue(call(c, "DistribManager", "getVersion", null, s("nope")).contains("не найден"));
	}

	@Test
	void javaLdapGelkey() throws Exception {
		SoapClient c = new SoapClient();
		String con = login(c, "capital", "admin", "admin");
		try (Connection d = TestServer.db(); ResultSet rs = d.createStatement().executeQuery(
				"SELECT capresource_id FROM capresourcewww WHERE capresourcewww_name LIKE 'files%' ORDER BY 1")) {
			rs.next();
			call(c, "Connect", "compileJavaResource", con, i(rs.getInt(1)));
			rs.next();
			assertTrue(call(c, "Connect", "compileJavaResource", con, i(rs.getInt(1))).contains("не требует компиляции"));
		}
		byte[] page = null; // приложение из базы подхватывается в течение 10 с
		for (int k = 0; k < 30 && page == null; k++, Thread.sleep(500))
			page = get(c, "/javaapp/filespage");
		assertTrue(new String(page).contains("<p>compiled</p>"));

		String l = login(c, "capital_ldap", "TEST\\ivan", "secret");
		String sid = call(c, "AdminManager", "getSIDbyUser", call(c, "Connect", "getAdminManager", l), s("TEST\\ivan"));
		assertEquals("S-1-5-21-1-2-3-1001", sid);
		assertTrue(json(c, con, "select proguser_sid from proguser where proguser_domain = 1").contains(sid));
		assertTrue(login(c, "capital_ldap", "TEST\\ivan", "bad").contains("Неправильное имя пользователя или пароль"));

		try (Connection m = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/", "root", "")) {
			m.createStatement().execute("CREATE USER IF NOT EXISTS 'gelios_enc'@'%' IDENTIFIED BY 'pw1'");
		}
		Cipher ci = Cipher.getInstance("AES/CBC/PKCS5Padding");
		ci.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest("k1salt".getBytes()), "AES"),
				new IvParameterSpec(new byte[16]));
		byte[] enc = new byte[32]; // вектор (нули) и шифр
		System.arraycopy(ci.doFinal("pw1".getBytes()), 0, enc, 16, 16);
		org.w3c.dom.Element db = zalratro.xml.XmlUtils.loadDocument(new StringReader("<DATABASE><DRIVERS><DRIVER><TYPE>4</TYPE>"
				+ "<CLASS>org.mariadb.jdbc.Driver</CLASS></DRIVER></DRIVERS><ALIASES><ALIAS><NAME>enc</NAME><URL>jdbc:mysql://127.0.0.1:3306/"
				+ "?permitMysqlScheme</URL><DRIVER>4</DRIVER><SYS-LOGIN>gelios_enc</SYS-LOGIN><SYS-PASSWORD>GELKEY::"
				+ Base64.getEncoder().encodeToString(enc) + "::salt</SYS-PASSWORD></ALIAS></ALIASES></DATABASE>")).getDocumentElement();
		System.setProperty("zalratro.os.passwd.key", "k2");
		assertThrows(Exception.class, () -> new DatabaseManager().readDataBaseConfig(db));
		System.setProperty("zalratro.os.passwd.key", "k1");
		DatabaseManager dm = new DatabaseManager();
		dm.readDataBaseConfig(db);
		dm.getAlias("enc").createConnection().close();
	}
}
