// A stand-in for the app gateway and the school's site, for the tests and the launcher.
// Not a real server: one school, one user, canned data from school.xml, state in memory.
// Serves HTTPS on 127.0.0.1 with the self-signed key in site.p12 (see trust.p12, hosts).
package schoolsite;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.TextStyle;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Loads one school, one user, subjects, lessons, tasks and bookmarks from school.xml, with dates
 * counted from today, and serves them over HTTPS. The first start() binds the server and keeps an
 * AtomicReference to its handler in the system properties; each later start() builds a fresh
 * instance and swaps its handle method in, so state resets while the port stays bound. handle
 * routes on method plus path: a school lookup, a login form whose correct post stores a random
 * secret for the device and redirects with it, and sign-out. Other known calls need that secret
 * with its device id, else 403; unknown routes give 404.
 */
public final class SchoolSite {
    private static final String RUNNING = "schoolsite.running";
    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd/MM/yyyy");
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm");
    private static final DateTimeFormatter SENT = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm");
    private static final DateTimeFormatter FORM_DAY = DateTimeFormatter.ofPattern("MMM d, yyyy", Locale.ENGLISH);
    private static final String XML = "text/xml; charset=utf-8", HTML = "text/html; charset=utf-8";
    private static final Set<String> DATA_CALLS = Set.of("GET /cal/personal.xml", "GET /bookmarks",
            "GET /tasks/personal.xml", "POST /tasks", "POST /Admin/taskPersonalAdd.aspx",
            "GET /profilepic.aspx", "GET /login/api/getsession");

    record Subject(String name, String teacherGuid, String teacher, String groupGuid, String group, String room) {}
    record Lesson(Subject subject, LocalDateTime start, LocalDateTime end, String description) {}
    record Token(String deviceId, String pushId) {}

    static final class Task {
        int id;
        String type, from, fromGuid, pseudoFrom, to, toGuid, pseudoTo, linkTitle = "", linkHref, message;
        boolean self;
        LocalDateTime sent, start, due; // due may be null
        volatile String status;
    }

    private final LocalDate today = LocalDate.now();
    private final Path dir;
    private String code, address, port, userName, password, display, userGuid, dashboard;
    private final Map<String, Subject> subjects = new LinkedHashMap<>();
    private final TreeMap<LocalDate, List<Lesson>> diary = new TreeMap<>();
    private final Map<Integer, Task> tasks = new ConcurrentHashMap<>();
    private final AtomicInteger nextId = new AtomicInteger(1);
    private final StringBuilder bookmarks = new StringBuilder();
    private final Map<String, Token> tokens = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    /**
     * Starts the stand-in, or starts it over on fresh data when it runs already, so that each
     * test begins on the same state. One server serves the JVM, whichever class loader this
     * class came from: the running one is kept in the system properties.
     */
    public static synchronized void start() {
        synchronized (System.getProperties()) { // shared by all class loaders, unlike this class's lock
            try {
                SchoolSite site = new SchoolSite(Path.of(System.getProperty("schoolsite.dir", "stubs/site")));
                @SuppressWarnings("unchecked")
                AtomicReference<HttpHandler> running = (AtomicReference<HttpHandler>) System.getProperties().get(RUNNING);
                if (running == null) {
                    running = new AtomicReference<>();
                    site.listen(running);
                    System.getProperties().put(RUNNING, running);
                }
                running.set(site::handle);
            } catch (Exception e) {
                throw new IllegalStateException("school site stand-in did not start: " + e, e);
            }
        }
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("School site stand-in on https://appgateway.example:443/");
        Thread.currentThread().join();
    }

