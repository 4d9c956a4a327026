// Заглушка SMS-шлюза: стоит на месте HTTP-шлюза, куда NotificationTaskSMS (NOTIFICATION type="SMS")
// шлет POST на @baseUrl с JSON {"from":..,"to":79991234567,"message":..}.
// Принятое тело дописывает строкой в FILE и отвечает {"result":{"status":{"code":0,"description":"OK"}}};
// номер получателя не из 11 цифр -> code 1.
// Запуск: java stubs/sms/SmsGateway.java PORT FILE
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SmsGateway {
	public static void main(String[] args) throws Exception {
		Path file = Path.of(args[1]);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", x -> {
			String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			Matcher m = Pattern.compile("\"to\"\\s*:\\s*\"?(\\d+)").matcher(body);
			boolean ok = m.find() && m.group(1).length() == 11;
			if (ok) {
				synchronized (file) {
					Files.writeString(file, body.replace('\n', ' ') + "\n", StandardCharsets.UTF_8,
							StandardOpenOption.CREATE, StandardOpenOption.APPEND);
				}
			}
			byte[] res = String.format("{\"result\":{\"status\":{\"code\":%d,\"description\":\"%s\"}}}",
					ok ? 0 : 1, ok ? "OK" : "Неверный номер получателя").getBytes(StandardCharsets.UTF_8);
			x.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
			x.sendResponseHeaders(200, res.length);
			x.getResponseBody().write(res);
			x.close();
		});
		server.start();
		System.out.println("SMS gateway on 127.0.0.1:" + args[0] + ", log " + file);
	}
}
