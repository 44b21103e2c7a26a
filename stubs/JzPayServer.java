// Stand-in for the jz pay server, the outside payout service that can't be had here.
// java stubs/JzPayServer.java [port] [signKey]: checks the sign, openId and money, then answers a new payment number.
import com.sun.net.httpserver.HttpServer;
import java.math.BigInteger;
import java.net.*;
import java.security.MessageDigest;
import java.util.*;
import static java.nio.charset.StandardCharsets.UTF_8;

public class JzPayServer {
	public static void main(String[] args) throws Exception {
		String key = args.length > 1 ? args[1] : "jzkey";
		HttpServer server = HttpServer.create(new InetSocketAddress(args.length > 0 ? Integer.parseInt(args[0]) : 8081), 0);
		server.createContext("/", ex -> {
			Map<String, String> p = new HashMap<>();
			for (String pair : new String(ex.getRequestBody().readAllBytes(), UTF_8).split("&")) {
				String[] kv = pair.split("=", 2);
				p.put(URLDecoder.decode(kv[0], UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], UTF_8) : "");
			}
			String text = "money=" + p.get("money") + "&openId=" + p.get("openId") + "&orderId=" + p.get("orderId") + "&remark=" + p.get("remark") + "&key=" + key;
			int code = 400;
			try {
				if (!String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes(UTF_8)))).equals(p.get("sign"))) text = "bad sign";
				else if (p.get("openId").isEmpty()) text = "no openId";
				else if (!(Double.parseDouble(p.get("money")) > 0)) text = "money must be above 0";
				else {
					code = 200;
					text = UUID.randomUUID().toString().replace("-", "");
					System.out.println("payout " + text + ": " + p.get("money") + " to " + p.get("openId"));
				}
			} catch (Exception e) {
				text = "bad request";
			}
			byte[] body = text.getBytes(UTF_8);
			ex.sendResponseHeaders(code, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
	}
}
