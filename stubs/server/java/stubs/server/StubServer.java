// Stand-in for the estate's backend: answers the Account/, api/, Ads/ and app/versionCheck paths the app calls,
// from state kept in memory (reference data loaded from data.json beside this class).
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * All state is a set of named lists of rows: the reference data of data.json (communities, buildings,
 * suggestionTypes, repairTypes, linqbbsTypes, cardCategories, cards, cardPages, seasons, stars, slides,
 * notices, fees, bills, versions, users; the last row of seasons and of versions is the current one),
 * plus what the app posts (suggestions, repairs, linqbbs, votes, uploads, orders) and standby messages
 * (rows uid, message). Tests seed and inspect it with list, add, addUser, user and file; answerWith puts a
 * handler in its place for one path. NewNotice answers the number of the user's notices, or the last one's
 * "count" when it has one.
 */
public class StubServer implements HttpHandler {

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping()
            .setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();

    private final HttpServer server;
    private final ExecutorService executor;
    private Map<String, List<Map<String, Object>>> db;
    private final Map<String, byte[]> files = new HashMap<String, byte[]>();
    private int nextId = 1001;
    private boolean log;

    /** Starts the server on args[0] (default 8080) and prints its address. */
    public static void main(String[] args) throws IOException {
        StubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        server.log = true;
        System.out.println("StubServer at " + server.url() + " (start the app with -Dtlkj.server=" + server.url() + ")");
    }

    /** Starts a fresh server on 127.0.0.1; port 0 takes a free port. */
    public static StubServer start(int port) throws IOException {
        return new StubServer(port);
    }

    private StubServer(int port) throws IOException {
        reset();
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this);
        server.setExecutor(executor);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    // ---- state, for tests ----

    /** Back to the state of a fresh server: the data file's rows, no posted records or files. */
    public synchronized void reset() throws IOException {
        try (Reader reader = new InputStreamReader(StubServer.class.getResourceAsStream("data.json"), StandardCharsets.UTF_8)) {
            db = GSON.fromJson(reader, new TypeToken<Map<String, List<Map<String, Object>>>>() {}.getType());
        }
        files.clear();
        nextId = 1001;
    }

    /** The live rows of one list (created empty if absent). */
    public synchronized List<Map<String, Object>> list(String name) {
        List<Map<String, Object>> rows = db.get(name);
        if (rows == null) {
            db.put(name, rows = new ArrayList<Map<String, Object>>());
        }
        return rows;
    }

    /** Adds a row of key/value pairs to a list, e.g. add("notices", "xmid", 0, "title", "停水通知"). */
    public synchronized Map<String, Object> add(String name, Object... keyValues) {
        Map<String, Object> row = row(keyValues);
        list(name).add(row);
        return row;
    }

    /** A registered user with no community, building or room yet; fill more fields through the row. */
    public synchronized Map<String, Object> addUser(String uid, String pwd) {
        return add("users", "uid", uid, "pwd", pwd, "Score", "0");
    }

    /** The stored row of a user (keys uid, pwd, name, xmid, ldbh, dybh, room, tel, email, ifrent, photo ...). */
    public synchronized Map<String, Object> user(String uid) {
        return first(where("users", "uid", uid));
    }

    /** Answers one path with the handler instead of the stored state, until the context is removed. */
    public HttpContext answerWith(String path, HttpHandler handler) {
        return server.createContext(path, handler);
    }

    /** The bytes of an uploaded file, by the path the upload answer gave. */
    public synchronized byte[] file(String path) {
        return files.get(path);
    }

    // ---- HTTP ----

