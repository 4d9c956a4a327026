// Заглушка веб-службы Банка России DailyInfo (SOAP 1.1, DailyInfo.asmx), которую читает CursvalTask
// (элемент CURSVAL, атрибут serviceurl). Отвечает на EnumValutesXML и GetCursOnDateXML,
// вычисляя ответ из файла курсов RATES (читается при каждом запросе), строки вида
//   дата;буквенный код;цифровой код;номинал;курс;название      например  2024-01-10;USD;840;1;90.41;Доллар США
// GetCursOnDateXML(On_date) дает по каждой валюте строку с наибольшей датой, не позже On_date.
// Запуск: java stubs/cbr/DailyInfo.java PORT RATES
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DailyInfo {
	public static void main(String[] args) throws Exception {
		Path rates = Path.of(args[1]);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", x -> {
			String req = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			Matcher d = Pattern.compile("<(?:\\w+:)?On_date[^>]*>([0-9-]{10})").matcher(req);
			String onDate = d.find() ? d.group(1) : "9999-12-31";
			boolean curs = req.contains("GetCursOnDateXML");
			// валюта -> последняя строка курса не позже onDate
			Map<String, String[]> last = new TreeMap<>();
			for (String line : Files.readAllLines(rates, StandardCharsets.UTF_8)) {
				String[] f = line.trim().split(";");
				if (f.length < 6 || f[0].compareTo(onDate) > 0) continue;
				String[] prev = last.get(f[1]);
				if (prev == null || prev[0].compareTo(f[0]) <= 0) last.put(f[1], f);
			}
			String op = curs ? "GetCursOnDateXML" : "EnumValutesXML";
			StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
					+ "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
					+ "<" + op + "Response xmlns=\"http://web.cbr.ru/\"><" + op + "Result>"
					+ "<ValuteData" + (curs ? " OnDate=\"" + onDate.replace("-", "") + "\"" : "") + " xmlns=\"\">");
			for (String[] f : last.values()) {
				if (curs) {
					sb.append("<ValuteCursOnDate><Vname>").append(f[5]).append("</Vname><Vnom>").append(f[3])
							.append("</Vnom><Vcurs>").append(f[4]).append("</Vcurs><Vcode>").append(f[2])
							.append("</Vcode><VchCode>").append(f[1]).append("</VchCode></ValuteCursOnDate>");
				} else {
					sb.append("<EnumValutes><Vcode>").append(f[2]).append("</Vcode><Vname>").append(f[5])
							.append("</Vname><Vnom>").append(f[3]).append("</Vnom><VnumCode>").append(f[2])
							.append("</VnumCode><VcharCode>").append(f[1]).append("</VcharCode></EnumValutes>");
				}
			}
			sb.append("</ValuteData></" + op + "Result></" + op + "Response></soap:Body></soap:Envelope>");
			byte[] res = sb.toString().getBytes(StandardCharsets.UTF_8);
			x.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
			x.sendResponseHeaders(200, res.length);
			x.getResponseBody().write(res);
			x.close();
		});
		server.start();
		System.out.println("DailyInfo on 127.0.0.1:" + args[0] + ", rates " + rates);
	}
}
