/*
 * Stand-in for the dispatch site, which can't be had here. It is not the real server: a small
 * working replacement on the JDK's own HTTP(S) server that keeps the state the app's requests create
 * (drivers, orders, queue, messages, sum and leave-line requests), seeded from stubs/seed.txt, and
 * answers the app's form POSTs, its login page (https), photo page and update file from that state.
 * Run alone: java stubs/standin/DispatchStandIn.java [seed] (after a build made its TLS key);
 * the tests start it in their own JVM with start().
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class DispatchStandIn {

    /** One driver of the seed: login such as Poz12, number 12 is the login without "Poz". */
    public static class Driver {
        public String login, number, pass, imei, balance, rating, lat = "-", lon = "-";
        public boolean online, partTimer, duty, mayChangePoint;
    }

    public final Map<String, String> settings = new HashMap<>();
    public final Map<String, Driver> drivers = new LinkedHashMap<>();
    public final Map<String, String[]> orders = new LinkedHashMap<>();
    /** Message key, text, and the numbers of the drivers who confirmed it. */
    public final Map<String, String> messages = new LinkedHashMap<>();
    public final Map<String, Set<String>> confirmed = new HashMap<>();
    /** Queue entries "number:point", first come first. */
    public final List<String> queue = new ArrayList<>();
    /** Sum requests by secret: {key, sum}; decisions by secret: {key, decision, sum}. */
    public final Map<String, String[]> sums = new HashMap<>(), decisions = new HashMap<>();
    public final Map<String, String> leaveRequests = new HashMap<>(), leaveDecisions = new HashMap<>(), accepted = new HashMap<>(), discounts = new HashMap<>();
    /** Every request answered, as "kod1=7:12" (kind, code and driver number). */
    public final List<String> answered = new ArrayList<>();
    public Path uploads;
    private final Path seed;
    private HttpServer http, https;

    private static DispatchStandIn running;

    public DispatchStandIn(Path seed) throws IOException {
        this.seed = seed;
        reset();
    }

    /** Starts the stand-in on ports 80 and 443 once per JVM; each call gives fresh seed state. */
    public static synchronized DispatchStandIn start() throws Exception {
        if (running == null) {
            running = new DispatchStandIn(Paths.get("stubs/seed.txt"));
            running.listen();
        } else {
            running.reset();
        }
        return running;
    }

    public static void main(String[] args) throws Exception {
        new DispatchStandIn(Paths.get(args.length > 0 ? args[0] : "stubs/seed.txt")).listen();
        System.out.println("dispatch stand-in on 127.0.0.1:80 and :443");
        Thread.currentThread().join();
    }

    public synchronized void reset() throws IOException {
        settings.clear(); drivers.clear(); orders.clear(); messages.clear(); confirmed.clear(); queue.clear();
        sums.clear(); decisions.clear(); leaveRequests.clear(); leaveDecisions.clear(); accepted.clear(); discounts.clear(); answered.clear();
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + " 00:00:00";
        for (String line : Files.readAllLines(seed, StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty() || line.startsWith("#")) continue;
            String[] f = line.split("\t");
            switch (f[0]) {
                case "set":
                    settings.put(f[1], f[2]);
                    break;
                case "driver": // login pass balance rating online parttimer duty maychangepoint point
                    Driver d = new Driver();
                    d.login = f[1]; d.number = number(f[1]); d.pass = f[2]; d.balance = f[3]; d.rating = f[4];
                    d.online = f[5].equals("yes"); d.partTimer = f[6].equals("yes"); d.duty = f[7].equals("yes");
                    d.mayChangePoint = f[8].equals("yes");
                    drivers.put(d.number, d);
                    if (!f[9].equals("-")) queue.add(d.number + ":" + f[9]);
                    break;
                case "order": // key date time street house dest desthouse phone driver marks notes town extra price point check cargo
                    String[] c = new String[36];
                    Arrays.fill(c, "-");
                    int[] cells = {0, 1, 3, 5, 6, 7, 34, 8, 9, 11, 15, 16, 23, 28, 29, 33, 35};
                    for (int i = 0; i < cells.length; i++) c[cells[i]] = f[i + 1];
                    if (c[1].equals("today")) c[1] = today;
                    orders.put(c[0], c);
                    break;
                case "message":
                    messages.put(f[1], f[2]);
                    confirmed.put(f[1], new LinkedHashSet<String>());
                    break;
                default:
                    throw new IOException("seed: unknown line " + line);
            }
        }
        uploads = Paths.get(settings.get("uploads"));
    }

    public void listen() throws Exception {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
        HttpsServer tls = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        KeyStore ks = KeyStore.getInstance("PKCS12");
        char[] pw = settings.get("keypass").toCharArray();
        try (InputStream in = new FileInputStream(settings.get("keystore"))) {
            ks.load(in, pw);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(ks, pw);
        SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
        ssl.init(kmf.getKeyManagers(), null, null);
        tls.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https = tls;
        for (HttpServer s : new HttpServer[] {http, https}) {
            s.createContext("/", this::handle);
            s.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stand-in");
                t.setDaemon(true);
                return t;
            }));
            s.start();
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        byte[] body = readAll(ex.getRequestBody());
        String query = String.valueOf(ex.getRequestURI().getRawQuery());
        byte[] reply;
        int status = 200;
        synchronized (this) {
            if (ex.getRequestURI().getPath().endsWith("app-debug.apk")) {
                Path apk = Paths.get(settings.get("apk"));
                reply = Files.exists(apk) ? Files.readAllBytes(apk) : new byte[0];
                if (!Files.exists(apk)) status = 404;
            } else if (query.contains("page_id=2060")) {
                reply = bytes(login(form(new String(body, StandardCharsets.UTF_8))));
            } else if (query.contains("page_id=1786")) {
                reply = bytes(photo(String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")), body, ex instanceof HttpsExchange));
            } else {
                reply = bytes(dispatch(form(new String(body, StandardCharsets.UTF_8))));
            }
        }
        ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        ex.sendResponseHeaders(status, reply.length == 0 ? -1 : reply.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(reply);
        }
    }

    // ---- the login page: log, pwd, imei ----
    private String login(Map<String, String> form) {
        Driver d = drivers.get(number(decode(form.get("log"))));
        answered.add("login:" + (d == null ? "-" : d.number));
        if (d == null || !d.login.equalsIgnoreCase(decode(form.get("log"))) || !d.pass.equals(decode(form.get("pwd")))) {
            return page("Неверный логин или пароль", null);
        }
        String imei = decode(form.get("imei"));
        if (d.imei == null) {
            d.imei = imei;
            return page("Устройство записано IMEIYes", null);
        }
        return d.imei.equals(imei) ? page("Вход выполнен AuthYes", null) : page("Другое устройство", null);
    }

    // ---- the photo page: multipart userfile, poz, poz_pass; answered records http or https ----
    private String photo(String contentType, byte[] body, boolean tls) throws IOException {
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "");
        String all = new String(body, StandardCharsets.ISO_8859_1);
        Map<String, String> fields = new HashMap<>();
        String fileName = null, file = null;
        for (String part : all.split(java.util.regex.Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) continue;
            String head = part.substring(0, split), value = part.substring(split + 4, part.length() - 2);
            String name = attribute(head, "name");
            if (attribute(head, "filename") != null) {
                fileName = attribute(head, "filename");
                file = value;
            } else if (name != null) {
                fields.put(name, new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
        Driver d = known(String.valueOf(fields.get("poz")), String.valueOf(fields.get("poz_pass")));
        answered.add("photo:" + (d == null ? "-" : d.number) + (tls ? " https" : " http"));
        if (d == null || fileName == null) return page("Файл не принят", null);
        Files.createDirectories(uploads);
        Files.write(uploads.resolve(Paths.get(fileName).getFileName()), file.getBytes(StandardCharsets.ISO_8859_1));
        return page("Файл принят", null);
    }

    private static String attribute(String head, String name) {
        int i = head.indexOf(" " + name + "=\"");
        return i < 0 ? null : head.substring(i + name.length() + 3, head.indexOf('"', i + name.length() + 3));
    }

    // ---- the dispatch address: pass, pass1, kod=... or kod1=... ----
    private String dispatch(Map<String, String> form) {
        boolean command = form.containsKey("kod1");
        String raw = command ? form.get("kod1") : form.get("kod");
        if (raw == null || !md5(settings.get("passvod") + decode(form.get("pass1"))).equals(decode(form.get("pass")))) {
            return page("Доступ закрыт", null);
        }
        String[] f = raw.split(":", -1);
        for (int i = 0; i < f.length; i++) f[i] = decode(f[i]);
        int kod = Integer.parseInt(f[0]);
        if (!command && kod == 9) { // the version row: the start screen asks it as a guest too
            answered.add("kod=9");
            return page("Версия", row("1", "version", settings.get("version")) + "[rw]" + row("2", "tel1", settings.get("tel1"))
                    + "[rw]" + row("3", "tel2", settings.get("tel2")) + "[rw]" + row("4", "lineon", settings.get("lineon"))
                    + "[rw]" + row("5", "lineoff", settings.get("lineoff")));
        }
        Driver d = f.length > 2 ? known(f[1], f[2]) : null;
        if (command && kod == 0 && f.length > 1) d = drivers.get(number(f[1])); // sent with "0" for the password
        if (d == null) return page("Неверный позывной или пароль", null);
        answered.add((command ? "kod1=" : "kod=") + kod + ":" + d.number);
        return command ? command(kod, f, d) : query(kod, f, d);
    }

    private String query(int kod, String[] f, Driver d) {
        switch (kod) {
            case 12:
                for (Map.Entry<String, String> m : messages.entrySet()) {
                    if (!confirmed.get(m.getKey()).contains(d.number)) {
                        return page("Сообщение", row(m.getKey(), "-", "Диспетчер", d.number, m.getValue()));
                    }
                }
                return page("Сообщений нет", "");
            case 1:
                return page("Водитель", row(d.number, d.login, d.balance, d.number, d.rating));
            case 3: {
                StringBuilder rows = new StringBuilder();
                for (String[] o : orders.values()) {
                    if (o[10].equals("-")) rows.append(rows.length() == 0 ? "" : "[rw]").append(String.join("[cl]", o));
                }
                return page("Заказы", rows.toString()) + "[start pref]{\"pDostupIzmToch\":" + d.mayChangePoint + "}[end pref]";
            }
            case 8: {
                List<String> free = new ArrayList<>(), duty = new ArrayList<>(), part = new ArrayList<>(), places = new ArrayList<>();
                for (Driver x : drivers.values()) {
                    if (x.online && openOrder(x) == null) free.add(x.number);
                    if (x.duty) duty.add(x.number);
                    if (x.partTimer) part.add(x.number);
                }
                Map<String, Integer> place = new HashMap<>();
                for (String q : queue) {
                    String point = q.split(":")[1];
                    place.merge(point, 1, Integer::sum);
                    places.add(q + ":" + place.get(point));
                }
                return page("Очередь", row("free", String.join(",", free), "-") + "[rw]" + row("queue", String.join(";", places), "-")
                        + "[rw]" + row("duty", String.join(",", duty), "-") + "[rw]" + row("part", String.join(",", part), "-"));
            }
            case 4: {
                String[] o = openOrder(d);
                return page("Мой заказ", o == null ? "" : String.join("[cl]", o));
            }
            case 6:
            case 15: {
                String[] s = sums.get(f[7]);
                return page("Сумма", s == null || !s[0].equals(f[5]) ? "" : row(s[0], String.valueOf(kod), "-", "-", "-", "-", "-", s[1]));
            }
            case 7: {
                String[] s = decisions.get(f[7]);
                if (s == null || !s[0].equals(f[5])) return page("Решение", "");
                return page("Решение", s[1].equals("-SUZ-") ? "-SUZ-" : row(s[0], "7", s[1], "-", "-", "-", "-", s[2]));
            }
            case 10: {
                String[] o = orders.get(f[5]);
                return page("Заказ", o == null ? "" : String.join("[cl]", o));
            }
            case 17: {
                if (!d.number.equals(leaveRequests.get(f[5]))) return page("Заявка", "");
                if (!leaveDecisions.containsKey(f[5])) {
                    leaveDecisions.put(f[5], openOrder(d) == null ? "Выполнено" : "Отклонено");
                    if (leaveDecisions.get(f[5]).equals("Выполнено")) offLine(d);
                }
                return page("Заявка", row(f[5], d.number, leaveDecisions.get(f[5])));
            }
            default:
                return page("Неизвестный запрос", null);
        }
    }

    private String command(int kod, String[] f, Driver d) {
        String[] o = f.length > 6 ? orders.get(f[6]) : null;
        switch (kod) {
            case 1:
                d.lat = f[3];
                d.lon = f[4];
                break;
            case 12:
                if (confirmed.containsKey(f[6])) confirmed.get(f[6]).add(d.number);
                break;
            case 8:
                queue.removeIf(q -> q.startsWith(d.number + ":"));
                queue.add(d.number + ":" + f[11]);
                break;
            case 14:
                d.online = true;
                break;
            case 0:
                offLine(d);
                break;
            case 2:
                if (o != null && o[9].equals("-") && o[10].equals("-")) {
                    o[9] = d.number;
                    o[3] = "-";
                }
                break;
            case 3:
                if (o != null && o[9].equals(d.number)) accepted.put(o[0], d.number);
                break;
            case 13:
                if (o != null && o[9].equals(d.number)) {
                    o[9] = "-";
                    o[3] = "-";
                    accepted.remove(o[0]);
                }
                break;
            case 4:
                if (o != null && o[9].equals(d.number)) o[3] = new SimpleDateFormat("HH:mm:ss").format(new Date());
                break;
            case 6:
            case 15:
                if (o != null) sums.put(f[13], new String[] {o[0], String.valueOf(minimum(o, f, kod == 15))});
                break;
            case 7:
                if (o != null) {
                    long min = minimum(o, f, true), sum = amount(f[8]);
                    String decision = !o[10].equals("-") ? "-SUZ-" : sum >= min ? "Выполнено" : "Отклонено";
                    if (decision.equals("Выполнено")) o[10] = String.valueOf(sum);
                    decisions.put(f[13], new String[] {o[0], decision, String.valueOf(decision.equals("Выполнено") ? sum : min)});
                }
                break;
            case 5:
                if (o != null && o[10].equals("-")) o[10] = o[28];
                break;
            case 16: {
                String key = String.valueOf(100 + leaveRequests.size() + 1);
                leaveRequests.put(key, d.number);
                return page("Заявка на уход с линии принята. KeyR=" + key + ";", null);
            }
            case 17:
                if (o != null) discounts.put(o[0], f[15]);
                break;
            default:
                return page("Неизвестная команда", null);
        }
        return page("Принято", null);
    }

    /** The order's price plus the hourly rate for the hours and minutes in fields 9 and 10. */
    private long minimum(String[] o, String[] f, boolean withTime) {
        long price = amount(o[28]);
        if (!withTime) return price;
        return price + Math.round(Long.parseLong(settings.get("rate")) * (amount(f[9]) + amount(f[10]) / 60.0));
    }

    private void offLine(Driver d) {
        d.online = false;
        queue.removeIf(q -> q.startsWith(d.number + ":"));
    }

    private String[] openOrder(Driver d) {
        for (String[] o : orders.values()) {
            if (o[9].equals(d.number) && o[10].equals("-")) return o;
        }
        return null;
    }

    private Driver known(String poz, String pass) {
        Driver d = drivers.get(number(poz));
        return d != null && d.pass.equals(pass) ? d : null;
    }

    private static String number(String login) {
        return String.valueOf(login).replace("Poz", "").replace("poz", "");
    }

    private static long amount(String s) {
        try {
            return Math.round(Double.parseDouble(s.trim()));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String row(String... cells) {
        return String.join("[cl]", cells);
    }

    private static String page(String text, String table) {
        return "<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"></head><body><p>" + text + "</p>" + (table == null ? "" : "[start table]" + table + "[end table]") + "</body></html>";
    }

    /** The app's own md5 text: two hex digits a byte, without leading zeros. */
    static String md5(String s) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
                hex.append(Integer.toHexString(0xFF & b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> form(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) form.put(pair.substring(0, eq), pair.substring(eq + 1));
        }
        return form;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(String.valueOf(s), "UTF-8");
        } catch (Exception e) {
            return String.valueOf(s);
        }
    }

    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }
}