    @Override
    public void handle(HttpExchange ex) throws IOException {
        int status = 200;
        byte[] out;
        String type = "application/json; charset=utf-8";
        try {
            String path = ex.getRequestURI().getPath().replaceFirst("^/+", "");
            Map<String, String> p = new LinkedHashMap<String, String>();
            Map<String, byte[]> data = new HashMap<String, byte[]>();
            form(ex.getRequestURI().getRawQuery(), p);
            byte[] body = readAll(ex.getRequestBody());
            String contentType = ex.getRequestHeaders().getFirst("Content-Type");
            if (contentType != null && contentType.startsWith("multipart/form-data")) {
                multipart(body, contentType.replaceFirst(".*boundary=\"?([^\";]+).*", "$1"), p, data);
            } else {
                form(new String(body, StandardCharsets.UTF_8), p);
            }
            if (log) {
                System.out.println(ex.getRequestMethod() + " /" + path + " " + p);
            }
            Object answer;
            synchronized (this) {
                answer = answer(path, p, data, "http://" + ex.getRequestHeaders().getFirst("Host"));
            }
            if (answer == null) {
                status = 404;
                out = "Not Found".getBytes(StandardCharsets.UTF_8);
                type = "text/plain; charset=utf-8";
            } else if (answer instanceof byte[]) {
                out = (byte[]) answer;
                type = URLConnection.guessContentTypeFromName(path);
                if (type == null) {
                    type = "application/octet-stream";
                }
            } else {
                out = GSON.toJson(answer).getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            out = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
            type = "text/plain; charset=utf-8";
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    private Object answer(String path, Map<String, String> p, Map<String, byte[]> data, String base) throws IOException {
        Map<String, Object> u = user(p.get("ukey"));
        String uid = str(u, "uid");
        switch (path) {
            case "Account/UserLogin.ashx": {
                Map<String, Object> x = user(p.get("name"));
                if (x == null) {
                    return fail("用户不存在");
                }
                if (!str(x, "pwd").equals(str(p, "pwd"))) {
                    return fail("密码错误");
                }
                Map<String, Object> community = first(where("communities", "xmid", x.get("xmid")));
                Map<String, Object> building = first(where("buildings", "xmid", x.get("xmid"), "ldbh", x.get("ldbh")));
                return ok("登录成功", Arrays.asList(row("uid", str(x, "uid"), "name", str(x, "name"),
                        "Score", str(x, "Score"), "photo", str(x, "photo"), "ldbh", str(x, "ldbh"),
                        "email", str(x, "email"), "tel", str(x, "tel"), "xmmc", str(community, "xmmc"),
                        "sex", str(x, "sex"), "ldmc", str(building, "ldmc"), "unitid", str(x, "dybh"),
                        "roomid", str(x, "room"), "signed", str(x, "signed"), "note", str(x, "note"),
                        "ifrent", str(x, "ifrent"), "xmadd", str(community, "xmaddr"))));
            }
            case "api/post_register.ashx":
                if (str(p, "u").isEmpty() || str(p, "p1").isEmpty()) {
                    return fail("手机号和密码不能为空");
                }
                if (user(p.get("u")) != null) {
                    return fail("该手机号已注册");
                }
                if (!str(p, "p1").equals(str(p, "p2"))) {
                    return fail("两次输入的密码不一致");
                }
                addUser(p.get("u"), p.get("p1"));
                return ok("注册成功", new ArrayList<Object>());
            case "Account/UserUpdate.ashx":
                if (u == null) {
                    return fail("用户不存在");
                }
                for (String key : new String[]{"xmid", "pwd", "tel", "email", "room", "ldbh", "dybh", "yzxm", "ifrent"}) {
                    if (p.containsKey(key)) {
                        u.put(key.equals("yzxm") ? "name" : key, p.get(key));
                    }
                }
                return ok("修改成功", new ArrayList<Object>());
            case "Account/UserUpload.ashx":
                if (u == null) {
                    return fail("用户不存在");
                }
                for (String kind : new String[]{"suggestimg", "repairimg", "audio", "faceimg"}) {
                    if (data.containsKey(kind)) {
                        String file = save(kind, p, data);
                        if (kind.equals("faceimg")) {
                            u.put("photo", file);
                        }
                        add("uploads", "ukey", uid, "targetid", str(p, "targetid"), "kind", kind, "path", file);
                        return ok("上传成功", Arrays.asList(row("path", file)));
                    }
                }
                return fail("没有收到文件");
            case "api/get_lpxm.ashx":
                return ok("", list("communities"));
            case "api/get_ldbh.ashx":
                return u == null ? fail("用户不存在") : ok("", where("buildings", "xmid", u.get("xmid")));
            case "api/get_SuggestionType.ashx":
                return ok("", types("suggestionTypes"));
            case "api/get_RepairType.ashx":
                return ok("", types("repairTypes"));
            case "api/get_linqbbstype.ashx":
                return ok("", types("linqbbsTypes"));
            case "api/post_addSuggestionInfo.ashx":
                return u == null ? fail("用户不存在") : ok("提交成功", Arrays.asList(row("targetid", record("suggestions", p).get("id"))));
            case "api/post_addRepairInfo.ashx":
                return u == null ? fail("用户不存在") : ok("提交成功", Arrays.asList(row("targetid", record("repairs", p).get("id"))));
            case "api/post_linqbbs_add.ashx": {
                if (u == null) {
                    return fail("用户不存在");
                }
                Map<String, Object> post = record("linqbbs", p);
                if (data.containsKey("image")) {
                    post.put("image", save("image", p, data));
                }
                return ok("发布成功", Arrays.asList(row("targetid", post.get("id"))));
            }
            case "api/get_service-star.ashx": {
                if (u == null) {
                    return fail("用户不存在");
                }
                List<Map<String, Object>> seasons = list("seasons");
                Map<String, Object> season = str(p, "seasonid").matches("0?")
                        ? seasons.get(seasons.size() - 1) : first(where("seasons", "SeasonID", p.get("seasonid")));
                List<Map<String, Object>> stars = new ArrayList<Map<String, Object>>();
                for (Map<String, Object> star : where("stars", "SeasonID", str(season, "SeasonID"))) {
                    boolean voted = !where("votes", "ukey", uid, "starId", star.get("ID"), "seasonId", star.get("SeasonID")).isEmpty();
                    if (voted == str(p, "status").equals("1")) {
                        Map<String, Object> row = new LinkedHashMap<String, Object>(star);
                        row.putAll(season);
                        int votes = where("votes", "starId", star.get("ID"), "seasonId", star.get("SeasonID")).size();
                        row.put("voteNum", String.valueOf(num(star.get("voteNum")) + votes));
                        stars.add(row);
                    }
                }
                return ok("", stars);
            }
            case "api/post_service-star-vote.ashx":
                if (u == null) {
                    return fail("用户不存在");
                }
                if (where("stars", "ID", p.get("starId"), "SeasonID", p.get("seasonId")).isEmpty()) {
                    return fail("没有这位服务之星");
                }
                if (!where("votes", "ukey", uid, "starId", p.get("starId"), "seasonId", p.get("seasonId")).isEmpty()) {
                    return fail("本季度您已为TA投过票");
                }
                record("votes", p);
                return ok("投票成功", new ArrayList<Object>());
            case "api/get_CardCategory.ashx":
                return ok("", list("cardCategories"));
            case "api/get_service-card.ashx":
                return ok("", where("cards", "cCategoryId", p.get("typeid")));
            case "api/get_service-card-detail.ashx": {
                List<Map<String, Object>> pages = new ArrayList<Map<String, Object>>();
                for (Map<String, Object> page : where("cardPages", "cardId", p.get("cardId"))) {
                    pages.add(row("content", page.get("content"), "pic", base + "/" + page.get("pic")));
                }
                return ok("", pages);
            }
            case "api/get_ownerfee.ashx": {
                if (u == null) {
                    return fail("用户不存在");
                }
                List<Map<String, Object>> fees = new ArrayList<Map<String, Object>>();
                for (Map<String, Object> fee : where("fees", "uid", uid)) {
                    if ((str(p, "typeid").isEmpty() || str(p, "typeid").equals(str(fee, "typeid")))
                            && str(fee, "logDt_STR").startsWith(str(p, "date"))) {
                        fees.add(fee);
                    }
                }
                return ok("", fees);
            }
            case "api/get_pay.ashx": {
                if (u == null) {
                    return fail("用户不存在");
                }
                List<Map<String, Object>> bills = new ArrayList<Map<String, Object>>();
                for (Map<String, Object> bill : where("bills", "uid", uid)) {
                    bills.add(pay(new LinkedHashMap<String, Object>(bill), u));
                }
                for (Map<String, Object> order : where("orders", "ukey", uid)) {
                    bills.add(pay(row("Id", order.get("id"), "OrderId", order.get("id"), "TypeId", "0", "TypeName", "电费",
                            "Title", "预存电费", "Money", num(order.get("_v")) / 100.0, "Mark", str(order, "_m"),
                            "logDtStr", order.get("time")), u));
                }
                return ok("", bills);
            }
            case "api/post_addEletricOrder.ashx":
                return u == null ? fail("用户不存在") : ok("下单成功", Arrays.asList(row("Value", record("orders", p).get("id"))));
            case "Account/NewNotice.ashx": {
                if (u == null) {
                    return fail("用户不存在");
                }
                List<Map<String, Object>> notices = new ArrayList<Map<String, Object>>(where("notices", "xmid", 0));
                notices.addAll(where("notices", "xmid", u.get("xmid")));
                return ok("", notices.isEmpty() ? notices : Arrays.asList(
                        row("count", notices.get(notices.size() - 1).getOrDefault("count", String.valueOf(notices.size())),
                                "title", notices.get(notices.size() - 1).get("title"))));
            }
            case "api/post_standbyInterface.ashx": {
                List<Map<String, Object>> messages = where("standby", "uid", uid);
                return messages.isEmpty() ? fail("") : ok(str(messages.get(messages.size() - 1), "message"), new ArrayList<Object>());
            }
            case "Ads/Ads.ashx": {
                List<Map<String, Object>> slides = new ArrayList<Map<String, Object>>();
                for (Map<String, Object> slide : list("slides")) {
                    slides.add(row("picurl", base + "/" + slide.get("picurl"), "title", slide.get("title"),
                            "url", base + "/" + slide.get("url")));
                }
                return ok("", slides);
            }
            case "app/versionCheck/YOUR_APP_ID": {
                List<Map<String, Object>> versions = list("versions");
                Map<String, Object> newest = new LinkedHashMap<String, Object>(versions.get(versions.size() - 1));
                newest.put("url", base + "/" + newest.get("url"));
                return newest;
            }
            default:
                if (files.containsKey(path)) {
                    return files.get(path);
                }
                return path.startsWith("Images/") && path.endsWith(".png") ? png(path.hashCode()) : null;
        }
    }

    /** A bill as the app's Pay reads it, for the given user; the stand-in marks none paid. */
    private static Map<String, Object> pay(Map<String, Object> bill, Map<String, Object> u) {
        bill.remove("uid");
        bill.put("PayState", 0);
        bill.put("Xmid", num(u.get("xmid")));
        bill.put("Ldbh", num(u.get("ldbh")));
        bill.put("Unit", num(u.get("dybh")));
        bill.put("RoomNum", str(u, "room"));
        bill.put("Yzxm", str(u, "name"));
        bill.put("Yzzh", str(u, "uid"));
        return bill;
    }

    /** A posted record: the request's parameters plus a new id and the time. */
    private Map<String, Object> record(String kind, Map<String, String> p) {
        Map<String, Object> row = new LinkedHashMap<String, Object>(p);
        row.put("id", String.valueOf(nextId++));
        row.put("time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        list(kind).add(row);
        return row;
    }

    /** Keeps an uploaded file and gives the path it is served at. */
    private String save(String field, Map<String, String> p, Map<String, byte[]> data) {
        String name = str(p, field);
        String path = "Upload/" + field + "/" + nextId++ + (name.contains(".") ? name.substring(name.lastIndexOf('.')) : "");
        files.put(path, data.get(field));
        return path;
    }

    /** Type rows; the app reads "name" for suggestion types and "title" for the others. */
    private List<Map<String, Object>> types(String name) {
        for (Map<String, Object> type : list(name)) {
            type.put("name", type.get("title"));
        }
        return list(name);
    }

    /** The rows of a list whose fields equal the given values (compared as text). */
    private List<Map<String, Object>> where(String name, Object... keyValues) {
        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> row : list(name)) {
            boolean match = true;
            for (int i = 0; i < keyValues.length; i += 2) {
                match &= str(row, (String) keyValues[i]).equals(keyValues[i + 1] == null ? "" : String.valueOf(keyValues[i + 1]));
            }
            if (match) {
                rows.add(row);
            }
        }
        return rows;
    }

    private static Map<String, Object> first(List<Map<String, Object>> rows) {
        return rows.isEmpty() ? null : rows.get(0);
    }

    private static Map<String, Object> row(Object... keyValues) {
        Map<String, Object> row = new LinkedHashMap<String, Object>();
        for (int i = 0; i < keyValues.length; i += 2) {
            row.put((String) keyValues[i], keyValues[i + 1]);
        }
        return row;
    }

    private static Map<String, Object> ok(String message, List<?> result) {
        return row("code", "1", "message", message, "result", result);
    }

    private static Map<String, Object> fail(String message) {
        return row("code", "0", "message", message, "result", new ArrayList<Object>());
    }

    private static String str(Map<String, ?> row, String key) {
        Object value = row == null ? null : row.get(key);
        return value == null ? "" : String.valueOf(value);
    }

    private static int num(Object value) {
        try {
            return Integer.parseInt(String.valueOf(value));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // ---- request bodies ----

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** application/x-www-form-urlencoded text or a query string. */
    private static void form(String text, Map<String, String> p) throws IOException {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                p.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
    }

    /** multipart/form-data: text parts go to p; a file part puts its file name in p and its bytes in data. */
    private static void multipart(byte[] body, String boundary, Map<String, String> p, Map<String, byte[]> data) {
        byte[] separator = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blankLine = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(body, separator, 0);
        while (at >= 0) {
            int start = at + separator.length + 2;
            int next = indexOf(body, separator, start);
            int headEnd = indexOf(body, blankLine, start);
            if (next < 0 || headEnd < 0 || headEnd > next) {
                break;
            }
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(body, headEnd + 4, next - 2);
            String name = attribute(head, "name");
            String fileName = attribute(head, "filename");
            if (fileName == null) {
                p.put(name, new String(content, StandardCharsets.UTF_8));
            } else {
                p.put(name, fileName);
                data.put(name, content);
            }
            at = next;
        }
    }

    private static String attribute(String head, String key) {
        Matcher m = Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] data, byte[] part, int from) {
        outer:
        for (int i = from; i <= data.length - part.length; i++) {
            for (int j = 0; j < part.length; j++) {
                if (data[i + j] != part[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    // ---- images ----

    /** A small PNG whose colours follow the seed, so each image name gets its own picture. */
    private static byte[] png(int seed) throws IOException {
        int width = 160, height = 120;
        byte[] raw = new byte[height * (1 + width * 3)];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int i = y * (1 + width * 3) + 1 + x * 3;
                raw[i] = (byte) (seed >> 16);
                raw[i + 1] = (byte) ((seed >> 8) + y);
                raw[i + 2] = (byte) (seed + x);
            }
        }
        ByteArrayOutputStream deflated = new ByteArrayOutputStream();
        try (DeflaterOutputStream out = new DeflaterOutputStream(deflated)) {
            out.write(raw);
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(png, "IHDR", ByteBuffer.allocate(13).putInt(width).putInt(height).put((byte) 8).put((byte) 2).array());
        chunk(png, "IDAT", deflated.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream png, String type, byte[] data) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(StandardCharsets.ISO_8859_1));
        crc.update(data);
        DataOutputStream out = new DataOutputStream(png);
        out.writeInt(data.length);
        out.writeBytes(type);
        out.write(data);
        out.writeInt((int) crc.getValue());
    }
}
