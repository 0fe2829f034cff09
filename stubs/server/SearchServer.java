// Stand-in for the app's search server (shop-search.example, man.shop-search.example and the
// link hosts shop.example, shop-redirect.example, redirect.example).
// JDK only. Start: java -Djdk.net.hosts.file=stubs/hosts stubs/server/SearchServer.java [catalogue] [port]
// Serves the feeds, /prepare uploads, /mask_img, /s search, /img placeholder PNGs and the /go
// page, every answer computed from the request and the catalogue (stubs/catalog.tsv).
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

public class SearchServer {

	/** One catalogue row. */
	static final class P {
		int id, sales, rank, comments, rgb;
		boolean male, tmall;
		String feed, feedId, pre, group, cat, title, price, special, tb, url, seller, loc;

		/** The price the app shows: a special price above 1 wins, cut at the dot. */
		String shown() {
			String s = special != null && Double.parseDouble(special) > 1 ? special : price;
			return s.contains(".") ? s.substring(0, s.indexOf('.')) : s;
		}
	}

	record Upload(byte[] data, int rgb) {}

	static final List<P> CAT = new ArrayList<>();
	static final Map<String, Upload> UPLOADS = new ConcurrentHashMap<>();
	static final Map<String, byte[]> PNGS = new ConcurrentHashMap<>();
	static final SecureRandom RND = new SecureRandom();
	static final int PAGE = 30;
	static final Map<String, Integer> SIZES = Map.of("t", 60, "s", 120, "m", 200, "b", 320, "l", 480);

	public static void main(String[] args) throws Exception {
		Path file = Path.of(args.length > 0 ? args[0] : "stubs/catalog.tsv");
		List<String> lines = Files.readAllLines(file, StandardCharsets.UTF_8);
		List<String> head = Arrays.asList(lines.get(0).split("\t"));
		for (String line : lines.subList(1, lines.size())) {
			if (line.isBlank())
				continue;
			String[] c = line.split("\t", -1);
			Map<String, String> r = new HashMap<>();
			for (int i = 0; i < head.size(); i++)
				r.put(head.get(i), i < c.length && !c[i].isEmpty() ? c[i] : null);
			P p = new P();
			p.id = Integer.parseInt(r.get("id"));
			p.male = "male".equals(r.get("host"));
			p.feed = r.get("feed");
			p.feedId = r.get("feedId");
			p.pre = r.get("prepareId");
			p.group = r.get("groupId");
			p.cat = r.get("category");
			p.title = r.get("title");
			p.price = r.get("price");
			p.special = r.get("specialPrice");
			p.sales = Integer.parseInt(r.get("salesData"));
			p.rank = Integer.parseInt(r.get("shopRank"));
			p.comments = Integer.parseInt(r.get("commentCount"));
			p.tmall = "true".equals(r.get("isTmall"));
			p.tb = r.get("tbId");
			p.url = r.get("url");
			p.seller = r.get("seller");
			p.loc = r.get("location");
			p.rgb = Integer.parseInt(r.get("color").substring(1), 16);
			CAT.add(p);
		}
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 80;
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", SearchServer::handle);
		server.setExecutor(Executors.newFixedThreadPool(8));
		server.start();
		System.out.println("listening");
	}

