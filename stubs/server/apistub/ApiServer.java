// Stand-in for the app's API server: a small working replacement on 127.0.0.1.
package apistub;

import static java.util.Locale.ROOT;

import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.nio.charset.Charset;
import java.nio.file.*;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.*;
import org.json.*;

public class ApiServer {
    static final String DIR = "stubs/server", J = "application/json; charset=utf-8";
    static final Charset U = Charset.forName("UTF-8"), L = Charset.forName("ISO-8859-1");
    static final Object NUL = JSONObject.NULL;
    static final String[][] CST = {{"N", "1", "New", "Your complaint was received."}, {"O", "2", "In progress", "An officer is working on it."},
        {"E", "3", "More information needed", "Please add more information."}, {"C", "4", "Closed", "This complaint is closed."},
        {"R", "5", "Revoked", "You revoked this complaint."}},
        QST = {{"N", "1", "New", "Your question waits for review."}, {"R", "3", "In review", "Your question is being reviewed."},
        {"A", "5", "Answered", "Your question has been answered."}};
    static final String[] CF = {"id", "title", "detail", "createdAt", "statusID", "statusAbbr", "statusTitle", "statusDetail", "requestNo", "userID"},
        QF = CF.clone(), PF = {"userID", "username", "firstName", "lastName", "email", "tel", "idc", "address", "birthDate", "gender", "imageProfile"};
    static { QF[0] = "qID"; }
    static final List<String> OPEN = Arrays.asList("auth", "user", "user/older", "user/forgot_password");
    static final String KNOWN = "auth|user(/(older|forgot_password|profile|changeProfile|changePassword))?|(complaint|question)(/[^/]+)?|faq|map"
        + "|setting/(notification/update|language/update|term)";

    public JSONArray users, complaints, questions, faq, offices;
    public final Map<String, String> tokens = new ConcurrentHashMap<>();
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private final Map<String, Long> ctr = new HashMap<>();
    private final SecureRandom rnd = new SecureRandom();
    private HttpServer http;
    private ExecutorService pool;

    static class Fail extends RuntimeException {
        final int st; final String[] e;
        Fail(int s, String... e) { super(e[0]); st = s; this.e = e; }
    }
    static class Part { String n, fn; byte[] b; Part(String n, String fn, byte[] b) { this.n = n; this.fn = fn; this.b = b; } }
    static class Req {
        String m; Map<String, String> f = new HashMap<>(); List<Part> up = new ArrayList<>();
        String s(String k) { String v = f.get(k); return v == null ? "" : v.trim(); }
        Part part(String n) { for (Part p : up) if (p.n.equals(n)) return p; return null; }
    }

    public static ApiServer start(int port) throws IOException {
        ApiServer s = new ApiServer();
        s.reset();
        s.http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        s.http.createContext("/", s::handle);
        s.http.setExecutor(s.pool = Executors.newCachedThreadPool());
        s.http.start();
        return s;
    }

    public static void main(String[] a) throws Exception {
        System.out.println(start(a.length > 0 ? Integer.parseInt(a[0]) : 8080).base());
        Thread.currentThread().join();
    }

    public String base() { return "http://127.0.0.1:" + http.getAddress().getPort() + "/api/v1/"; }
    String url(String n) { return n.startsWith("http") ? n : "http://127.0.0.1:" + http.getAddress().getPort() + "/files/" + n; }
    public void stop() { http.stop(0); pool.shutdownNow(); }

    public synchronized void reset() {
        try {
            JSONObject s = new JSONObject(new String(Files.readAllBytes(Paths.get(DIR, "seed.json")), U));
            users = s.getJSONArray("users"); complaints = s.getJSONArray("complaints"); questions = s.getJSONArray("questions");
            faq = s.getJSONArray("faq"); offices = s.getJSONArray("offices");
            tokens.clear(); files.clear(); requests.clear(); ctr.clear();
            ctr.put("u", max(users, "userID")); ctr.put("id", max(complaints, "id")); ctr.put("qID", max(questions, "qID"));
            long m = 0, g = 0;
            for (JSONObject c : all(complaints)) {
                st(c, CST, c.optString("statusAbbr")); arr(c, "exclamation");
                m = Math.max(m, max(arr(c, "mediaFile"), "id")); g = Math.max(g, max(arr(c, "signal"), "id"));
            }
            for (JSONObject q : all(questions)) st(q, QST, q.optString("statusID"));
            ctr.put("m", m); ctr.put("s", g);
        } catch (Exception e) { throw new RuntimeException("seed: " + e, e); }
    }