    private SchoolSite(Path dir) throws Exception {
        this.dir = dir;
        Element site;
        try (InputStream in = Files.newInputStream(dir.resolve("school.xml"))) {
            site = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
        }
        Element school = first(site, "school"), user = first(site, "user");
        code = school.getAttribute("code");
        address = school.getAttribute("address");
        port = school.getAttribute("port");
        userName = user.getAttribute("name");
        password = user.getAttribute("password");
        display = user.getAttribute("display");
        userGuid = user.getAttribute("guid");
        dashboard = first(site, "dashboard").getAttribute("href");
        for (Element e : children(site, "subject")) {
            subjects.put(e.getAttribute("name"), new Subject(e.getAttribute("name"), e.getAttribute("teacher-guid"),
                    e.getAttribute("teacher"), e.getAttribute("group-guid"), e.getAttribute("group"), e.getAttribute("room")));
        }
        for (Element e : children(site, "lesson")) addLesson(today.plusDays(num(e, "day")), e);
        Element timetable = first(site, "timetable");
        for (long d = num(timetable, "from"); d <= num(timetable, "to"); d++) {
            LocalDate day = today.plusDays(d);
            if (day.getDayOfWeek().getValue() > 5 || diary.containsKey(day)) continue;
            for (Element e : children(timetable, "lesson")) {
                if (num(e, "weekday") == day.getDayOfWeek().getValue()) addLesson(day, e);
            }
        }
        diary.values().forEach(list -> list.sort((a, b) -> a.start().compareTo(b.start())));
        for (Element e : children(site, "task")) {
            boolean personal = e.getAttribute("type").equals("personal");
            Task t = newTask((int) num(e, "id"), personal ? null : subjects.get(e.getAttribute("subject")),
                    personal ? "offlinetask" : e.getAttribute("type"), today.plusDays(num(e, "sent")).atTime(16, 0),
                    today.plusDays(num(e, "start")), e.hasAttribute("due") ? today.plusDays(num(e, "due")) : null,
                    e.getTextContent().trim());
            t.status = e.getAttribute("status");
            t.linkTitle = e.getAttribute("link-title");
            if (e.hasAttribute("link-href")) t.linkHref = e.getAttribute("link-href");
            tasks.put(t.id, t);
            nextId.set(Math.max(nextId.get(), t.id + 1));
        }
        bookmarks.append(xmlDecl()).append("<page").append(attr("site_dashboard_href", dashboard)).append(">");
        for (Element e : children(site, "bookmark")) {
            bookmarks.append("<bookmark type=\"personal\"").append(attr("href", e.getAttribute("href")))
                    .append("><label>").append(esc(e.getTextContent().trim())).append("</label></bookmark>\n");
        }
        for (Element e : children(site, "recommended")) {
            bookmarks.append("<notice type=\"recommended\"").append(attr("link_href", e.getAttribute("href")))
                    .append(attr("isosenttime", ISO.format(today.plusDays(num(e, "sent")).atTime(9, 0))))
                    .append("><message>").append(esc(e.getTextContent().trim())).append("</message></notice>\n");
        }
        bookmarks.append("</page>\n");
    }

    private void addLesson(LocalDate day, Element e) {
        diary.computeIfAbsent(day, d -> new ArrayList<>()).add(new Lesson(subjects.get(e.getAttribute("subject")),
                day.atTime(LocalTime.parse(e.getAttribute("start"))), day.atTime(LocalTime.parse(e.getAttribute("end"))),
                e.getAttribute("description")));
    }

    /** A new waiting task; for a subject (from its teacher to its class group), or personal if s is null. */
    private Task newTask(int id, Subject s, String type, LocalDateTime sent, LocalDate start, LocalDate due, String message) {
        Task t = new Task();
        t.id = id;
        t.type = type;
        t.self = s == null;
        t.from = t.self ? display : s.teacher();
        t.fromGuid = t.self ? userGuid : s.teacherGuid();
        t.pseudoFrom = t.self ? "" : s.teacherGuid();
        t.to = t.self ? "You" : s.group();
        t.toGuid = t.self ? userGuid : s.groupGuid();
        t.pseudoTo = t.self ? "" : s.groupGuid();
        t.sent = sent;
        t.start = start.atStartOfDay();
        t.due = due == null ? null : due.atStartOfDay();
        t.message = message;
        t.linkHref = "/tasks/" + t.id;
        t.status = "waiting";
        tasks.put(t.id, t);
        return t;
    }

