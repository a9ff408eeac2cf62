/*
 * 代替品（stand-in）：本应用调用的服务器，用 JDK 的 com.sun.net.httpserver 写成。
 * - HTTP 接口 index.php?g=Api&m=User&a=ACTION（代码里的主机 api.example、cloud-service.example、server.example），
 *   返回 JSON {status, message, data}，status 为 0 表示成功；
 * - UploadImpl 调用的 SOAP 1.1 服务 uploadImage（arg0 文件名，arg1 文件的 base64）；
 * - 存下的文件（故障图片、上传的图片，也作推送图片）按路径下载（任一主机，如 push-images.example）。
 * 登录注册只是简单替代：账户存在内存里，验证码打印到日志（代替短信）。其余是可用的小型替代实现。
 * 应用经 JVM 的 http.proxyHost / http.proxyPort 设置（127.0.0.1 和本服务器端口）来到这里，
 * HTTPS 经 https.proxyHost / https.proxyPort 设置来到本服务器的 CONNECT 隧道，再到它的 HTTPS 端口
 * （证书启动时用 keytool 现生成，这台 JVM 信任它）；代码里写死的主机和 IP 从不被连接。
 * 带密码的接口（Register、Login、Resetpass、Changepass、changemobile）只经 HTTPS 受理。
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public final class ApiServer {
	private static final String SOAP_ENV = "http://schemas.xmlsoap.org/soap/envelope/";

	private static HttpServer server;
	private static ServerSocket tunnel;
	/** 手机号 -> 账户 */
	private static final Map<String, Account> accounts = new HashMap<String, Account>();
	/** 手机号 -> 最后发送的验证码 */
	private static final Map<String, String> captchas = new HashMap<String, String>();
	private static final List<JSONObject> breakdowns = new ArrayList<JSONObject>();
	/** 路径 -> 文件内容 */
	private static final Map<String, byte[]> files = new HashMap<String, byte[]>();
	private static final SecureRandom random = new SecureRandom();
	private static int nextUserId = 1;

	private static class Account {
		int id;
		String mobile;
		String password;
		String name;
		String signKey;
	}

	private ApiServer() {
	}

	/**
	 * 启动（只启动一次）于 127.0.0.1 的空闲端口，并把 http.proxyHost / http.proxyPort 指向它，
	 * https.proxyHost / https.proxyPort 指向 CONNECT 隧道。
	 *
	 * @return 端口
	 */
	public static synchronized int start() {
		if (server == null) {
			try {
				server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
			server.createContext("/", ApiServer::handle);
			server.setExecutor(Executors.newCachedThreadPool(ApiServer::daemon));
			server.start();
			tunnel = startHttps();
		}
		int port = server.getAddress().getPort();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", String.valueOf(tunnel.getLocalPort()));
		return port;
	}

	/** 代码里各主机的自签证书、用它的 HTTPS 服务器和通往它的 CONNECT 隧道；这台 JVM 的 HTTPS 连接信任该证书 */
	private static ServerSocket startHttps() {
		try {
			File file = File.createTempFile("standin", ".p12");
			file.delete();
			char[] password = "standin".toCharArray();
			Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
					"-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
					"-dname", "CN=api.example", "-ext", "SAN=dns:api.example,dns:cloud-service.example,dns:server.example",
					"-storetype", "PKCS12", "-keystore", file.getPath(), "-storepass", new String(password)).inheritIO().start();
			if (keytool.waitFor() != 0) {
				throw new IOException("keytool failed");
			}
			KeyStore keys = KeyStore.getInstance("PKCS12");
			try (InputStream is = new FileInputStream(file)) {
				keys.load(is, password);
			}
			file.delete();
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(keys, password);
			KeyStore trusted = KeyStore.getInstance("PKCS12");
			trusted.load(null, null);
			trusted.setCertificateEntry("standin", keys.getCertificate("standin"));
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(trusted);
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
			HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());

			HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
			https.setHttpsConfigurator(new HttpsConfigurator(context));
			https.createContext("/", ApiServer::handle);
			https.setExecutor(Executors.newCachedThreadPool(ApiServer::daemon));
			https.start();
			int target = https.getAddress().getPort();
			ServerSocket listener = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
			daemon(() -> {
				while (true) {
					try {
						Socket client = listener.accept();
						daemon(() -> connect(client, target)).start();
					} catch (IOException e) {
						return;
					}
				}
			}).start();
			return listener;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** CONNECT 请求：读完请求头，答 200，再在客户端和 HTTPS 端口之间双向转发 */
	private static void connect(Socket client, int target) {
		try (Socket c = client; Socket s = new Socket(InetAddress.getLoopbackAddress(), target)) {
			InputStream in = c.getInputStream();
			for (int last = 0, b; last != 0x0d0a0d0a; last = (last << 8) | b) {
				if ((b = in.read()) < 0) {
					return;
				}
			}
			c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			Thread back = daemon(() -> pipe(s, c));
			back.start();
			pipe(c, s);
			back.join();
		} catch (Exception e) {
			// 连接已断开
		}
	}

	private static void pipe(Socket from, Socket to) {
		try {
			InputStream in = from.getInputStream();
			OutputStream out = to.getOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) >= 0;) {
				out.write(buffer, 0, n);
				out.flush();
			}
			to.shutdownOutput();
		} catch (IOException e) {
			// 连接已断开
		}
	}

	private static Thread daemon(Runnable r) {
		Thread t = new Thread(r, "ApiServer");
		t.setDaemon(true);
		return t;
	}

	/** 最后一次发给该手机号的验证码，没有时为 null */
	public static synchronized String captcha(String mobile) {
		return captchas.get(mobile);
	}

	private static void handle(HttpExchange ex) throws IOException {
		try {
			byte[] body = readAll(ex.getRequestBody());
			URI uri = ex.getRequestURI();
			String path = uri.getPath() == null ? "/" : uri.getPath();
			String host = uri.getHost() != null ? uri.getHost() : ex.getRequestHeaders().getFirst("Host");
			if (ex.getRequestHeaders().containsKey("SOAPAction")) {
				soap(ex, body);
			} else if (path.endsWith("/index.php")) {
				Map<String, String> params = new HashMap<String, String>();
				parseForm(uri.getRawQuery(), params);
				if ("POST".equals(ex.getRequestMethod())) {
					parseForm(new String(body, StandardCharsets.UTF_8), params);
				}
				JSONObject result = api(params.get("a"), params, host, ex instanceof HttpsExchange);
				send(ex, 200, "application/json; charset=utf-8", result.toString().getBytes(StandardCharsets.UTF_8));
			} else {
				byte[] file;
				synchronized (ApiServer.class) {
					file = files.get(path);
				}
				if (file == null) {
					send(ex, 404, "text/plain; charset=utf-8", "文件不存在".getBytes(StandardCharsets.UTF_8));
				} else {
					String type = URLConnection.guessContentTypeFromName(path);
					send(ex, 200, type == null ? "application/octet-stream" : type, file);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	private static synchronized JSONObject api(String action, Map<String, String> p, String host, boolean secure)
			throws JSONException {
		String mobile = p.get("mobile");
		Account a;
		if (!secure && String.valueOf(action).matches("Register|Login|Resetpass|Changepass|changemobile")) {
			return fail("密码只经 HTTPS 受理");
		}
		switch (String.valueOf(action)) {
		case "Captcha":
			boolean reset = "2".equals(p.get("captcha_type"));
			if (reset && !accounts.containsKey(mobile)) {
				return fail("该手机号未注册");
			} else if (!reset && accounts.containsKey(mobile)) {
				return fail("该手机号已注册");
			}
			String code = String.format("%06d", random.nextInt(1000000));
			captchas.put(mobile, code);
			System.out.println("[ApiServer] 短信：发给 " + mobile + " 的验证码是 " + code);
			return ok(null);
		case "Register":
			if (accounts.containsKey(mobile)) {
				return fail("该手机号已注册");
			} else if (!checkCaptcha(mobile, p.get("captcha"))) {
				return fail("验证码错误");
			}
			a = new Account();
			a.id = nextUserId++;
			a.mobile = mobile;
			a.password = p.get("member_pass");
			a.name = p.get("member_name");
			a.signKey = String.format("%032x", new java.math.BigInteger(128, random));
			accounts.put(mobile, a);
			return ok(new JSONObject().put("user_id", a.id));
		case "Login":
			a = accounts.get(mobile);
			if (a == null) {
				return fail("该手机号未注册");
			} else if (!a.password.equals(p.get("member_pass"))) {
				return fail("密码错误");
			}
			return ok(new JSONObject().put("user_id", a.id).put("mobile", a.mobile).put("member_name", a.name)
					.put("sign_key", a.signKey).put("ble_mac", "").put("framenum", "").put("dealer", "")
					.put("buy_date", "").put("buy_area", "").put("buy_address", "").put("tel_no", ""));
		case "Resetpass":
			a = accounts.get(mobile);
			if (a == null) {
				return fail("该手机号未注册");
			} else if (!checkCaptcha(mobile, p.get("captcha"))) {
				return fail("验证码错误");
			}
			a.password = p.get("member_pass");
			return ok(null);
		case "Changepass":
			a = byId(p.get("user_id"));
			if (a == null) {
				return fail("用户不存在");
			} else if (!a.password.equals(p.get("old_pass"))) {
				return fail("原密码错误");
			}
			a.password = p.get("member_pass");
			return ok(null);
		case "changemobile":
			a = byId(p.get("user_id"));
			String newMobile = p.get("newmobile");
			if (a == null) {
				return fail("用户不存在");
			} else if (!a.password.equals(p.get("member_pass"))) {
				return fail("密码错误");
			} else if (accounts.containsKey(newMobile)) {
				return fail("该手机号已注册");
			} else if (!checkCaptcha(newMobile, p.get("newcaptcha"))) {
				return fail("验证码错误");
			}
			accounts.remove(a.mobile);
			a.mobile = newMobile;
			a.password = p.get("newmember_pass");
			accounts.put(newMobile, a);
			return ok(null);
		case "Breakdowns":
			// 保存所有字段；图片 image1..N（base64）存为文件，记下其地址
			JSONObject report = new JSONObject();
			int id = breakdowns.size() + 1;
			for (Map.Entry<String, String> e : p.entrySet()) {
				if (!e.getKey().matches("g|m|a|image\\d+")) {
					report.put(e.getKey(), e.getValue());
				}
			}
			JSONArray images = new JSONArray();
			for (int i = 1; p.containsKey("image" + i); i++) {
				String path = "/breakdowns/" + id + "_" + i + ".jpg";
				files.put(path, Base64.getMimeDecoder().decode(p.get("image" + i)));
				images.put(new JSONObject().put("img_url", "http://" + host + path));
			}
			report.put("id", id).put("images", images);
			breakdowns.add(report);
			return ok(new JSONObject().put("id", id));
		case "GetBreakdowns":
			// 该用户的故障，month（yyyyMM）为空时不按月份筛选
			String month = p.get("month");
			JSONArray list = new JSONArray();
			for (JSONObject r : breakdowns) {
				String date = r.optString("record_date").replace("-", "");
				if (r.optString("user_id").equals(p.get("user_id"))
						&& (month == null || month.isEmpty() || date.startsWith(month))) {
					list.put(r);
				}
			}
			return ok(new JSONObject().put("breakdowns", list));
		default:
			return fail("未知接口：" + action);
		}
	}

	/** SOAP 1.1：uploadImage(arg0 文件名, arg1 base64) 存为 /upload/文件名，返回该路径 */
	private static void soap(HttpExchange ex, byte[] body) throws IOException {
		String answer;
		int code = 200;
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(true);
			Element bodyElement = (Element) f.newDocumentBuilder().parse(new ByteArrayInputStream(body))
					.getElementsByTagNameNS(SOAP_ENV, "Body").item(0);
			Element op = firstChild(bodyElement);
			if (op == null || !"uploadImage".equals(op.getLocalName())) {
				throw new IllegalArgumentException("未知操作");
			}
			Element arg0 = (Element) op.getElementsByTagName("arg0").item(0);
			Element arg1 = (Element) op.getElementsByTagName("arg1").item(0);
			String path = "/upload/" + new File(arg0.getTextContent()).getName();
			byte[] data = Base64.getMimeDecoder().decode(arg1.getTextContent());
			synchronized (ApiServer.class) {
				files.put(path, data);
			}
			answer = "<ns2:uploadImageResponse xmlns:ns2=\"" + escape(op.getNamespaceURI()) + "\"><return>" + escape(path)
					+ "</return></ns2:uploadImageResponse>";
		} catch (Exception e) {
			code = 500;
			answer = "<soap:Fault><faultcode>soap:Client</faultcode><faultstring>" + escape(String.valueOf(e))
					+ "</faultstring></soap:Fault>";
		}
		String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"" + SOAP_ENV + "\"><soap:Body>"
				+ answer + "</soap:Body></soap:Envelope>";
		send(ex, code, "text/xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8));
	}

	private static boolean checkCaptcha(String mobile, String code) {
		return code != null && code.equals(captchas.get(mobile));
	}

	private static Account byId(String userId) {
		for (Account a : accounts.values()) {
			if (String.valueOf(a.id).equals(userId)) {
				return a;
			}
		}
		return null;
	}

	private static JSONObject ok(JSONObject data) throws JSONException {
		JSONObject o = new JSONObject().put("status", 0).put("message", "操作成功");
		return data == null ? o : o.put("data", data);
	}

	private static JSONObject fail(String message) throws JSONException {
		return new JSONObject().put("status", 1).put("message", message);
	}

	private static void parseForm(String s, Map<String, String> params) throws IOException {
		if (s == null || s.isEmpty()) {
			return;
		}
		for (String pair : s.split("&")) {
			int i = pair.indexOf('=');
			if (i > 0) {
				params.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
			}
		}
	}

	private static Element firstChild(Element e) {
		for (Node n = e == null ? null : e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				return (Element) n;
			}
		}
		return null;
	}

	private static String escape(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static byte[] readAll(InputStream is) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int len;
		while ((len = is.read(buffer)) >= 0) {
			baos.write(buffer, 0, len);
		}
		return baos.toByteArray();
	}

	private static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
		OutputStream os = ex.getResponseBody();
		os.write(data);
		os.close();
	}
}
