// Stand-in for the offer server, which can't be had here. It answers every URL in AppConfig from
// the params the SDK sends: a balance per device_id, online params from the table it is started
// with, meta-data and download reports accepted with status 1, a user-center page listing its
// ads, a plain banner per ad and each ad's APK (with Range) from a folder of <ad_id>.apk files.
// Run on its own: java -cp target/classes offerserver.OfferServer [port] [apk folder] [key=value ...]
package offerserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public class OfferServer {

	private final HttpServer server;
	private final File apkDir;
	private final Map<String, String> onlineParams;
	private final Map<String, Long> balances = new HashMap<String, Long>();
	/** Every request as "path?query", with "\n" and the body after it for a POST. */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

	public OfferServer(int port, File apkDir, Map<String, String> onlineParams) throws IOException {
		this.apkDir = apkDir;
		this.onlineParams = onlineParams;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.setExecutor(Executors.newCachedThreadPool());
	}

	public static void main(String[] args) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		for (int i = 2; i < args.length; i++) {
			params.put(args[i].substring(0, args[i].indexOf('=')), args[i].substring(args[i].indexOf('=') + 1));
		}
		OfferServer offerServer = new OfferServer(args.length > 0 ? Integer.parseInt(args[0]) : 8780,
				new File(args.length > 1 ? args[1] : "target/apks"), params);
		offerServer.start();
		System.out.println("offer server listening at " + offerServer.getAddress());
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	/** The address to hand to AppConfig.setServer: "http://127.0.0.1:<port>/". */
	public String getAddress() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public synchronized long balance(String deviceId) {
		Long balance = balances.get(deviceId);
		return balance == null ? 0 : balance;
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			String query = exchange.getRequestURI().getRawQuery();
			String body = new String(readAll(exchange.getRequestBody()), "UTF-8");
			requests.add(path + "?" + query + (body.length() > 0 ? "\n" + body : ""));
			Map<String, String> params = parse(query);
			String device = params.get("device_id");
			if (path.equals("/money/total")) {
				json(exchange, account(device));
			} else if (path.equals("/money/give") || path.equals("/money/spend")) {
				json(exchange, changeBalance(device, params, path.endsWith("give")));
			} else if (path.equals("/params")) {
				String value = onlineParams.get(params.get("p_key"));
				json(exchange, value == null ? "{\"status\":\"0\"}"
						: "{\"status\":\"1\",\"p_value\":\"" + escape(value) + "\"}");
			} else if (path.equals("/metadata") || path.equals("/downedads") || path.equals("/connect")) {
				json(exchange, "{\"status\":\"1\"}");
			} else if (path.equals("/usercenter")) {
				StringBuilder page = new StringBuilder("<html><body><ul>");
				for (String adId : adIds()) {
					page.append("<li><img src=\"banner?ad_id=").append(adId).append("\"><a href=\"download?ad_id=")
							.append(adId).append("\">").append(adId).append("</a></li>");
				}
				send(exchange, 200, "text/html; charset=utf-8", page.append("</ul></body></html>").toString().getBytes("UTF-8"));
			} else if (path.equals("/banner") && adIds().contains(params.get("ad_id"))) {
				send(exchange, 200, "image/png", banner(params.get("ad_id")));
			} else if (path.equals("/download") && adIds().contains(params.get("ad_id"))) {
				sendApk(exchange, new File(apkDir, params.get("ad_id") + ".apk"));
			} else {
				send(exchange, 404, "text/plain", "not found".getBytes("UTF-8"));
			}
		} catch (Exception e) {
			send(exchange, 500, "text/plain", e.toString().getBytes("UTF-8"));
		}
	}

	private synchronized String account(String device) {
		return "{\"status\":\"1\",\"user_account\":\"" + balance(device)
				+ "\",\"currency_name\":\"金币\",\"display\":\"1\"}";
	}

	/** Give adds, spend takes away; an unsigned request, a bad number or a spend past zero is refused. */
	private synchronized String changeBalance(String device, Map<String, String> params, boolean give) {
		String number = params.get(give ? "give_point" : "spend_point");
		if (params.get("auth") == null || number == null || !number.matches("[1-9][0-9]{0,9}")) {
			return "{\"status\":\"0\",\"message\":\"bad request\"}";
		}
		long change = give ? Long.parseLong(number) : -Long.parseLong(number);
		if (balance(device) + change < 0) {
			return "{\"status\":\"0\",\"message\":\"not enough points\"}";
		}
		balances.put(device, balance(device) + change);
		return account(device);
	}

	private TreeSet<String> adIds() {
		TreeSet<String> ids = new TreeSet<String>();
		String[] names = apkDir.list();
		for (int i = 0; names != null && i < names.length; i++) {
			if (names[i].endsWith(".apk")) {
				ids.add(names[i].substring(0, names[i].length() - 4));
			}
		}
		return ids;
	}

	/** A plain banner, one colour per ad. */
	private byte[] banner(String adId) throws IOException {
		BufferedImage image = new BufferedImage(320, 50, BufferedImage.TYPE_INT_RGB);
		Graphics2D graphics = image.createGraphics();
		graphics.setColor(new Color(Color.HSBtoRGB((adId.hashCode() % 360) / 360f, 0.6f, 0.8f)));
		graphics.fillRect(0, 0, 320, 50);
		graphics.dispose();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		return png.toByteArray();
	}

	/** Serves the file from the first byte of a "bytes=N-" Range header. */
	private void sendApk(HttpExchange exchange, File apk) throws IOException {
		byte[] data = Files.readAllBytes(apk.toPath());
		String range = exchange.getRequestHeaders().getFirst("Range");
		int start = 0;
		if (range != null && range.startsWith("bytes=")) {
			start = Math.min(data.length, Integer.parseInt(range.substring(6, range.indexOf('-'))));
		}
		if (start > 0) {
			exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + (data.length - 1) + "/" + data.length);
		}
		byte[] part = new byte[data.length - start];
		System.arraycopy(data, start, part, 0, part.length);
		send(exchange, start > 0 ? 206 : 200, "application/vnd.android.package-archive", part);
	}

	private static void json(HttpExchange exchange, String json) throws IOException {
		send(exchange, 200, "application/json; charset=utf-8", json.getBytes("UTF-8"));
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		byte[] bytes = new byte[4096];
		int length;
		while ((length = in.read(bytes)) > 0) {
			buffer.write(bytes, 0, length);
		}
		return buffer.toByteArray();
	}

	private static Map<String, String> parse(String query) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		if (query == null) {
			return params;
		}
		for (String pair : query.split("&")) {
			int equals = pair.indexOf('=');
			if (equals > 0) {
				params.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"),
						URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
			}
		}
		return params;
	}

	private static String escape(String value) {
		return value.replace("\\", "\\\\").replace("\"", "\\\"");
	}
}