    private void listen(AtomicReference<HttpHandler> handler) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(dir.resolve("site.p12"))) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(port)), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newFixedThreadPool(8, r -> {
            Thread t = new Thread(r, "schoolsite");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", ex -> handler.get().handle(ex));
        // The server's dispatcher thread is a daemon if the thread that starts it is one,
        // so that the stand-in never keeps a test JVM alive.
        Thread starter = new Thread(server::start);
        starter.setDaemon(true);
        starter.start();
        starter.join();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath(), route = ex.getRequestMethod() + " " + path;
            Map<String, String> p;
            try {
                p = params(ex);
            } catch (IllegalArgumentException e) {
                send(ex, 400, "text/plain; charset=utf-8", "Bad parameters");
                return;
            }
            if (route.startsWith("GET /appgateway/school/")) {
                boolean known = path.substring("/appgateway/school/".length()).equals(code);
                send(ex, 200, XML, xmlDecl() + "<school><exist>" + known + "</exist><enable>" + known + "</enable><address>"
                        + (known ? esc(address) : "") + "</address><port>" + (known ? port : "") + "</port></school>\n");
            } else if (route.equals("GET /login/api/loginui")) {
                send(ex, 200, HTML, loginPage(p, false));
            } else if (route.equals("POST /login/api/loginui")) {
                login(ex, p);
            } else if (route.equals("GET /login/api/success")) {
                send(ex, 200, HTML, page("Signed in", "<p>Signed in</p>"));
            } else if (route.equals("GET /login/api/deletetoken")) {
                if (signedIn(p)) tokens.remove(p.get("ffauth_secret"));
                send(ex, 200, HTML, page("Signed out", "<p>Signed out</p>"));
            } else if (!DATA_CALLS.contains(route)) {
                send(ex, 404, "text/plain; charset=utf-8", "Not found");
            } else if (!signedIn(p)) {
                send(ex, 403, "text/plain; charset=utf-8", "Forbidden");
            } else {
                data(ex, route, p);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain; charset=utf-8", "Error: " + e);
        } finally {
            ex.close();
        }
    }

    private boolean signedIn(Map<String, String> p) {
        Token t = tokens.get(p.getOrDefault("ffauth_secret", ""));
        return t != null && t.deviceId().equals(p.get("ffauth_device_id"));
    }

    /** Right user name and password: a new secret for the device, and a redirect that carries it. */
    private void login(HttpExchange ex, Map<String, String> p) throws IOException {
        String device = p.getOrDefault("ffauth_device_id", "");
        if (!userName.equals(p.get("username")) || !password.equals(p.get("password")) || device.isEmpty()) {
            send(ex, 200, HTML, loginPage(p, true));
            return;
        }
        byte[] bytes = new byte[20];
        random.nextBytes(bytes);
        String secret = HexFormat.of().formatHex(bytes);
        tokens.put(secret, new Token(device, p.getOrDefault("push_registration_id", "")));
        ex.getResponseHeaders().set("Location", base() + "/login/api/success?ffauth_secret=" + URLEncoder.encode(secret, UTF_8));
        ex.sendResponseHeaders(302, -1);
    }

    private String loginPage(Map<String, String> p, boolean wrong) {
        StringBuilder b = new StringBuilder("<h1>Sign in</h1>\n");
        if (wrong) b.append("<p class=\"error\">Wrong user name or password</p>\n");
        b.append("<form method=\"post\" action=\"/login/api/loginui\">\n");
        for (String name : List.of("ffauth_device_id", "push_registration_id", "app_id")) {
            b.append(input("hidden", name, p.get(name))).append('\n');
        }
        b.append("<label>User name ").append(input("text", "username", p.get("username"))).append("</label>\n");
        b.append("<label>Password ").append(input("password", "password", "")).append("</label>\n");
        return page("Sign in", b.append("<button type=\"submit\">Sign in</button>\n</form>").toString());
    }

    private static String input(String type, String name, String value) {
        return "<input type=\"" + type + "\" name=\"" + name + "\" value=\"" + esc(value == null ? "" : value) + "\">";
    }

    private static String page(String title, String body) {
        return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head><body>\n"
                + body + "\n</body></html>\n";
    }

    private void data(HttpExchange ex, String route, Map<String, String> p) throws IOException {
        switch (route) {
            case "GET /login/api/getsession" -> send(ex, 200, HTML, page("Signed in",
                    "<p>Signed in as " + esc(display) + ": " + esc(p.getOrDefault("prelogin", "")) + "</p>"));
            case "GET /cal/personal.xml" -> send(ex, 200, XML, diaryXml());
            case "GET /bookmarks" -> send(ex, 200, XML, bookmarks.toString());
            case "GET /tasks/personal.xml" -> send(ex, 200, XML, tasksXml());
            case "POST /tasks" -> {
                Task t = tasks.get(parseId(p.get("notice_id")));
                String action = p.getOrDefault("action", "");
                if (t == null) {
                    send(ex, 404, "text/plain; charset=utf-8", "No such task");
                } else if (!action.equals("done") && !action.equals("doneundo")) {
                    send(ex, 400, "text/plain; charset=utf-8", "Unknown action");
                } else {
                    t.status = action.equals("done") ? "complete" : "waiting";
                    send(ex, 200, "text/plain; charset=utf-8", "OK");
                }
            }
            case "POST /Admin/taskPersonalAdd.aspx" -> addTask(ex, p);
            default -> profilePicture(ex, p.getOrDefault("guid", ""));
        }
    }

    private static int parseId(String s) {
        try {
            return Integer.parseInt(s == null ? "" : s.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private void addTask(HttpExchange ex, Map<String, String> p) throws IOException {
        String message = p.getOrDefault("message", "").trim();
        String from = p.getOrDefault("pseudo_from_guid", ""), to = p.getOrDefault("pseudo_to_guid", "");
        Subject subject = subjects.values().stream()
                .filter(s -> s.teacherGuid().equals(from) && s.groupGuid().equals(to)).findFirst().orElse(null);
        LocalDate start, due;
        try {
            start = formDay(p.get("start_date"));
            due = formDay(p.get("due_date"));
        } catch (DateTimeParseException e) {
            send(ex, 400, "text/plain; charset=utf-8", "Bad date: " + e.getParsedString());
            return;
        }
        if (message.isEmpty() || (subject == null && !(from.isEmpty() && to.isEmpty()))) {
            send(ex, 400, "text/plain; charset=utf-8", message.isEmpty() ? "No message" : "No such subject");
            return;
        }
        Task t = newTask(nextId.getAndIncrement(), subject, "offlinetask", LocalDateTime.now().withNano(0),
                start == null ? LocalDate.now() : start, due, message);
        send(ex, 200, "text/plain; charset=utf-8", "Task " + t.id + " added");
    }

    private static LocalDate formDay(String s) {
        return s == null || s.isBlank() ? null : LocalDate.parse(s.trim(), FORM_DAY);
    }

    private void profilePicture(HttpExchange ex, String guid) throws IOException {
        boolean known = guid.equals(userGuid) || subjects.values().stream()
                .anyMatch(s -> s.teacherGuid().equals(guid) || s.groupGuid().equals(guid));
        if (!known) {
            send(ex, 404, "text/plain; charset=utf-8", "No such picture");
            return;
        }
        BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        int rgb = new Color(guid.hashCode() & 0xFFFFFF).darker().getRGB();
        for (int y = 0; y < 48; y++) for (int x = 0; x < 48; x++) image.setRGB(x, y, rgb);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        send(ex, 200, "image/png", png.toByteArray());
    }

    private String diaryXml() {
        StringBuilder x = new StringBuilder(xmlDecl()).append("<component>\n");
        diary.forEach((day, lessons) -> {
            x.append("  <day").append(attr("date", DAY.format(day)))
                    .append(attr("dayofweek", day.getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.ENGLISH)))
                    .append(attr("month", day.getMonth().getDisplayName(TextStyle.FULL, Locale.ENGLISH)))
                    .append(attr("dayofmonth", day.getDayOfMonth())).append(">\n");
            for (Lesson l : lessons) {
                Subject s = l.subject();
                x.append("    <event").append(attr("subject", s.name())).append(attr("isostartdate", ISO.format(l.start())))
                        .append(attr("isoenddate", ISO.format(l.end()))).append(attr("description", l.description()))
                        .append(attr("location", s.room())).append(attr("starttime", TIME.format(l.start())))
                        .append(attr("endtime", TIME.format(l.end())))
                        .append(attr("minutelength", ChronoUnit.MINUTES.between(l.start(), l.end())))
                        .append(attr("minutestart", l.start().getHour() * 60 + l.start().getMinute())).append(">\n")
                        .append("      <attendee role=\"chairperson\"").append(attr("guid", s.teacherGuid()))
                        .append(attr("name", s.teacher())).append(attr("url", "/users/" + s.teacherGuid())).append("/>\n")
                        .append("      <attendee role=\"attendee\"").append(attr("guid", s.groupGuid()))
                        .append(attr("name", s.group())).append(attr("url", "/groups/" + s.groupGuid())).append("/>\n")
                        .append("    </event>\n");
            }
            x.append("  </day>\n");
        });
        return x.append("</component>\n").toString();
    }

    private String tasksXml() {
        StringBuilder x = new StringBuilder(xmlDecl()).append("<component>\n");
        tasks.values().stream().sorted((a, b) -> Integer.compare(a.id, b.id)).forEach(t -> x.append("  <notice")
                .append(attr("id", t.id)).append(attr("notice_archived", "no")).append(attr("page_id", ""))
                .append(attr("page_type", "")).append(attr("isosenttime", ISO.format(t.sent)))
                .append(attr("isoduedate", t.due == null ? "" : ISO.format(t.due)))
                .append(attr("isostartdate", ISO.format(t.start))).append(attr("postback_href", ""))
                .append(attr("modify_href", "")).append(attr("colour", "")).append(attr("colourable", ""))
                .append(attr("test_status", t.status)).append(attr("type", t.type)).append(attr("from", t.from))
                .append(attr("from_guid", t.fromGuid)).append(attr("pseudo_from_guid", t.pseudoFrom))
                .append(attr("can_archive", "yes")).append(attr("date", DAY.format(t.sent)))
                .append(attr("importance", "normal")).append(attr("link_title", t.linkTitle))
                .append(attr("link_href", t.linkHref)).append(attr("to", t.to)).append(attr("single_to_guid", t.toGuid))
                .append(attr("pseudo_to_guid", t.pseudoTo)).append(attr("duedate", t.due == null ? "" : DAY.format(t.due)))
                .append(attr("duediff", t.due == null ? "" : ChronoUnit.DAYS.between(LocalDate.now(), t.due.toLocalDate())))
                .append(attr("senttime", SENT.format(t.sent))).append(attr("startdate", DAY.format(t.start)))
                .append(attr("senttoself", t.self ? "yes" : "no")).append("><message>")
                .append(esc(t.message)).append("</message>\n  </notice>\n"));
        return x.append("</component>\n").toString();
    }

    private String base() {
        return "https://" + address + ":" + port;
    }

    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<>();
        parse(ex.getRequestURI().getRawQuery(), p);
        if (ex.getRequestMethod().equals("POST")) parse(new String(ex.getRequestBody().readAllBytes(), UTF_8), p);
        return p;
    }

    private static void parse(String s, Map<String, String> p) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            if (pair.isEmpty()) continue;
            p.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), UTF_8),
                    URLDecoder.decode(eq < 0 ? "" : pair.substring(eq + 1), UTF_8));
        }
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        send(ex, status, type, body.getBytes(UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
    }

    private static String xmlDecl() {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n";
    }

    private static String attr(String name, Object value) {
        return " " + name + "=\"" + esc(String.valueOf(value)) + "\"";
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }

    private static long num(Element e, String name) {
        return Long.parseLong(e.getAttribute(name).trim());
    }

    private static Element first(Element parent, String name) {
        return children(parent, name).get(0);
    }

    /** Direct child elements of parent with this name. */
    private static List<Element> children(Element parent, String name) {
        List<Element> list = new ArrayList<>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            if (nodes.item(i) instanceof Element e && e.getTagName().equals(name)) list.add(e);
        }
        return list;
    }
}
