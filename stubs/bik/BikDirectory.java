// Заглушка справочника БИК Банка России (каталог PluginInterface/GetBicCatalog.aspx и архивы BIK/*.zip),
// который загружает LoadBankTask (элемент LOADBANK, атрибут serviceurl = http://127.0.0.1:PORT/).
// Данные берет из папки DIR: каждый файл ИМЯ.csv становится ИМЯ.DBF в архиве (BNKSEEK, BNKDEL, TNP, REG,
// KEYBASEB, KEYBASEF). Первая строка csv - поля "ИМЯ:ТИП:ДЛИНА;..." (тип C или D, дата как ГГГГММДД),
// остальные - значения через ";" (UTF-8). Каталог дает один архив, датированный последним изменением файлов.
// DBF пишет zalratro.utils.WriterRowDBF проекта (CP866), поэтому нужны его классы:
// Запуск: java -cp 001_zalratro/target/classes stubs/bik/BikDirectory.java PORT DIR
import com.sun.net.httpserver.HttpServer;

import zalratro.utils.WriterRowDBF;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class BikDirectory {
	public static void main(String[] args) throws Exception {
		File dir = new File(args[1]);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", x -> {
			byte[] res;
			try {
				File[] files = dir.listFiles((d, n) -> n.toLowerCase().endsWith(".csv"));
				long modified = 0;
				for (File f : files) modified = Math.max(modified, f.lastModified());
				String day = new SimpleDateFormat("dd.MM.yyyy").format(new Date(modified));
				if (x.getRequestURI().getPath().endsWith("GetBicCatalog.aspx")) {
					res = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><BicDBList><item file=\"bik_db_"
							+ day.replace(".", "") + ".zip\" date=\"" + day + "\"/></BicDBList>").getBytes(StandardCharsets.UTF_8);
				} else {
					ByteArrayOutputStream buf = new ByteArrayOutputStream();
					try (ZipOutputStream zip = new ZipOutputStream(buf)) {
						for (File f : files) {
							zip.putNextEntry(new ZipEntry(f.getName().replaceAll("(?i)\\.csv$", "").toUpperCase() + ".DBF"));
							zip.write(dbf(Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)));
							zip.closeEntry();
						}
					}
					res = buf.toByteArray();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				x.sendResponseHeaders(500, -1);
				x.close();
				return;
			}
			x.sendResponseHeaders(200, res.length);
			x.getResponseBody().write(res);
			x.close();
		});
		server.start();
		System.out.println("BIK directory on 127.0.0.1:" + args[0] + ", data " + dir.getAbsolutePath());
	}

	/** DBF из строк csv: первая - описание полей, остальные - значения */
	static byte[] dbf(List<String> lines) throws Exception {
		String[] head = lines.get(0).trim().split(";");
		Object[][] meta = new Object[head.length][];
		for (int i = 0; i < head.length; i++) {
			String[] f = head[i].split(":");
			meta[i] = new Object[]{f[0], f[1].charAt(0), Integer.valueOf(f[2]), 0};
		}
		File tmp = File.createTempFile("bik", ".dbf");
		try {
			WriterRowDBF out = new WriterRowDBF(tmp, meta, false);
			for (String line : lines.subList(1, lines.size())) {
				if (!line.isBlank()) out.addRow(Arrays.copyOf(line.split(";", -1), head.length));
			}
			out.close();
			return Files.readAllBytes(tmp.toPath());
		} finally {
			tmp.delete();
		}
	}
}
