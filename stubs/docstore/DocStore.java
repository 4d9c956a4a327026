// Заглушка хранилища документов: стоит на месте сервиса с точкой доступа configsystem 79, куда
// Connect.uploadFileToStore шлет POST "?token=<токен загрузки>" и откуда клиенты берут файл GET "?token=<токен выдачи>"
// (Connect.getFetchToken(s)). Токены шифруются ключом configsystem 78 (KEY) и читаются классами 004_token.
// POST: токен upload -> тело сохраняется в DIR под своим SHA-256, ответ - токен файла (file_id: хеш, размер, mime).
// GET: токен fetch -> файл по хешу с его mime. Неверный или просроченный токен -> 403.
// Запуск: java -cp 004_token/target/classes:<json.jar> stubs/docstore/DocStore.java PORT KEY DIR
import biz.zalratro.docstore.token.enc.BytesEncoding;
import biz.zalratro.docstore.token.exchange.FetchTokenHelper;
import biz.zalratro.docstore.token.exchange.FileTokenHelper;
import biz.zalratro.docstore.token.exchange.UploadTokenHelper;
import biz.zalratro.docstore.token.key.TokenHelper;
import biz.zalratro.docstore.token.key.TokenKey;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Date;

public class DocStore {
	public static void main(String[] args) throws Exception {
		byte[] key = new TokenKey(args[1]).key;
		Path dir = Files.createDirectories(Path.of(args[2]));
		SecureRandom random = new SecureRandom();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", x -> {
			int code = 200;
			String mime = "text/plain; charset=utf-8";
			byte[] res;
			try {
				String q = x.getRequestURI().getRawQuery();
				String token = q == null ? "" : q.replaceAll("^(.*&)?token=([^&]*).*$", "$2");
				TokenHelper helper = new TokenHelper(key, random::nextBytes);
				if ("POST".equals(x.getRequestMethod())) {
					UploadTokenHelper upload = new UploadTokenHelper(helper);
					upload.decode(token);
					checkExpired(upload.getExpired());
					byte[] body = x.getRequestBody().readAllBytes();
					byte[] hash = MessageDigest.getInstance("SHA-256").digest(body);
					Files.write(dir.resolve(BytesEncoding.encode(hash)), body);
					FileTokenHelper file = new FileTokenHelper(helper);
					file.setCreated(new Date());
					file.setSize((long) body.length);
					file.setHash(hash);
					file.setMime(x.getRequestHeaders().getFirst("Content-Type"));
					res = file.encode().getBytes(StandardCharsets.UTF_8);
				} else {
					FetchTokenHelper fetch = new FetchTokenHelper(helper);
					fetch.decode(token);
					checkExpired(fetch.getExpired());
					res = Files.readAllBytes(dir.resolve(BytesEncoding.encode(fetch.getHash())));
					if (fetch.getMime() != null)
						mime = fetch.getMime();
				}
			} catch (Exception ex) {
				code = 403;
				res = ("Токен не принят: " + ex).getBytes(StandardCharsets.UTF_8);
			}
			x.getResponseHeaders().set("Content-Type", mime);
			x.sendResponseHeaders(code, res.length);
			x.getResponseBody().write(res);
			x.close();
		});
		server.start();
		System.out.println("Document store on 127.0.0.1:" + args[0] + ", files " + dir);
	}

	private static void checkExpired(Date expired) throws Exception {
		if (expired == null || expired.before(new Date()))
			throw new Exception("срок действия токена истек");
	}
}
