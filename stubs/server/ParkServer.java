// Stand-in for the app's web API, which can't be had here: a small working replacement on the JDK
// alone. It loads cities, districts, areas, parks, users, comments and photos from parks.xml
// beside it at start, keeps its state in memory and answers every /android/*.php endpoint that the
// app calls. Start it from the project root as root (the app's URLs use port 80):
//   java stubs/server/ParkServer.java
// stubs/hosts points the app's host names at 127.0.0.1; the tests start it in-process.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ParkServer {
    static final File DIR = new File("stubs/server");
    private static HttpServer running;
    private static ParkServer api;

    static class City {
        String cnname, enname;
        Map<String, List<String>> districts = new LinkedHashMap<>();
    }

    static class User {
        int id;
        String email, nick, password;
    }

    static class Park {
        int id, owner;
        double lat, lng;
        Map<String, String> f = new HashMap<>();
        List<Integer> photos = new ArrayList<>();
        double distance;
    }

    static class Comment {
        int park, score;
        String username, content, datetime;
    }

    private final List<City> cities = new ArrayList<>();
    private final List<User> users = new ArrayList<>();
    private final List<Park> parks = new ArrayList<>();
    private final List<Comment> comments = new ArrayList<>();
    private final List<byte[]> photos = new ArrayList<>();

    public ParkServer() throws Exception {
        Element data = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File(DIR, "parks.xml")).getDocumentElement();
        photos.add(Files.readAllBytes(new File(DIR, "nophoto.png").toPath()));
        for (Element c : children(data, "city")) {
            City city = new City();
            city.cnname = c.getAttribute("cnname");
            city.enname = c.getAttribute("enname");
            for (Element d : children(c, "district")) {
                List<String> areas = new ArrayList<>();
                for (Element a : children(d, "area")) areas.add(a.getAttribute("name"));
                city.districts.put(d.getAttribute("name"), areas);
            }
            cities.add(city);
        }
        for (Element u : children(data, "user")) {
            User user = new User();
            user.id = Integer.parseInt(u.getAttribute("id"));
            user.email = u.getAttribute("email");
            user.nick = u.getAttribute("nick");
            user.password = u.getAttribute("password");
            users.add(user);
        }
        for (Element p : children(data, "park")) {
            Park park = new Park();
            for (String key : new String[] {"city", "district", "area", "name", "address", "phone", "opentime", "entry",
                    "num", "detail", "price", "monthprice", "dayprice", "closeroad", "qne", "xfjm", "iscon"}) {
                park.f.put(key, p.getAttribute(key));
            }
            park.id = Integer.parseInt(p.getAttribute("id"));
            park.owner = Integer.parseInt(p.getAttribute("owner"));
            park.lat = Double.parseDouble(p.getAttribute("lat"));
            park.lng = Double.parseDouble(p.getAttribute("lng"));
            for (String file : p.getAttribute("photos").trim().split("\\s+")) {
                if (file.isEmpty()) continue;
                photos.add(Files.readAllBytes(new File(DIR, file).toPath()));
                park.photos.add(photos.size() - 1);
            }
            parks.add(park);
        }
        for (Element c : children(data, "comment")) {
            Comment comment = new Comment();
            comment.park = Integer.parseInt(c.getAttribute("park"));
            comment.score = Integer.parseInt(c.getAttribute("score"));
            comment.username = nickOf(c.getAttribute("user"));
            comment.content = c.getTextContent();
            comment.datetime = c.getAttribute("datetime");
            comments.add(comment);
        }
    }

    private static List<Element> children(Element parent, String tag) {
        List<Element> list = new ArrayList<>();
        NodeList nodes = parent.getElementsByTagName(tag);
        for (int i = 0; i < nodes.getLength(); i++) list.add((Element) nodes.item(i));
        return list;
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println(running != null ? "ParkServer stand-in listening on 127.0.0.1:80" : "port 80 is taken");
    }

    /** Starts the stand-in on 127.0.0.1:80 once per JVM, on the data of its first start; a server already there is kept. */
    public static synchronized void start() throws Exception {
        if (running != null) return;
        if (api == null) api = new ParkServer();
        try {
            running = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
        } catch (BindException e) {
            return;
        }
        running.createContext("/", api::handle);
        running.setExecutor(Executors.newCachedThreadPool());
        running.start();
    }

    /** Stops answering, as an unreachable server does, until start() is called again. */
    public static synchronized void stop() {
        if (running != null) running.stop(0);
        running = null;
    }

    /** What every answer is made under: while a caller holds it, requests wait, as on a slow server. */
    public static Object answering() {
        return api;
    }

    private void handle(HttpExchange ex) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        Map<String, String> q = form(ex.getRequestURI().getRawQuery());
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            q.putAll(form(new String(body, StandardCharsets.ISO_8859_1)));
        }
        String path = ex.getRequestURI().getPath();
        String host = "http://" + ex.getRequestHeaders().getFirst("Host");
        byte[] reply = null;
        String contentType = "text/xml; charset=UTF-8";
        synchronized (this) {
            if (path.startsWith("/photos/")) {
                int n = Integer.parseInt(path.substring("/photos/".length()));
                if (n >= 0 && n < photos.size()) reply = photos.get(n);
                contentType = "image/png";
            } else {
                String text = answer(path, q, body, type, host);
                if (text != null) reply = text.getBytes(StandardCharsets.UTF_8);
                if (text != null && !text.startsWith("<")) contentType = "text/plain; charset=UTF-8";
            }
        }
        if (reply == null) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(200, reply.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(reply);
        }
    }

    private String answer(String path, Map<String, String> q, byte[] body, String type, String host) {
        switch (path) {
        case "/android/login.php": {
            User u = userByEmail(q.get("useremail"));
            if (u == null) return "-1";
            return u.password.equals(q.get("password")) ? String.valueOf(u.id) : "0";
        }
        case "/android/register.php": {
            String email = q.getOrDefault("useremail", ""), nick = q.getOrDefault("usernick", "");
            if (email.isEmpty() || nick.isEmpty() || userByEmail(email) != null) return "-1";
            for (User u : users) if (u.nick.equals(nick)) return "-1";
            User u = new User();
            u.id = users.size() + 1;
            u.email = email;
            u.nick = nick;
            u.password = q.getOrDefault("password", "");
            users.add(u);
            return String.valueOf(u.id);
        }
        case "/android/getcitys.php": {
            StringBuilder sb = new StringBuilder(XML + "<citys>");
            for (City c : cities) sb.append("<city cnname=\"").append(esc(c.cnname)).append("\" enname=\"").append(esc(c.enname)).append("\"/>");
            return sb.append("</citys>").toString();
        }
        case "/android/hotkwds.php": {
            City city = city(q.get("city"));
            List<String> areas = new ArrayList<>();
            if (city != null) for (List<String> a : city.districts.values()) areas.addAll(a);
            Map<String, Integer> counts = new HashMap<>();
            for (String a : areas) {
                int n = 0;
                for (Park p : parks) {
                    if (p.f.get("city").equals(city.enname) && (p.f.get("name").contains(a) || p.f.get("address").contains(a))) n++;
                }
                counts.put(a, n);
            }
            areas.sort(Comparator.comparing((String a) -> -counts.get(a)));
            StringBuilder sb = new StringBuilder(XML + "<citys>");
            for (String a : areas) sb.append("<zone name=\"").append(esc(a)).append("\"/>");
            return sb.append("</citys>").toString();
        }
        case "/android/allarea.php": {
            City city = city(q.get("city"));
            StringBuilder sb = new StringBuilder(XML + "<areas>");
            if (city != null) {
                for (Map.Entry<String, List<String>> d : city.districts.entrySet()) {
                    sb.append("<district name=\"").append(esc(d.getKey())).append("\">");
                    for (String a : d.getValue()) sb.append("<area name=\"").append(esc(a)).append("\"/>");
                    sb.append("</district>");
                }
            }
            return sb.append("</areas>").toString();
        }
        case "/android/search.php": {
            String kwds = q.getOrDefault("kwds", "");
            List<Park> found = new ArrayList<>();
            for (Park p : parks) {
                if (p.f.get("city").equals(q.get("city")) && (p.f.get("name").contains(kwds) || p.f.get("address").contains(kwds)
                        || p.f.get("district").contains(kwds) || p.f.get("area").contains(kwds))) found.add(p);
            }
            return parkList(found, q, host, false);
        }
        case "/android/getnearparks.php": {
            double lat = Double.parseDouble(q.get("lat")), lng = Double.parseDouble(q.get("lng"));
            double scope = Double.parseDouble(q.get("scope"));
            List<Park> found = new ArrayList<>();
            for (Park p : parks) {
                p.distance = distance(lat, lng, p.lat, p.lng);
                if (p.distance <= scope) found.add(p);
            }
            found.sort(Comparator.comparingDouble(p -> p.distance));
            return parkList(found, q, host, true);
        }
        case "/android/parkdetail.php": {
            Park p = park(q.get("pid"));
            StringBuilder sb = new StringBuilder(XML + "<parks>");
            if (p != null) {
                sb.append("<park>");
                String[][] fields = {{"park_name", "name"}, {"park_address", "address"}, {"park_phone", "phone"},
                        {"park_opentime", "opentime"}, {"park_entry", "entry"}, {"park_num", "num"}, {"park_detail", "detail"},
                        {"park_price", "price"}, {"park_monthprice", "monthprice"}, {"park_dayprice", "dayprice"},
                        {"park_closeroad", "closeroad"}, {"park_qne", "qne"}, {"park_xfjm", "xfjm"}};
                for (String[] f : fields) element(sb, f[0], p.f.get(f[1]));
                element(sb, "park_good", String.valueOf(good(p)));
                element(sb, "park_owner", nickOf(String.valueOf(p.owner)));
                element(sb, "park_img", image(p, host));
                sb.append("</park>");
            }
            return sb.append("</parks>").toString();
        }
        case "/android/parkadd.php": {
            User u = user(q.get("userid"));
            if (u == null) return "0";
            Park p = new Park();
            p.id = parks.size() + 1;
            p.owner = u.id;
            try {
                String[] ll = q.getOrDefault("parklatlng", "").split(",");
                p.lat = Double.parseDouble(ll[0].trim());
                p.lng = Double.parseDouble(ll[1].trim());
            } catch (RuntimeException e) {
                return "0";
            }
            p.f.put("city", q.getOrDefault("parkcity", ""));
            p.f.put("district", "");
            p.f.put("area", "");
            p.f.put("name", q.getOrDefault("parkname", ""));
            p.f.put("address", q.getOrDefault("parkaddr", ""));
            p.f.put("phone", orElse(q.get("parkphone"), "unknow"));
            p.f.put("detail", orElse(q.get("parkdetail"), "unknow"));
            p.f.put("price", orElse(q.get("parkprice"), "0"));
            for (String key : new String[] {"opentime", "entry", "closeroad"}) p.f.put(key, "unknow");
            for (String key : new String[] {"num", "monthprice", "dayprice", "iscon"}) p.f.put(key, "0");
            p.f.put("qne", "nohave");
            p.f.put("xfjm", "nohave");
            parks.add(p);
            return String.valueOf(p.id);
        }
        case "/android/uploadphoto.php": {
            Park p = park(q.get("pid"));
            byte[] file = type == null ? null : multipartFile(body, type);
            if (p == null || file == null || file.length == 0) return "NO";
            photos.add(file);
            p.photos.add(photos.size() - 1);
            return "OK";
        }
        case "/android/parkpics.php": {
            Park p = park(q.get("parkid"));
            StringBuilder sb = new StringBuilder(XML + "<pics>");
            if (p != null) {
                for (int n : p.photos) {
                    String url = esc(host + "/photos/" + n);
                    sb.append("<pic lsrc=\"").append(url).append("\" ssrc=\"").append(url).append("\"/>");
                }
            }
            return sb.append("</pics>").toString();
        }
        case "/android/getcomments.php": {
            List<Comment> list = new ArrayList<>();
            for (Comment c : comments) if (String.valueOf(c.park).equals(q.get("parkid"))) list.add(0, c);
            StringBuilder sb = new StringBuilder(XML + "<parks count=\"" + list.size() + "\">");
            for (Comment c : page(list, q)) {
                sb.append("<item>");
                element(sb, "username", c.username);
                element(sb, "content", c.content);
                element(sb, "voluation", String.valueOf(c.score));
                element(sb, "datetime", c.datetime);
                sb.append("</item>");
            }
            return sb.append("</parks>").toString();
        }
        case "/android/commentadd.php": {
            Park p = park(q.get("parkid"));
            String content = q.getOrDefault("content", "");
            if (p == null || content.isEmpty()) return "0";
            Comment c = new Comment();
            c.park = p.id;
            c.score = Integer.parseInt(q.getOrDefault("score", "3"));
            c.username = nickOf(q.getOrDefault("userid", "0"));
            c.content = content;
            c.datetime = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
            comments.add(c);
            return "1";
        }
        default:
            return null;
        }
    }

    private static final String XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";

    /** The parks list: TOTAL matches, items s to e (1-based, inclusive) in the asked order. */
    private String parkList(List<Park> found, Map<String, String> q, String host, boolean near) {
        switch (q.getOrDefault("sort", "0")) {
        case "1":
            found.sort(Comparator.comparingDouble(p -> number(p.f.get("price"))));
            break;
        case "2":
            found.sort(Comparator.comparingDouble(p -> number(p.f.get("monthprice"))));
            break;
        case "3":
            found.sort(Comparator.comparingInt((Park p) -> -good(p)).thenComparingDouble(p -> number(p.f.get("price"))));
            break;
        }
        StringBuilder sb = new StringBuilder(XML + "<parks count=\"" + found.size() + "\">");
        for (Park p : page(found, q)) {
            String price = p.f.get("price");
            sb.append("<item>");
            element(sb, "park_id", String.valueOf(p.id));
            element(sb, "park_name", p.f.get("name"));
            element(sb, "park_address", p.f.get("address"));
            element(sb, "park_scope", near ? String.valueOf(Math.round(p.distance)) : "0");
            element(sb, "park_latlng", p.lat + "," + p.lng);
            element(sb, "park_good", String.valueOf(good(p)));
            element(sb, "park_price", number(price) == 0 ? "免费" : price + "元/小时");
            element(sb, "park_iscon", p.f.get("iscon"));
            element(sb, "park_imgurl", image(p, host));
            sb.append("</item>");
        }
        return sb.append("</parks>").toString();
    }

    /** Items s to e (1-based, inclusive) of the list, as the paged endpoints are asked for them. */
    private static <T> List<T> page(List<T> all, Map<String, String> q) {
        int s = Integer.parseInt(q.getOrDefault("s", "1")), e = Integer.parseInt(q.getOrDefault("e", "10"));
        int from = Math.max(s, 1) - 1, to = Math.min(e, all.size());
        return from < to ? all.subList(from, to) : List.of();
    }

    /** The rounded mean of the park's comment scores, 0 without comments. */
    private int good(Park p) {
        int sum = 0, n = 0;
        for (Comment c : comments) {
            if (c.park == p.id) {
                sum += c.score;
                n++;
            }
        }
        return n == 0 ? 0 : Math.round((float) sum / n);
    }

    private String image(Park p, String host) {
        return host + "/photos/" + (p.photos.isEmpty() ? 0 : p.photos.get(0));
    }

    /** Great-circle distance in metres. */
    static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dlat = Math.toRadians(lat2 - lat1), dlng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dlat / 2) * Math.sin(dlat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dlng / 2) * Math.sin(dlng / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** The bytes of the first part of a multipart body: after its header block, up to the boundary that follows. */
    private static byte[] multipartFile(byte[] body, String type) {
        int at = type.indexOf("boundary=");
        if (at < 0) return null;
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String boundary = "--" + type.substring(at + "boundary=".length()).trim();
        int start = text.indexOf(boundary);
        int data = start < 0 ? -1 : text.indexOf("\r\n\r\n", start);
        int end = text.indexOf("\r\n" + boundary, Math.max(data, 0));
        if (data < 0 || end < 0) return null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(body, data + 4, end - data - 4);
        return out.toByteArray();
    }

    private static Map<String, String> form(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    private static void element(StringBuilder sb, String tag, String text) {
        sb.append('<').append(tag).append('>').append(esc(text)).append("</").append(tag).append('>');
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static double number(String s) {
        try {
            return Double.parseDouble(s.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static String orElse(String s, String fallback) {
        return s == null || s.trim().isEmpty() ? fallback : s;
    }

    private City city(String enname) {
        for (City c : cities) if (c.enname.equals(enname)) return c;
        return null;
    }

    private Park park(String id) {
        for (Park p : parks) if (String.valueOf(p.id).equals(id)) return p;
        return null;
    }

    private User user(String id) {
        for (User u : users) if (String.valueOf(u.id).equals(id)) return u;
        return null;
    }

    private User userByEmail(String email) {
        for (User u : users) if (u.email.equals(email)) return u;
        return null;
    }

    private String nickOf(String userid) {
        User u = user(userid);
        return u == null ? "游客" : u.nick;
    }
}
