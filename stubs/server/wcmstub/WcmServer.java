/*
 * Stands in for the WCM content server the app reads (server config, channel tree, document
 * lists and details, update stamps, maps, push files, the comment and search services) and for
 * the outside hosts the app names: the quote host hq.sinajs.cn and the chart host image.sinajs.cn
 * (StockActivity).
 *
 * It serves the sample site in a folder (default stubs/site) and does the server's dynamic work:
 * - site files by path; in .xml/.txt/.json/.html files "{base}" becomes "http://" + the Host
 *   header, so site files hold absolute URLs as {base}/...; a missing image "name_<width>.<ext>"
 *   is scaled from "name.<ext>" (the sizes the list screens ask for);
 * - /comment: GET lists the comments of newsid (page is 1-based, PageSize per page, newest first)
 *   as GBK XML; POST (form, UTF-8) newsid, content, username stores one and answers "1" ("0" when
 *   content is empty);
 * - /search?SearchValue=x: the documents of every documents*.xml whose title or abstract holds x,
 *   each with cid = its channel folder;
 * - /lpt.txt: the epoch-ms modification time of notify.xml.
 * Outside hosts arrive as proxied requests (JVM http.proxyHost/http.proxyPort = this server) and
 * are answered by host: quotes computed from stock/<code>.txt, charts from stock/charts/.
 *
 * Run alone: java stubs/server/wcmstub/WcmServer.java [port] [siteDir]
 */
package wcmstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class WcmServer {

	private static final Charset GBK = Charset.forName("GBK");
	private static final Pattern SIZED_IMAGE = Pattern.compile("(.+)_(\\d+)\\.(png|jpg|jpeg|gif)");
	private static final Pattern DOCUMENTS_FILE = Pattern.compile("documents(_\\d+)?\\.xml");

	private final HttpServer server;
	private final ExecutorService executor;
	private final File siteDir;
	/** newsid -> comments, oldest first; each is {username, content, crtime}. */
	private final Map<String, List<String[]>> comments = new HashMap<String, List<String[]>>();

	private WcmServer(int port, File siteDir) throws IOException {
		this.siteDir = siteDir;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		executor = Executors.newCachedThreadPool();
		server.setExecutor(executor);
	}

	/** Starts a server on port (0 = any free port) serving siteDir. */
	public static WcmServer start(int port, File siteDir) throws IOException {
		WcmServer s = new WcmServer(port, siteDir);
		s.server.start();
		return s;
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public String getBase() {
		return "http://127.0.0.1:" + getPort();
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
		File site = new File(args.length > 1 ? args[1] : "stubs/site");
		WcmServer s = start(port, site);
		System.out.println("WCM stub serving " + site.getAbsolutePath() + " at " + s.getBase());
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			URI uri = ex.getRequestURI();
			String hostHeader = ex.getRequestHeaders().getFirst("Host");
			// A proxied request carries an absolute URI; a direct one only a path.
			String host = uri.getHost() != null ? uri.getHost() : hostHeader.replaceFirst(":\\d+$", "");
			String path = uri.getPath();
			Map<String, String> query = parseForm(uri.getRawQuery());
			if ("hq.sinajs.cn".equals(host)) {
				quote(ex, path);
			} else if ("image.sinajs.cn".equals(host)) {
				chart(ex, path);
			} else if ("/comment".equals(path)) {
				comment(ex, query);
			} else if ("/search".equals(path)) {
				search(ex, query.get("SearchValue"), "http://" + hostHeader);
			} else if ("/lpt.txt".equals(path)) {
				send(ex, 200, "text/plain; charset=utf-8",
						Long.toString(new File(siteDir, "notify.xml").lastModified()).getBytes(StandardCharsets.UTF_8));
			} else {
				siteFile(ex, path, "http://" + hostHeader);
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	// ---------------------------------------------------------------- site files

	private void siteFile(HttpExchange ex, String path, String base) throws IOException {
		File f = new File(siteDir, path);
		if (path.contains("..")) {
			send(ex, 404, "text/plain", new byte[0]);
			return;
		}
		if (f.isFile()) {
			send(ex, 200, contentType(f.getName()), withBase(Files.readAllBytes(f.toPath()), f.getName(), base));
			return;
		}
		// WCM publishes each picture also at the widths the lists ask for (p1_120.png).
		Matcher m = SIZED_IMAGE.matcher(f.getName());
		File original = m.matches() ? new File(f.getParentFile(), m.group(1) + "." + m.group(3)) : null;
		if (original != null && original.isFile()) {
			send(ex, 200, contentType(f.getName()), scale(original, Integer.parseInt(m.group(2)), m.group(3)));
			return;
		}
		send(ex, 404, "text/plain", ("not found: " + path).getBytes(StandardCharsets.UTF_8));
	}

	private static byte[] withBase(byte[] data, String name, String base) {
		if (name.endsWith(".xml") || name.endsWith(".txt") || name.endsWith(".json") || name.endsWith(".html")) {
			return new String(data, StandardCharsets.UTF_8).replace("{base}", base).getBytes(StandardCharsets.UTF_8);
		}
		return data;
	}

	private static byte[] scale(File original, int width, String ext) throws IOException {
		BufferedImage src = ImageIO.read(original);
		int height = Math.max(1, src.getHeight() * width / src.getWidth());
		BufferedImage dst = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		dst.getGraphics().drawImage(src.getScaledInstance(width, height, Image.SCALE_SMOOTH), 0, 0, null);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(dst, ext.equals("jpeg") ? "jpg" : ext, out);
		return out.toByteArray();
	}

	private static String contentType(String name) {
		String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
		switch (ext) {
		case "xml": return "text/xml; charset=utf-8";
		case "txt": return "text/plain; charset=utf-8";
		case "json": return "application/json; charset=utf-8";
		case "html": case "htm": return "text/html; charset=utf-8";
		case "css": return "text/css; charset=utf-8";
		case "png": return "image/png";
		case "jpg": case "jpeg": return "image/jpeg";
		case "gif": return "image/gif";
		case "mp4": return "video/mp4";
		case "3gp": return "video/3gpp";
		case "pdf": return "application/pdf";
		case "doc": return "application/msword";
		case "apk": return "application/vnd.android.package-archive";
		default: return "application/octet-stream";
		}
	}

	// ---------------------------------------------------------------- comments

	private void comment(HttpExchange ex, Map<String, String> query) throws IOException {
		Map<String, String> params = new HashMap<String, String>(query);
		if ("POST".equals(ex.getRequestMethod())) {
			params.putAll(parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
		}
		String newsId = params.get("newsid");
		if ("POST".equals(ex.getRequestMethod()) && !"view".equals(params.get("action"))) {
			String content = params.get("content");
			if (content == null || content.trim().isEmpty()) {
				send(ex, 200, "text/plain; charset=utf-8", "0".getBytes(StandardCharsets.UTF_8));
				return;
			}
			String user = params.get("username");
			String crtime = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
			synchronized (comments) {
				comments.computeIfAbsent(newsId, k -> new ArrayList<String[]>())
						.add(new String[] { user == null ? "" : user, content, crtime });
			}
			send(ex, 200, "text/plain; charset=utf-8", "1".getBytes(StandardCharsets.UTF_8));
			return;
		}
		int page = params.get("page") == null ? 1 : Integer.parseInt(params.get("page"));
		int pageSize = params.get("PageSize") == null ? 10 : Integer.parseInt(params.get("PageSize"));
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"GBK\"?><cs>");
		synchronized (comments) {
			List<String[]> list = comments.getOrDefault(newsId, new ArrayList<String[]>());
			// page 1 holds the newest pageSize comments
			int from = (page - 1) * pageSize;
			for (int i = from; i < from + pageSize && i < list.size(); i++) {
				String[] c = list.get(list.size() - 1 - i);
				xml.append("<c username=\"").append(esc(c[0])).append("\" content=\"").append(esc(c[1]))
						.append("\" crtime=\"").append(esc(c[2])).append("\"/>");
			}
		}
		xml.append("</cs>");
		send(ex, 200, "text/xml; charset=GBK", xml.toString().getBytes(GBK));
	}

	// ---------------------------------------------------------------- search

	private void search(HttpExchange ex, String value, String base) throws Exception {
		List<File> files = new ArrayList<File>();
		collectDocumentFiles(siteDir, files);
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<documents>\n");
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		for (File f : files) {
			Element root = factory.newDocumentBuilder().parse(f).getDocumentElement();
			NodeList docs = root.getChildNodes();
			for (int i = 0; i < docs.getLength(); i++) {
				if (docs.item(i).getNodeType() != Node.ELEMENT_NODE) {
					continue;
				}
				Element doc = (Element) docs.item(i);
				if (value == null || !(doc.getAttribute("title").contains(value)
						|| doc.getAttribute("abstract").contains(value))) {
					continue;
				}
				xml.append("<document");
				NamedNodeMap attrs = doc.getAttributes();
				for (int j = 0; j < attrs.getLength(); j++) {
					Node a = attrs.item(j);
					if (!"cid".equals(a.getNodeName())) {
						xml.append(' ').append(a.getNodeName()).append("=\"").append(esc(a.getNodeValue())).append('"');
					}
				}
				xml.append(" cid=\"").append(f.getParentFile().getName()).append("\"/>\n");
			}
		}
		xml.append("</documents>\n");
		send(ex, 200, "text/xml; charset=utf-8", xml.toString().replace("{base}", base).getBytes(StandardCharsets.UTF_8));
	}

	private static void collectDocumentFiles(File dir, List<File> out) {
		File[] files = dir.listFiles();
		Arrays.sort(files);
		for (File f : files) {
			if (f.isDirectory()) {
				collectDocumentFiles(f, out);
			} else if (DOCUMENTS_FILE.matcher(f.getName()).matches()) {
				out.add(f);
			}
		}
	}

	// ---------------------------------------------------------------- outside hosts

	/**
	 * hq.sinajs.cn/list=code[,code]: one line per code,
	 * var hq_str_code="name,open,yclose,current,high,low,bid,ask,volume,amount,
	 * b1v,b1p,...,b5v,b5p,a1v,a1p,...,a5v,a5p,date,time,00"; (GBK), computed from stock/code.txt.
	 */
	private void quote(HttpExchange ex, String path) throws IOException {
		StringBuilder out = new StringBuilder();
		for (String code : path.substring(path.indexOf('=') + 1).split(",")) {
			File f = new File(siteDir, "stock/" + code + ".txt");
			out.append("var hq_str_").append(code).append("=\"");
			if (f.isFile()) {
				out.append(quoteLine(Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)));
			}
			out.append("\";\n");
		}
		send(ex, 200, "application/javascript; charset=GBK", out.toString().getBytes(GBK));
	}

	/** Lines: key=value (name, yclose, open, date), then ticks "HH:mm:ss price volume". */
	private static String quoteLine(List<String> lines) {
		Map<String, String> info = new HashMap<String, String>();
		List<String[]> ticks = new ArrayList<String[]>();
		for (String line : lines) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			if (line.contains("=")) {
				info.put(line.substring(0, line.indexOf('=')).trim(), line.substring(line.indexOf('=') + 1).trim());
			} else {
				ticks.add(line.split("\\s+"));
			}
		}
		double open = Double.parseDouble(info.get("open"));
		double high = open, low = open, current = open, amount = 0;
		long volume = 0;
		// With no tick lines this stub reports open as current, high and low, zero volume and
		// amount, and the set time 09:25:00 whatever the hour, where the live quote host reports
		// the trading state of the moment.
		String time = "09:25:00";
		for (String[] t : ticks) {
			double price = Double.parseDouble(t[1]);
			long vol = Long.parseLong(t[2]);
			high = Math.max(high, price);
			low = Math.min(low, price);
			current = price;
			volume += vol;
			amount += price * vol;
			time = t[0];
		}
		StringBuilder s = new StringBuilder();
		// Unlike the live quote host, whose bid and ask come from the market, this stub sets bid
		// one cent below and ask one cent above the last tick price, and amount is the sum of
		// price times volume over the ticks in the file; a price of 10.00 gives bid 9.99 and ask
		// 10.01.
		s.append(info.get("name")).append(',').append(price(open)).append(',')
				.append(price(Double.parseDouble(info.get("yclose")))).append(',').append(price(current)).append(',')
				.append(price(high)).append(',').append(price(low)).append(',')
				.append(price(current - 0.01)).append(',').append(price(current + 0.01)).append(',')
				.append(volume).append(',').append(String.format(Locale.ROOT, "%.2f", amount));
		// five bid then five ask levels, one cent apart, with the volumes of the last ticks
		for (int side = -1; side <= 1; side += 2) {
			for (int k = 1; k <= 5; k++) {
				// The five depth levels on each side reuse the volumes of the last five ticks
				// rather than real orders, the level for k taking tick size minus k; with two
				// ticks, k 1 takes the second tick and k 2 to 5 all take the first, since Math.max
				// keeps the index at 0.
				String[] t = ticks.isEmpty() ? null : ticks.get(Math.max(0, ticks.size() - k));
				s.append(',').append(t == null ? "0" : t[2]).append(',').append(price(current + side * 0.01 * k));
			}
		}
		// The date comes from the date line of the stock file, not from the current day as in a
		// live quote, so a stock file missing that line gives the text null there.
		s.append(',').append(info.get("date")).append(',').append(time).append(",00");
		return s.toString();
	}

	private static String price(double d) {
		return String.format(Locale.ROOT, "%.2f", d);
	}

	/** image.sinajs.cn/newchart/<kind>/n/<code>.gif -> stock/charts/<code>_<kind>.png */
	private void chart(HttpExchange ex, String path) throws IOException {
		String[] parts = path.split("/");
		String kind = parts[parts.length - 3];
		String code = parts[parts.length - 1].replaceFirst("\\.gif$", "");
		File f = new File(siteDir, "stock/charts/" + code + "_" + kind + ".png");
		if (f.isFile()) {
			send(ex, 200, "image/png", Files.readAllBytes(f.toPath()));
		} else {
			send(ex, 404, "text/plain", new byte[0]);
		}
	}

	// ---------------------------------------------------------------- helpers

	private static Map<String, String> parseForm(String s) {
		Map<String, String> map = new HashMap<String, String>();
		if (s == null || s.isEmpty()) {
			return map;
		}
		for (String pair : s.split("&")) {
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq);
			String v = eq < 0 ? "" : pair.substring(eq + 1);
			map.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
		return map;
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream os = ex.getResponseBody();
		os.write(body);
		os.close();
	}
}
