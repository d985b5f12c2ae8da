/*
 * Stand-in for the game's servers and the platform's sign-in service, which are not rebuilt here.
 * One small HTTP server on 127.0.0.1 (port: setting stub.port, default 8976) answers what the app
 * and the dialog library fetch, computed from the files in its data folder (setting stub.data,
 * default stubs/data): the version and resource answers, the resource zip made from res/, meta.xml
 * and the apk; it prints the statistics, crash reports and registration logs it receives; it
 * answers the garden log from garden.json and the phone sign-in with codes it makes.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class StubServer {
	public static final int PORT = Integer.getInteger("stub.port", 8976);

	/** The versionCode the version answer announces; above the app's own, an update is offered. */
	public volatile int version = Integer.getInteger("stub.version", 1);
	public final File data;
	public final PrintStream log;
	private final HttpServer server;
	private final Set<String> issuedCheckCodes = ConcurrentHashMap.newKeySet();
	private final Random random = new Random();

	public StubServer(File data, PrintStream log) throws IOException {
		this.data = data;
		this.log = log;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public static StubServer start() throws IOException {
		return new StubServer(new File(System.getProperty("stub.data", stubsDir() + "/data")), System.out);
	}

	/** The stubs folder, found from the working directory (the project or one of its modules). */
	static String stubsDir() {
		return new File("stubs").isDirectory() ? "stubs" : "../stubs";
	}

	public void stop() {
		server.stop(0);
	}

	public String base() {
		return "http://127.0.0.1:" + PORT + "/";
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		Map<String, String> query = parse(ex.getRequestURI().getRawQuery());
		byte[] body = ex.getRequestBody().readAllBytes();
		int status = 200;
		byte[] reply;
		try {
			if (path.equals("/version")) {
				reply = text("version=" + version + "&url=" + base() + "files/mhsj.apk&md5="
						+ md5(Files.readAllBytes(new File(data, "mhsj.apk").toPath())));
			} else if (path.equals("/resource")) {
				String md5 = md5(resourceZip());
				StringBuilder sb = new StringBuilder();
				for (String suffix : new String[] {"", "_2"}) {
					sb.append("assets_md5").append(suffix).append('=').append(md5)
							.append("&meta").append(suffix).append('=').append(base()).append("files/meta.xml")
							.append("&assets_url").append(suffix).append('=').append(base()).append("files/mhsj_res.zip&");
				}
				reply = text(sb.substring(0, sb.length() - 1));
			} else if (path.equals("/files/mhsj_res.zip")) {
				reply = resourceZip();
			} else if (path.startsWith("/files/") && new File(data, path.substring(7)).isFile()) {
				reply = Files.readAllBytes(new File(data, path.substring(7)).toPath());
			} else if (path.equals("/statistics")) {
				log.println("[stub] statistics " + query + new String(body, StandardCharsets.UTF_8));
				reply = text("ok");
			} else if (path.equals("/crash")) {
				log.println("[stub] crash report " + query.get("file") + ":\n" + new String(body, StandardCharsets.UTF_8));
				reply = text("ok");
			} else if (path.equals("/api/garden/logs")) {
				reply = text(gardenLogs(new JSONObject(new String(body, StandardCharsets.UTF_8))).toString());
			} else if (path.equals("/oauth2/phone_login_code/")) {
				String checkCode = code(16);
				issuedCheckCodes.add(checkCode);
				reply = text(new JSONObject().put("send_phone", "1069" + code(8)).put("login_code", code(6))
						.put("check_code", checkCode).toString());
			} else if (path.equals("/oauth2/phone_login/")) {
				reply = text(phoneLogin(query.get("check_code")).toString());
			} else if (path.endsWith("phone_register.php")) {
				log.println("[stub] phone_register.php " + query + new String(body, StandardCharsets.UTF_8));
				reply = text("ok");
			} else {
				status = 404;
				reply = text("not found");
			}
		} catch (Exception e) {
			status = 500;
			reply = text(String.valueOf(e));
		}
		ex.sendResponseHeaders(status, reply.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(reply);
		}
	}

	private JSONObject phoneLogin(String checkCode) throws Exception {
		if (checkCode == null || !issuedCheckCodes.remove(checkCode)) {
			return new JSONObject().put("error", "301 unknown check_code");
		}
		long now = System.currentTimeMillis() / 1000;
		String suid = String.valueOf(100000 + random.nextInt(900000));
		return new JSONObject().put("access_token", code(32)).put("expires_in", "86400")
				.put("username", "phone_" + suid).put("timestamp", String.valueOf(now))
				.put("signStr", code(32)).put("autoStr", code(16)).put("suid", suid)
				.put("targetServerId", "0").put("verifyToken", code(16)).put("forcePayBack", "0");
	}

	/** The garden events of garden.json for a known uid and token: 30 from the offset, newest first. */
	private JSONObject gardenLogs(JSONObject req) throws Exception {
		JSONObject garden = new JSONObject(new String(Files.readAllBytes(new File(data, "garden.json").toPath()),
				StandardCharsets.UTF_8));
		String uid = req.optString("uid");
		if (!req.optString("token").equals(garden.getJSONObject("tokens").optString(uid, null))) {
			return new JSONObject().put("ok", false).put("error", "身份校验失败，请重新登录游戏。");
		}
		boolean personal = !"world".equals(req.optString("scope"));
		List<JSONObject> events = new ArrayList<>();
		JSONArray all = garden.getJSONArray("events");
		for (int i = 0; i < all.length(); i++) {
			JSONObject e = all.getJSONObject(i);
			if (!personal || uid.equals(e.optString("actor_uid")) || uid.equals(e.optString("owner_uid"))) {
				events.add(e);
			}
		}
		events.sort((a, b) -> Long.compare(b.optLong("time"), a.optLong("time")));
		int offset = Math.max(0, req.optInt("offset"));
		int end = Math.min(events.size(), offset + 30);
		JSONArray page = new JSONArray();
		for (int i = offset; i < end; i++) {
			page.put(events.get(i));
		}
		return new JSONObject().put("ok", true).put("events", page).put("next_offset", end)
				.put("has_more", end < events.size());
	}

	/** res/ zipped with fixed entry times, so the same files give the same md5. */
	public byte[] resourceZip() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(out)) {
			File[] files = new File(data, "res").listFiles();
			Arrays.sort(files);
			for (File f : files) {
				ZipEntry entry = new ZipEntry(f.getName());
				entry.setTime(0);
				zip.putNextEntry(entry);
				zip.write(Files.readAllBytes(f.toPath()));
				zip.closeEntry();
			}
		}
		return out.toByteArray();
	}

	public static String md5(byte[] bytes) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}

	private String code(int length) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < length; i++) {
			sb.append((char) ('0' + random.nextInt(10)));
		}
		return sb.toString();
	}

	private static byte[] text(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	private static Map<String, String> parse(String query) throws IOException {
		Map<String, String> map = new LinkedHashMap<>();
		if (query != null) {
			for (String kv : query.split("&")) {
				int eq = kv.indexOf('=');
				map.put(URLDecoder.decode(eq < 0 ? kv : kv.substring(0, eq), "UTF-8"),
						eq < 0 ? "" : URLDecoder.decode(kv.substring(eq + 1), "UTF-8"));
			}
		}
		return map;
	}
}