	static void handle(HttpExchange x) {
		try {
			String path = x.getRequestURI().getRawPath();
			String raw = x.getRequestURI().getRawQuery();
			Map<String, String> q = query(raw);
			String host = Optional.ofNullable(x.getRequestHeaders().getFirst("Host")).orElse("shop-search.example");
			boolean male = host.startsWith("man.");
			List<P> half = CAT.stream().filter(p -> p.male == male).collect(Collectors.toList());
			if (path.matches("/(look|mls|mgj|npj)")) {
				String feed = path.substring(1);
				List<P> items = page(half.stream().filter(p -> p.feed.equals(feed)).collect(Collectors.toList()), q);
				Map<String, Object> o = new LinkedHashMap<>();
				if (feed.equals("mls"))
					o.put("mlsItems", items.stream().map(p -> mls(p, host)).collect(Collectors.toList()));
				else
					o.put("items", items.stream().map(p -> item(p, host, null)).collect(Collectors.toList()));
				json(x, 200, o);
			} else if (path.equals("/prepare")) {
				prepare(x);
			} else if (path.startsWith("/mask_img/")) {
				String id = path.substring(10).replaceFirst("\\.jpg$", "");
				Upload u = UPLOADS.get(id);
				if (u == null)
					send(x, 404, "text/plain", "no such image".getBytes());
				else
					send(x, 200, u.data[0] == (byte) 0x89 ? "image/png" : "image/jpeg", u.data);
			} else if (path.equals("/s")) {
				search(x, q, half, host);
			} else if (path.startsWith("/img/")) {
				image(x, decode(path));
			} else if (path.equals("/go")) {
				// url= may carry its own '?' and '&', so it is taken whole from the raw query
				String url = raw != null && raw.startsWith("url=") ? decode(raw.substring(4)) : null;
				String id = q.get("id");
				P p = CAT.stream().filter(c -> id != null ? id.equals(c.tb) : url != null && url.equals(c.url))
						.findFirst().orElse(null);
				if (p == null)
					html(x, 404, "未找到商品", "<p>" + esc(id != null ? id : String.valueOf(url)) + "</p>");
				else
					html(x, 200, p.title, "<p>¥" + p.shown() + "</p><p>" + esc(p.seller) + " · " + esc(p.loc)
							+ "</p><p><a href=\"" + esc(p.url) + "\">" + esc(p.url) + "</a></p>");
			} else {
				send(x, 404, "text/plain", "not found".getBytes());
			}
		} catch (Exception e) {
			e.printStackTrace();
			try {
				send(x, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
			} catch (Exception ignored) {
			}
		} finally {
			x.close();
		}
	}

	/* ---------- /s ---------- */

	static void search(HttpExchange x, Map<String, String> q, List<P> half, String host) throws Exception {
		String kw = q.getOrDefault("keyword", "").trim().toLowerCase();
		boolean face = "face".equals(q.get("feature"));
		P named = null;
		Upload up = null;
		String what = null;
		if (q.get("imageId") != null) {
			String g = what = q.get("imageId");
			named = half.stream().filter(p -> g.equals(p.group)).findFirst().orElse(null);
		} else if (q.get("detailUrl") != null) {
			String d = what = q.get("detailUrl");
			String k = d.substring(Math.max(d.lastIndexOf('/'), d.lastIndexOf('=')) + 1);
			named = half.stream().filter(p -> k.equals(p.feedId) || k.equals(p.tb)).findFirst().orElse(null);
		} else if (q.get("id") != null) {
			String id = what = q.get("id");
			up = UPLOADS.get(id);
			if (up == null)
				named = half.stream().filter(p -> id.equals(p.pre)).findFirst().orElse(null);
		}
		if (what != null && named == null && up == null) {
			err(x, 200, "unknown id: " + what);
			return;
		}
		List<P> res;
		int ref;
		if (named != null) {
			// a named product answers the other products of its category, closest colour first
			P n = named;
			ref = n.rgb;
			res = half.stream().filter(p -> p != n && p.cat.equals(n.cat)).collect(Collectors.toList());
		} else {
			String[] words = kw.isEmpty() ? new String[0] : kw.split("\\s+");
			res = half.stream().filter(p -> Arrays.stream(words).allMatch(w -> p.title.toLowerCase().contains(w)))
					.collect(Collectors.toList());
			ref = up != null ? up.rgb : -1;
		}
		int r = ref;
		if (r >= 0)
			res.sort(Comparator.comparingDouble((P p) -> dist(p.rgb, r)).thenComparingInt(p -> p.id));
		else
			res.sort(Comparator.comparingInt((P p) -> -p.sales).thenComparingInt(p -> p.id));
		int num = num(q.get("num"), Integer.MAX_VALUE);
		if (res.size() > num)
			res = res.subList(0, num);
		Map<String, Object> o = new LinkedHashMap<>();
		o.put("items", page(res, q).stream()
				.map(p -> item(p, host, face && r >= 0 ? score(p.rgb, r) : null)).collect(Collectors.toList()));
		P top = named != null ? named : res.isEmpty() ? null : res.get(0);
		if (top != null && (named != null || "1".equals(q.get("detail")))) {
			List<P> dup = new ArrayList<>();
			dup.add(top);
			for (P p : half)
				if (p != top && p.group.equals(top.group))
					dup.add(p);
			o.put("dupItems", dup.stream().map(p -> item(p, host, null)).collect(Collectors.toList()));
			IntSummaryStatistics st = dup.stream().mapToInt(p -> Integer.parseInt(p.shown())).summaryStatistics();
			Map<String, Object> info = new LinkedHashMap<>();
			info.put("count", String.valueOf(dup.size()));
			info.put("min", String.valueOf(st.getMin()));
			info.put("max", String.valueOf(st.getMax()));
			info.put("title", top.title);
			o.put("dupInfo", info);
			// the cheapest Taobao/Tmall item of the same style, else the product itself
			P c = dup.stream().filter(p -> p.tb != null).min(Comparator.comparingInt(p -> Integer.parseInt(p.shown())))
					.orElse(top);
			Map<String, Object> cmp = new LinkedHashMap<>();
			cmp.put("price", c.shown());
			cmp.put("url", c.url);
			if (c.tb != null)
				cmp.put("tbId", c.tb);
			o.put("compare", cmp);
			o.put("queryImage", "/img/p/" + top.id + "_0_b.png");
		}
		json(x, 200, o);
	}

	static double dist(int a, int b) {
		int dr = (a >> 16 & 255) - (b >> 16 & 255), dg = (a >> 8 & 255) - (b >> 8 & 255), db = (a & 255) - (b & 255);
		return Math.sqrt(dr * dr + dg * dg + db * db);
	}

	/** 100 for the same colour, 0 for black against white; two decimals. */
	static double score(int a, int b) {
		return Math.round(10000 * (1 - dist(a, b) / Math.sqrt(3 * 255 * 255))) / 100.0;
	}

	static int num(String s, int def) {
		try {
			return s == null ? def : Math.max(0, Integer.parseInt(s.trim()));
		} catch (NumberFormatException e) {
			return def;
		}
	}

	static List<P> page(List<P> all, Map<String, String> q) {
		int count = Math.max(1, num(q.get("count"), PAGE)), p = Math.max(1, num(q.get("p"), 1));
		long from = (long) (p - 1) * count;
		if (from >= all.size())
			return List.of();
		return all.subList((int) from, (int) Math.min(all.size(), from + count));
	}

	/* ---------- JSON of products ---------- */

	static String img(String host, P p, int n, String size) {
		return "http://" + host + "/img/p/" + p.id + "_" + n + "_" + size + ".png";
	}

	static Map<String, Object> image(String host, P p, int n) {
		Map<String, Object> o = new LinkedHashMap<>();
		o.put("id", p.id * 10 + n);
		o.put("url", img(host, p, n, "m"));
		o.put("thumbUrl", img(host, p, n, "t"));
		o.put("smallUrl", img(host, p, n, "s"));
		o.put("bigUrl", img(host, p, n, "b"));
		o.put("largeUrl", img(host, p, n, "l"));
		return o;
	}

	static Map<String, Object> item(P p, String host, Double faceScore) {
		Map<String, Object> o = new LinkedHashMap<>();
		o.put("id", p.id);
		o.put("title", p.title);
		o.put("price", p.price);
		if (p.special != null)
			o.put("specialPrice", p.special);
		o.put("url", p.url);
		o.put("mainImage", image(host, p, 0));
		o.put("thumbImage", List.of(image(host, p, 0), image(host, p, 1), image(host, p, 2)));
		o.put("imgUrl", img(host, p, 0, "m"));
		o.put("salesData", p.sales);
		o.put("shopRank", p.rank);
		o.put("commentCount", p.comments);
		o.put("seller", p.seller);
		o.put("location", p.loc);
		o.put("isTmall", p.tmall);
		o.put("groupId", p.group);
		o.put("prepareId", p.pre);
		if (p.tb != null)
			o.put("tbId", p.tb);
		if (p.feedId != null)
			o.put(p.feed + "Id", p.feedId);
		if (faceScore != null)
			o.put("faceScore", faceScore);
		return o;
	}

	static Map<String, Object> mls(P p, String host) {
		Map<String, Object> g = new LinkedHashMap<>();
		g.put("twitter_id", p.feedId);
		g.put("goods_title", p.title);
		g.put("goods_price", p.shown());
		g.put("goods_pic_url", img(host, p, 0, "s"));
		Map<String, Object> o = new LinkedHashMap<>();
		o.put("twitter_id", p.feedId);
		o.put("ginfo", g);
		o.put("show_pic", img(host, p, 0, "m"));
		return o;
	}

	/* ---------- /prepare ---------- */

	static void prepare(HttpExchange x) throws Exception {
		byte[] body = x.getRequestBody().readAllBytes();
		String type = Optional.ofNullable(x.getRequestHeaders().getFirst("Content-Type")).orElse("");
		byte[] image = null;
		int b = type.indexOf("boundary=");
		if ("POST".equals(x.getRequestMethod()) && b >= 0) {
			String boundary = type.substring(b + 9).split(";")[0].trim().replace("\"", "");
			byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
			int at = indexOf(body, delim, 0);
			while (at >= 0) {
				int start = at + delim.length;
				int next = indexOf(body, delim, start);
				if (next < 0)
					break;
				int hEnd = indexOf(body, "\r\n\r\n".getBytes(), start);
				if (hEnd > 0 && hEnd < next) {
					String headers = new String(body, start, hEnd - start, StandardCharsets.UTF_8);
					int end = next >= 2 && body[next - 2] == '\r' ? next - 2 : next;
					if (headers.contains("name=\"image\""))
						image = Arrays.copyOfRange(body, hEnd + 4, Math.max(hEnd + 4, end));
				}
				at = next;
			}
		}
		if (image == null || image.length == 0) {
			err(x, 400, "no image part");
			return;
		}
		String id = String.format("%016x", RND.nextLong());
		UPLOADS.put(id, new Upload(image, average(image)));
		json(x, 200, Map.of("id", id));
	}

	static int indexOf(byte[] a, byte[] n, int from) {
		outer: for (int i = from; i <= a.length - n.length; i++) {
			for (int j = 0; j < n.length; j++)
				if (a[i + j] != n[j])
					continue outer;
			return i;
		}
		return -1;
	}

	/** Average colour of the decoded image; mid grey when the bytes are no image ImageIO reads. */
	static int average(byte[] data) {
		try {
			BufferedImage im = ImageIO.read(new ByteArrayInputStream(data));
			if (im == null)
				return 0x808080;
			long r = 0, g = 0, bl = 0, n = 0;
			int step = Math.max(1, Math.max(im.getWidth(), im.getHeight()) / 200);
			for (int y = 0; y < im.getHeight(); y += step)
				for (int xx = 0; xx < im.getWidth(); xx += step) {
					int c = im.getRGB(xx, y);
					r += c >> 16 & 255;
					g += c >> 8 & 255;
					bl += c & 255;
					n++;
				}
			return (int) (r / n) << 16 | (int) (g / n) << 8 | (int) (bl / n);
		} catch (Exception e) {
			return 0x808080;
		}
	}

	/* ---------- /img ---------- */

	static void image(HttpExchange x, String path) throws Exception {
		int rgb, size;
		String name = path.substring(5);
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("p/(\\d+)_([0-2])_([tsmbl])\\.png").matcher(name);
		if (m.matches()) {
			int id = Integer.parseInt(m.group(1));
			P p = CAT.stream().filter(c -> c.id == id).findFirst().orElse(null);
			if (p == null) {
				send(x, 404, "text/plain", "no such product".getBytes());
				return;
			}
			int n = Integer.parseInt(m.group(2));
			rgb = n == 0 ? p.rgb : mix(p.rgb, n == 1 ? 0xffffff : 0, 0.3);
			size = SIZES.get(m.group(3));
		} else {
			// category and other pictures: the colour of the first product of that category, else
			// a colour made from the name
			String word = name.replaceFirst("^cat/", "").replaceFirst("\\.[a-z]+$", "");
			rgb = CAT.stream().filter(c -> c.cat.equalsIgnoreCase(word)).map(c -> c.rgb).findFirst()
					.orElse(name.hashCode() & 0xffffff);
			size = 120;
		}
		String key = rgb + "/" + size;
		byte[] png = PNGS.computeIfAbsent(key, k -> {
			BufferedImage im = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
			int[] row = new int[size];
			Arrays.fill(row, rgb);
			for (int y = 0; y < size; y++)
				im.setRGB(0, y, size, 1, row, 0, size);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try {
				ImageIO.write(im, "png", out);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			return out.toByteArray();
		});
		send(x, 200, "image/png", png);
	}

	static int mix(int a, int b, double t) {
		int r = 0;
		for (int s = 0; s <= 16; s += 8)
			r |= (int) Math.round((a >> s & 255) * (1 - t) + (b >> s & 255) * t) << s;
		return r;
	}

	/* ---------- plumbing ---------- */

	static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<>();
		if (raw != null)
			for (String kv : raw.split("&")) {
				int i = kv.indexOf('=');
				if (i > 0)
					q.putIfAbsent(kv.substring(0, i), decode(kv.substring(i + 1)));
			}
		return q;
	}

	static String decode(String s) {
		try {
			return URLDecoder.decode(s, StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return s;
		}
	}

	static String esc(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** Writes JSON by hand; characters outside ASCII go out as \\u escapes. */
	static void toJson(Object v, StringBuilder sb) {
		if (v instanceof Map<?, ?> m) {
			sb.append('{');
			String sep = "";
			for (Map.Entry<?, ?> e : m.entrySet()) {
				sb.append(sep);
				toJson(String.valueOf(e.getKey()), sb);
				sb.append(':');
				toJson(e.getValue(), sb);
				sep = ",";
			}
			sb.append('}');
		} else if (v instanceof List<?> l) {
			sb.append('[');
			for (int i = 0; i < l.size(); i++) {
				if (i > 0)
					sb.append(',');
				toJson(l.get(i), sb);
			}
			sb.append(']');
		} else if (v instanceof String s) {
			sb.append('"');
			for (char c : s.toCharArray()) {
				if (c == '"' || c == '\\')
					sb.append('\\').append(c);
				else if (c < 0x20 || c > 0x7e)
					sb.append(String.format("\\u%04x", (int) c));
				else
					sb.append(c);
			}
			sb.append('"');
		} else {
			sb.append(v);
		}
	}

	static void json(HttpExchange x, int code, Object o) throws Exception {
		StringBuilder sb = new StringBuilder();
		toJson(o, sb);
		send(x, code, "application/json; charset=utf-8", sb.toString().getBytes(StandardCharsets.UTF_8));
	}

	static void err(HttpExchange x, int code, String msg) throws Exception {
		Map<String, Object> o = new LinkedHashMap<>();
		o.put("err", 1);
		o.put("msg", msg);
		json(x, code, o);
	}

	static void html(HttpExchange x, int code, String title, String body) throws Exception {
		String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head><body><h1>"
				+ esc(title) + "</h1>" + body + "</body></html>";
		send(x, code, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
	}

	static void send(HttpExchange x, int code, String type, byte[] body) throws Exception {
		x.getResponseHeaders().set("Content-Type", type);
		x.sendResponseHeaders(code, body.length);
		x.getResponseBody().write(body);
	}
}