    static List<JSONObject> all(JSONArray a) {
        List<JSONObject> l = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) if (a.optJSONObject(i) != null) l.add(a.optJSONObject(i));
        return l;
    }
    static long num(String s) { try { return Long.parseLong(s.trim()); } catch (Exception e) { return 0; } }
    static long max(JSONArray a, String k) { long m = 0; for (JSONObject o : all(a)) m = Math.max(m, num(o.optString(k))); return m; }
    static JSONArray arr(JSONObject o, String k) throws Exception {
        JSONArray a = o.optJSONArray(k);
        if (a == null) o.put(k, a = new JSONArray());
        return a;
    }
    static String uid(JSONObject u) { return str(u, "userID"); }
    static String str(JSONObject o, String k) { return o.isNull(k) ? null : o.optString(k); }
    static JSONObject find(JSONArray a, String k, String v) { for (JSONObject o : all(a)) if (v.equals(str(o, k))) return o; return null; }
    static JSONObject o(Object... kv) throws Exception {
        JSONObject j = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) j.put((String) kv[i], kv[i + 1] == null ? NUL : kv[i + 1]);
        return j;
    }
    static JSONObject copy(JSONObject s, String... ks) throws Exception {
        JSONObject j = new JSONObject();
        for (String k : ks) j.put(k, s.has(k) ? s.get(k) : NUL);
        return j;
    }
    static void st(JSONObject o, String[][] t, String v) throws Exception {
        for (String[] r : t) if (r[0].equals(v) || r[1].equals(v))
            o.put("statusAbbr", r[0]).put("statusID", Integer.parseInt(r[1])).put("statusTitle", r[2]).put("statusDetail", r[3]);
    }
    static JSONObject ok(String msg, Object res) throws Exception { return o("status", 1000, "msg", msg, "result", res); }
    static Fail fail(String... e) { return new Fail(1001, e); }
    static Fail nope(String e) { return new Fail(1002, e); }
    static void check(List<String> e) { if (!e.isEmpty()) throw fail(e.toArray(new String[0])); }
    static void need(Req r, String... ks) {
        List<String> e = new ArrayList<>();
        for (String k : ks) if (r.s(k).isEmpty()) e.add(k + " is required");
        check(e);
    }
    static void same(Req r, String a, String b) { if (!r.s(a).equals(r.s(b))) throw fail("Passwords do not match"); }
    long next(String k) { long v = ctr.containsKey(k) ? ctr.get(k) + 1 : 1; ctr.put(k, v); return v; }
    static String now() { return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", ROOT).format(new Date()); }

    void handle(HttpExchange x) throws IOException {
        URI u = x.getRequestURI();
        requests.add(x.getRequestMethod() + " " + u.getRawPath() + (u.getRawQuery() == null ? "" : "?" + u.getRawQuery()));
        String p = u.getPath();
        try {
            if (p.startsWith("/files/")) { file(x, p.substring(7)); return; }
            p = p.startsWith("/api/v1/") ? p.substring(8).replaceAll("/+$", "") : "";
            if (!p.matches(KNOWN)) throw new Fail(404, "Not found: " + u.getPath());
            Req r = parse(x);
            JSONObject res;
            synchronized (this) { res = route(r, p, OPEN.contains(p) ? null : auth(x)); }
            send(x, 200, J, res.toString().getBytes(U));
        } catch (Exception e) {
            Fail f = e instanceof Fail ? (Fail) e : new Fail(500, "Server error: " + e);
            try { send(x, f.st < 1000 ? f.st : 200, J, o("status", f.st, "msg", f.e[0], "result", o("error", new JSONArray(Arrays.asList(f.e)))).toString().getBytes(U)); }
            catch (Exception z) { x.close(); }
        }
    }

    static void send(HttpExchange x, int code, String ct, byte[] b) throws IOException {
        x.getResponseHeaders().set("Content-Type", ct);
        boolean none = b.length == 0 || x.getRequestMethod().equals("HEAD");
        x.sendResponseHeaders(code, none ? -1 : b.length);
        if (!none) try (OutputStream os = x.getResponseBody()) { os.write(b); }
        x.close();
    }

    void file(HttpExchange x, String n) throws IOException {
        byte[] b = files.get(n);
        Path f = Paths.get(DIR, "files", n);
        if (b == null && n.matches("\\w[\\w.-]*") && Files.isRegularFile(f)) b = Files.readAllBytes(f);
        if (b == null) throw new Fail(404, "File not found");
        String e = n.replaceAll(".*\\.", "").toLowerCase(ROOT);
        send(x, 200, e.matches("jpe?g") ? "image/jpeg" : e.equals("png") ? "image/png" : e.equals("mp4") ? "video/mp4"
            : e.equals("html") ? "text/html; charset=utf-8" : "application/octet-stream", b);
    }

    Req parse(HttpExchange x) throws IOException {
        Req r = new Req();
        r.m = x.getRequestMethod().toUpperCase(ROOT);
        form(r, x.getRequestURI().getRawQuery());
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = x.getRequestBody().read(buf)) > 0; ) bo.write(buf, 0, n);
        byte[] b = bo.toByteArray();
        Matcher bm = Pattern.compile("(?i)^multipart/.*boundary=\"?([^\";]+)").matcher("" + x.getRequestHeaders().getFirst("Content-Type"));
        if (bm.find()) multipart(r, b, "--" + bm.group(1));
        else if (b.length > 0) form(r, new String(b, U));
        if (r.m.equals("POST") && !r.s("_method").isEmpty()) r.m = r.s("_method").toUpperCase(ROOT);
        return r;
    }

    static void form(Req r, String q) throws IOException {
        if (q != null) for (String kv : q.split("&")) if (!kv.isEmpty()) {
            String[] a = kv.split("=", 2);
            r.f.put(URLDecoder.decode(a[0], "UTF-8"), a.length < 2 ? "" : URLDecoder.decode(a[1], "UTF-8"));
        }
    }

    static void multipart(Req r, byte[] b, String d) {
        String s = new String(b, L);
        for (int i = s.indexOf(d); i >= 0 && !s.startsWith("--", i + d.length()); ) {
            int a = i + d.length(), h = s.indexOf("\r\n\r\n", a), e = h < 0 ? -1 : s.indexOf("\r\n" + d, h + 4);
            if (e < 0) break;
            String hd = new String(s.substring(a, h).getBytes(L), U), n = attr(hd, "name"), fn = attr(hd, "filename");
            byte[] v = Arrays.copyOfRange(b, h + 4, e);
            if (n != null && fn == null) r.f.put(n, new String(v, U));
            else if (n != null && (v.length > 0 || !fn.isEmpty())) r.up.add(new Part(n, fn, v));
            i = e + 2;
        }
    }
    static String attr(String h, String k) {
        Matcher m = Pattern.compile("(?i)[; ]" + k + "=\"([^\"]*)\"").matcher(h);
        return m.find() ? m.group(1) : null;
    }

    JSONObject auth(HttpExchange x) {
        String h = x.getRequestHeaders().getFirst("Authorization");
        String t = h == null ? "" : h.replaceFirst("(?i)^\\s*Bearer\\s*", "").trim(), n = t.isEmpty() ? null : tokens.get(t);
        JSONObject u = n == null ? null : find(users, "username", n);
        if (u == null) throw new Fail(401, "Invalid token");
        return u;
    }

    JSONObject route(Req r, String p, JSONObject u) throws Exception {
        String id = p.replaceAll("^[^/]*/?", ""), em = r.s("email"), un = r.s("username");
        switch (r.m + " " + p.replaceAll("^(complaint|question)/.+", "$1/#")) {
            case "POST auth": {
                need(r, "username", "password");
                JSONObject o = find(users, "username", un);
                if (o == null || o.isNull("password") || !r.s("password").equals(str(o, "password"))) throw nope("Username or password is incorrect");
                byte[] b = new byte[20];
                rnd.nextBytes(b);
                String t = new java.math.BigInteger(1, b).toString(36);
                tokens.put(t, un);
                return ok("Login successful", o("token", t));
            }
            case "POST user": {
                need(r, "username", "email", "password", "confirm_password");
                List<String> e = new ArrayList<>();
                if (!r.s("password").equals(r.s("confirm_password"))) e.add("Passwords do not match");
                if (find(users, "username", un) != null) e.add("Username is already taken");
                if (find(users, "email", em) != null) e.add("Email is already taken");
                check(e);
                JSONObject o = o("userID", "" + next("u"), "username", un, "password", r.s("password"), "email", em, "notification", true, "language", "");
                for (String k : PF) if (!o.has(k)) o.put(k, NUL);
                users.put(o);
                return ok("Registration complete", copy(o, "userID", "username", "email"));
            }
            case "POST user/older": {
                need(r, "username", "email", "new_password", "confirm_password");
                JSONObject o = find(users, "username", un);
                if (o == null || !em.equalsIgnoreCase(str(o, "email"))) throw nope("Account not found");
                same(r, "new_password", "confirm_password");
                o.put("password", r.s("new_password"));
                return ok("Your account is ready, you can log in now", copy(o, "userID", "username", "email"));
            }
            case "POST user/forgot_password":
                need(r, "email");
                if (find(users, "email", em) == null) throw nope("Email not found");
                return ok("Password reset instructions were sent to " + em, o("email", em));
            case "GET user/profile": {
                String[] nm = {"new", "open", "close", "revoke", "exclamation"};
                JSONObject c = o(nm[0], 0, nm[1], 0, nm[2], 0, nm[3], 0, nm[4], 0);
                for (JSONObject x : mine(complaints, u)) {
                    int i = "NOCRE".indexOf(x.optString("statusAbbr", "-"));
                    if (i >= 0) c.put(nm[i], c.getInt(nm[i]) + 1);
                }
                return ok("OK", o("profile", copy(u, PF), "count_status", c));
            }
            case "PUT user/profile": {
                String g = r.s("gender").toLowerCase(ROOT), old = str(u, "username");
                JSONObject a = un.isEmpty() ? null : find(users, "username", un), b = em.isEmpty() ? null : find(users, "email", em);
                List<String> e = new ArrayList<>();
                if (a != null && a != u) e.add("Username is already taken");
                if (b != null && b != u) e.add("Email is already taken");
                if (!g.matches("[mf]?")) e.add("gender must be m or f");
                check(e);
                for (String k : new String[]{"username", "firstName", "lastName", "email", "birthDate", "address", "idc", "gender", "tel"})
                    if (!r.s(k).isEmpty()) u.put(k, k.equals("gender") ? g : r.s(k));
                if (!un.isEmpty()) for (Map.Entry<String, String> t : tokens.entrySet()) if (t.getValue().equals(old)) t.setValue(un);
                if (r.part("imageProfile") != null) avatar(u, r.part("imageProfile"));
                return ok("Profile updated", o("profile", copy(u, PF)));
            }
            case "POST user/changeProfile":
                if (r.part("imageProfile") == null) throw fail("imageProfile is required");
                return ok("Profile image updated", o("imageProfile", avatar(u, r.part("imageProfile"))));
            case "POST user/changePassword":
                need(r, "old_password", "new_password", "confirm_password");
                if (u.isNull("password") || !r.s("old_password").equals(str(u, "password"))) throw fail("Old password is incorrect");
                same(r, "new_password", "confirm_password");
                u.put("password", r.s("new_password"));
                return ok("Password changed", o());
            case "GET complaint": return list(complaints, u, r, CF);
            case "GET question": return list(questions, u, r, QF);
            case "POST complaint": {
                Double la = dbl(r, "lat"), ln = dbl(r, "lng");
                JSONObject c = add(complaints, r, u, CF, CST, "lat", la == null ? 0.0 : la, "lng", ln == null ? 0.0 : ln);
                extras(r, c);
                return ok("Complaint sent", o("complaint", copy(c, CF)));
            }
            case "POST question": return ok("Question sent", o("question", copy(add(questions, r, u, QF, QST), QF)));
            case "GET complaint/#": {
                JSONObject c = own(complaints, u, "id", id, "Complaint"), it = copy(c, CF).put("lat", c.optDouble("lat", 0)).put("lng", c.optDouble("lng", 0));
                JSONArray m = new JSONArray();
                for (JSONObject f : all(arr(c, "mediaFile")))
                    m.put(o("id", f.optString("id"), "media_path", url(f.optString("media_path")), "media_type", f.optString("media_type", "image")));
                return ok("OK", o("complaint", it, "signal", arr(c, "signal"), "mediaFile", m, "exclamation", arr(c, "exclamation")));
            }
            case "PUT complaint/#": {
                JSONObject c = own(complaints, u, "id", id, "Complaint");
                if (!c.optString("statusAbbr").matches("[NE]")) throw nope("This complaint can't be edited");
                Double la = dbl(r, "lat"), ln = dbl(r, "lng");
                if (la != null) c.put("lat", la);
                if (ln != null) c.put("lng", ln);
                edit(r, c);
                extras(r, c);
                return ok("Complaint updated", o("complaint", copy(c, CF)));
            }
            case "DELETE complaint/#": {
                JSONObject c = own(complaints, u, "id", id, "Complaint");
                boolean n = c.optString("statusAbbr").equals("N");
                if (!n && !c.optString("statusAbbr").equals("O")) throw nope("This complaint can't be revoked or closed");
                st(c, CST, n ? "R" : "C");
                return ok(n ? "Complaint revoked" : "Complaint closed", o("complaint", copy(c, CF)));
            }
            case "GET question/#": {
                JSONObject q = own(questions, u, "qID", id, "Question"), res = o("question", copy(q, QF)), an = q.optJSONObject("answer");
                if (an != null) res.put("answer", o("ansID", an.optString("ansID"), "answer", an.optString("answer"), "qID", id));
                return ok("OK", res);
            }
            case "PUT question/#": {
                JSONObject q = own(questions, u, "qID", id, "Question");
                if (!q.optString("statusID").matches("[15]")) throw nope("This question can't be edited");
                edit(r, q);
                return ok("Question updated", o("question", copy(q, QF)));
            }
            case "DELETE question/#": {
                JSONObject q = own(questions, u, "qID", id, "Question");
                if (!q.optString("statusID").matches("[13]")) throw nope("This question can't be deleted");
                for (int i = 0; i < questions.length(); i++) if (questions.optJSONObject(i) == q) { questions.remove(i); break; }
                return ok("Question deleted", o("qID", id));
            }
            case "GET faq": return ok("OK", o("data", faq));
            case "GET map": return ok("OK", offices);
            case "POST setting/notification/update":
            case "PUT setting/notification/update": {
                String v = r.s("notification").toLowerCase(ROOT);
                if (!v.matches("true|false|1|0")) throw fail("notification must be true or false");
                u.put("notification", v.matches("true|1"));
                return ok("Notification setting updated", o("notification", u.get("notification")));
            }
            case "POST setting/language/update":
            case "PUT setting/language/update":
                need(r, "language");
                u.put("language", r.s("language"));
                return ok("Language updated", o("language", r.s("language")));
            case "GET setting/term": return ok("OK", o("term", url("term.html")));
        }
        throw new Fail(404, "Not found: " + r.m + " " + p);
    }

    String avatar(JSONObject u, Part p) throws Exception {
        String n = "avatar-" + uid(u) + "-" + next("f") + ".jpg";
        files.put(n, p.b);
        u.put("imageProfile", url(n));
        return url(n);
    }

    static List<JSONObject> mine(JSONArray a, JSONObject u) {
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject o : all(a)) if (o.optString("userID").equals(uid(u))) l.add(o);
        return l;
    }

    static JSONObject own(JSONArray a, JSONObject u, String k, String id, String what) {
        for (JSONObject o : mine(a, u)) if (id.equals(str(o, k))) return o;
        throw nope(what + " not found");
    }

    JSONObject list(JSONArray a, JSONObject u, Req r, String[] ks) throws Exception {
        List<JSONObject> l = mine(a, u);
        Collections.sort(l, (x, y) -> {
            int c = y.optString("createdAt").compareTo(x.optString("createdAt"));
            return c != 0 ? c : Long.compare(num(y.optString(ks[0])), num(x.optString(ks[0])));
        });
        int pg = (int) Math.max(1, Math.min(100000, num(r.s("page"))));
        JSONArray d = new JSONArray();
        for (int i = (pg - 1) * 10; i < Math.min(l.size(), pg * 10); i++) d.put(copy(l.get(i), ks));
        return ok("OK", o("data", d, "page", pg));
    }

    JSONObject add(JSONArray a, Req r, JSONObject u, String[] ks, String[][] t, Object... kv) throws Exception {
        need(r, "title", "detail");
        long n = next(ks[0]);
        JSONObject c = o(kv).put(ks[0], "" + n).put("title", r.s("title")).put("detail", r.s("detail")).put("createdAt", now())
            .put("requestNo", String.format(ROOT, "%s-%04d", t == CST ? "C" : "Q", n)).put("userID", uid(u));
        if (t == CST) for (String k : new String[]{"signal", "mediaFile", "exclamation"}) arr(c, k);
        st(c, t, "1");
        a.put(c);
        return c;
    }

    static Double dbl(Req r, String k) {
        try { return r.s(k).isEmpty() ? null : Double.valueOf(r.s(k)); } catch (NumberFormatException e) { throw fail(k + " must be a number"); }
    }

    static void edit(Req r, JSONObject o) throws Exception { for (String k : new String[]{"title", "detail"}) if (!r.s(k).isEmpty()) o.put(k, r.s(k)); }

    void extras(Req r, JSONObject c) throws Exception {
        if (!r.s("operator").isEmpty())
            c.put("signal", new JSONArray().put(o("id", "" + next("s"), "operator", r.s("operator"), "mnc", r.s("mnc"), "mcc", r.s("mcc"), "strength", r.s("strength"))));
        for (Part p : r.up) {
            String x = p.fn.replaceAll(".*?(\\.[A-Za-z0-9]{1,5})?$", "$1").toLowerCase(ROOT), n = "media-" + next("f") + (x.isEmpty() ? ".jpg" : x);
            files.put(n, p.b);
            arr(c, "mediaFile").put(o("id", "" + next("m"), "media_path", n, "media_type", "image"));
        }
    }
}
