// Stand-in for the app's API server: a small working replacement on 127.0.0.1.
package apistub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves the API under /api/v1/ and the stored files under /files/, from state kept in memory and
 * started from seed.json. Every reply is {"status", "msg", "result"}; a failed one has result.error.
 */
public class ApiServer {
    static final String SERVER_DIRECTORY = "stubs/server";
    static final String API_PREFIX = "/api/v1/";
    static final String FILES_PREFIX = "/files/";
    static final String JSON_TYPE = "application/json; charset=utf-8";
    static final int STATUS_OK = 1000;
    static final int STATUS_INVALID = 1001;
    static final int STATUS_REFUSED = 1002;
    static final int PAGE_SIZE = 10;

    static final List<Status> COMPLAINT_STATUSES = Arrays.asList(
            new Status("N", 1, "New", "Your complaint was received."),
            new Status("O", 2, "In progress", "An officer is working on it."),
            new Status("E", 3, "More information needed", "Please add more information."),
            new Status("C", 4, "Closed", "This complaint is closed."),
            new Status("R", 5, "Revoked", "You revoked this complaint."));
    static final List<Status> QUESTION_STATUSES = Arrays.asList(
            new Status("N", 1, "New", "Your question waits for review."),
            new Status("R", 3, "In review", "Your question is being reviewed."),
            new Status("A", 5, "Answered", "Your question has been answered."));
    static final String[] COMPLAINT_FIELDS = {"id", "title", "detail", "createdAt", "statusID", "statusAbbr",
            "statusTitle", "statusDetail", "requestNo", "userID"};
    static final String[] QUESTION_FIELDS = {"qID", "title", "detail", "createdAt", "statusID", "statusAbbr",
            "statusTitle", "statusDetail", "requestNo", "userID"};
    static final String[] PROFILE_FIELDS = {"userID", "username", "firstName", "lastName", "email", "tel", "idc",
            "address", "birthDate", "gender", "imageProfile"};
    static final String[] EDITABLE_PROFILE_FIELDS = {"username", "firstName", "lastName", "email", "birthDate",
            "address", "idc", "gender", "tel"};
    /** The profile's count_status names, by complaint status abbreviation. */
    static final Map<String, String> STATUS_COUNT_NAMES = new HashMap<>();
    static final List<String> ROUTES_WITHOUT_TOKEN = Arrays.asList("auth", "user", "user/older",
            "user/forgot_password");
    static final Pattern ITEM_PATH = Pattern.compile("(complaint|question)/(.+)");
    static final Pattern MULTIPART_BOUNDARY = Pattern.compile("(?i)^multipart/.*boundary=\"?([^\";]+)");

    static {
        STATUS_COUNT_NAMES.put("N", "new");
        STATUS_COUNT_NAMES.put("O", "open");
        STATUS_COUNT_NAMES.put("C", "close");
        STATUS_COUNT_NAMES.put("R", "revoke");
        STATUS_COUNT_NAMES.put("E", "exclamation");
    }

    public JSONArray users;
    public JSONArray complaints;
    public JSONArray questions;
    public JSONArray faq;
    public JSONArray offices;
    /** Username by token. */
    public final Map<String, String> tokens = new ConcurrentHashMap<>();
    /** Uploaded file contents by file name. */
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /** Each request's method, path and query, in the order they came. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    private final SecureRandom random = new SecureRandom();
    private long lastUserId;
    private long lastComplaintId;
    private long lastQuestionId;
    private long lastMediaId;
    private long lastSignalId;
    private long lastFileNumber;
    private HttpServer httpServer;
    private ExecutorService executor;

    static final class Status {
        final String abbreviation;
        final int id;
        final String title;
        final String detail;

        Status(String abbreviation, int id, String title, String detail) {
            this.abbreviation = abbreviation;
            this.id = id;
            this.title = title;
            this.detail = detail;
        }
    }

    /** A refused request: the reply's status and its error messages, the first of them also its msg. */
    static final class Failure extends RuntimeException {
        final int status;
        final String[] errors;

        Failure(int status, String... errors) {
            super(errors[0]);
            this.status = status;
            this.errors = errors;
        }
    }

    static final class Upload {
        final String fieldName;
        final String fileName;
        final byte[] content;

        Upload(String fieldName, String fileName, byte[] content) {
            this.fieldName = fieldName;
            this.fileName = fileName;
            this.content = content;
        }
    }

    static final class Request {
        String method;
        final Map<String, String> fields = new HashMap<>();
        final List<Upload> uploads = new ArrayList<>();

        /** The field's value without surrounding blanks, or "" when it was not sent. */
        String field(String name) {
            String value = fields.get(name);
            return value == null ? "" : value.trim();
        }

        Upload upload(String fieldName) {
            for (Upload upload : uploads) {
                if (upload.fieldName.equals(fieldName)) {
                    return upload;
                }
            }
            return null;
        }
    }

    public static ApiServer start(int port) throws IOException {
        ApiServer server = new ApiServer();
        server.reset();
        InetSocketAddress address = new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port);
        server.httpServer = HttpServer.create(address, 0);
        server.httpServer.createContext("/", server::handle);
        server.executor = Executors.newCachedThreadPool();
        server.httpServer.setExecutor(server.executor);
        server.httpServer.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        System.out.println(start(port).base());
        Thread.currentThread().join();
    }

    public String base() {
        return "http://127.0.0.1:" + httpServer.getAddress().getPort() + API_PREFIX;
    }

    public void stop() {
        httpServer.stop(0);
        executor.shutdownNow();
    }

    /** The address of a stored file; a name that is already an address stays as it is. */
    String fileUrl(String name) {
        if (name.startsWith("http")) {
            return name;
        }
        return "http://127.0.0.1:" + httpServer.getAddress().getPort() + FILES_PREFIX + name;
    }

    /** Reloads seed.json and forgets the tokens, uploaded files and logged requests. */
    public synchronized void reset() {
        try {
            byte[] seedBytes = Files.readAllBytes(Paths.get(SERVER_DIRECTORY, "seed.json"));
            JSONObject seed = new JSONObject(new String(seedBytes, StandardCharsets.UTF_8));
            users = seed.getJSONArray("users");
            complaints = seed.getJSONArray("complaints");
            questions = seed.getJSONArray("questions");
            faq = seed.getJSONArray("faq");
            offices = seed.getJSONArray("offices");
            tokens.clear();
            files.clear();
            requests.clear();
            lastUserId = largestNumber(users, "userID");
            lastComplaintId = largestNumber(complaints, "id");
            lastQuestionId = largestNumber(questions, "qID");
            lastMediaId = 0;
            lastSignalId = 0;
            lastFileNumber = 0;
            for (JSONObject complaint : objectsIn(complaints)) {
                setStatus(complaint, statusByAbbreviation(COMPLAINT_STATUSES, complaint.optString("statusAbbr")));
                arrayIn(complaint, "exclamation");
                lastMediaId = Math.max(lastMediaId, largestNumber(arrayIn(complaint, "mediaFile"), "id"));
                lastSignalId = Math.max(lastSignalId, largestNumber(arrayIn(complaint, "signal"), "id"));
            }
            for (JSONObject question : objectsIn(questions)) {
                setStatus(question, statusById(QUESTION_STATUSES, question.optInt("statusID")));
            }
        } catch (IOException | JSONException e) {
            throw new RuntimeException("seed: " + e, e);
        }
    }

    static List<JSONObject> objectsIn(JSONArray array) {
        List<JSONObject> objects = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            if (array.optJSONObject(i) != null) {
                objects.add(array.optJSONObject(i));
            }
        }
        return objects;
    }

    /** The text as a whole number, or 0 when it is not one. */
    static long number(String text) {
        try {
            return Long.parseLong(text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static long largestNumber(JSONArray array, String key) {
        long largest = 0;
        for (JSONObject object : objectsIn(array)) {
            largest = Math.max(largest, number(object.optString(key)));
        }
        return largest;
    }

    /** The object's array under the key, added empty when missing. */
    static JSONArray arrayIn(JSONObject object, String key) throws JSONException {
        JSONArray array = object.optJSONArray(key);
        if (array == null) {
            array = new JSONArray();
            object.put(key, array);
        }
        return array;
    }

    static String stringOrNull(JSONObject object, String key) {
        return object.isNull(key) ? null : object.optString(key);
    }

    static String userId(JSONObject user) {
        return stringOrNull(user, "userID");
    }

    static JSONObject findByField(JSONArray array, String key, String value) {
        for (JSONObject object : objectsIn(array)) {
            if (value.equals(stringOrNull(object, key))) {
                return object;
            }
        }
        return null;
    }

    /** A new object with the given keys of the source; a key the source lacks becomes null. */
    static JSONObject copyFields(JSONObject source, String... keys) throws JSONException {
        JSONObject copy = new JSONObject();
        for (String key : keys) {
            copy.put(key, source.has(key) ? source.get(key) : JSONObject.NULL);
        }
        return copy;
    }

    static Status statusByAbbreviation(List<Status> statuses, String abbreviation) {
        for (Status status : statuses) {
            if (status.abbreviation.equals(abbreviation)) {
                return status;
            }
        }
        return null;
    }

    static Status statusById(List<Status> statuses, int id) {
        for (Status status : statuses) {
            if (status.id == id) {
                return status;
            }
        }
        return null;
    }

    /** Writes the status fields; an unknown status (null) leaves the object as it is. */
    static void setStatus(JSONObject object, Status status) throws JSONException {
        if (status == null) {
            return;
        }
        object.put("statusAbbr", status.abbreviation);
        object.put("statusID", status.id);
        object.put("statusTitle", status.title);
        object.put("statusDetail", status.detail);
    }

    static JSONObject success(String message, Object result) throws JSONException {
        return new JSONObject().put("status", STATUS_OK).put("msg", message).put("result", result);
    }

    static Failure invalid(String... errors) {
        return new Failure(STATUS_INVALID, errors);
    }

    static Failure refused(String error) {
        return new Failure(STATUS_REFUSED, error);
    }

    static void failIfAny(List<String> errors) {
        if (!errors.isEmpty()) {
            throw invalid(errors.toArray(new String[0]));
        }
    }

    static void requireFields(Request request, String... names) {
        List<String> errors = new ArrayList<>();
        for (String name : names) {
            if (request.field(name).isEmpty()) {
                errors.add(name + " is required");
            }
        }
        failIfAny(errors);
    }

    static void requireSamePasswords(Request request, String password, String confirmation) {
        if (!request.field(password).equals(request.field(confirmation))) {
            throw invalid("Passwords do not match");
        }
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date());
    }

    void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String query = uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery();
        requests.add(exchange.getRequestMethod() + " " + uri.getRawPath() + query);
        String path = uri.getPath();
        try {
            if (path.startsWith(FILES_PREFIX)) {
                sendFile(exchange, path.substring(FILES_PREFIX.length()));
                return;
            }
            if (!path.startsWith(API_PREFIX)) {
                throw new Failure(404, "Not found: " + path);
            }
            String route = path.substring(API_PREFIX.length()).replaceAll("/+$", "");
            Request request = readRequest(exchange);
            JSONObject reply;
            synchronized (this) {
                JSONObject user = ROUTES_WITHOUT_TOKEN.contains(route) ? null : signedInUser(exchange);
                reply = route(request, route, user);
            }
            send(exchange, 200, JSON_TYPE, reply.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            Failure failure = e instanceof Failure ? (Failure) e : new Failure(500, "Server error: " + e);
            sendFailure(exchange, failure);
        }
    }

    /** A failure below 1000 is an HTTP error; the others are API statuses sent with HTTP 200. */
    static void sendFailure(HttpExchange exchange, Failure failure) {
        try {
            JSONObject result = new JSONObject().put("error", new JSONArray(Arrays.asList(failure.errors)));
            JSONObject reply = new JSONObject().put("status", failure.status).put("msg", failure.errors[0])
                    .put("result", result);
            int code = failure.status < 1000 ? failure.status : 200;
            send(exchange, code, JSON_TYPE, reply.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            exchange.close();
        }
    }

    static void send(HttpExchange exchange, int code, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        // A length of -1 tells the server that no body follows.
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    /** Sends an uploaded file, or else one from the files/ folder beside seed.json. */
    void sendFile(HttpExchange exchange, String name) throws IOException {
        byte[] content = files.get(name);
        Path stored = Paths.get(SERVER_DIRECTORY, "files", name);
        // A plain name only, so that no request reaches outside the folder.
        if (content == null && name.matches("\\w[\\w.-]*") && Files.isRegularFile(stored)) {
            content = Files.readAllBytes(stored);
        }
        if (content == null) {
            throw new Failure(404, "File not found");
        }
        send(exchange, 200, contentType(name), content);
    }

    static String contentType(String fileName) {
        String extension = fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        switch (extension) {
            case "jpg":
            case "jpeg":
                return "image/jpeg";
            case "png":
                return "image/png";
            case "mp4":
                return "video/mp4";
            case "html":
                return "text/html; charset=utf-8";
            default:
                return "application/octet-stream";
        }
    }

    /** Reads the query string and a multipart body; a POST's _method field names the method it stands for. */
    static Request readRequest(HttpExchange exchange) throws IOException {
        Request request = new Request();
        request.method = exchange.getRequestMethod().toUpperCase(Locale.ROOT);
        readQuery(request, exchange.getRequestURI().getRawQuery());
        String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        Matcher boundary = MULTIPART_BOUNDARY.matcher(contentType);
        if (boundary.find()) {
            readMultipart(request, readAll(exchange.getRequestBody()), "--" + boundary.group(1));
        }
        if (request.method.equals("POST") && !request.field("_method").isEmpty()) {
            request.method = request.field("_method").toUpperCase(Locale.ROOT);
        }
        return request;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count = in.read(buffer);
        while (count > 0) {
            out.write(buffer, 0, count);
            count = in.read(buffer);
        }
        return out.toByteArray();
    }

    static void readQuery(Request request, String query) throws IOException {
        if (query == null) {
            return;
        }
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            String[] nameAndValue = pair.split("=", 2);
            String name = URLDecoder.decode(nameAndValue[0], "UTF-8");
            String value = nameAndValue.length < 2 ? "" : URLDecoder.decode(nameAndValue[1], "UTF-8");
            request.fields.put(name, value);
        }
    }

    /**
     * Reads the parts between the delimiters: a part without a filename is a field, one with a
     * filename an upload. The body is searched as ISO-8859-1 text, whose characters stand one for one
     * for its bytes, so that a position in the text is the same position in the body.
     */
    static void readMultipart(Request request, byte[] body, String delimiter) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int partStart = text.indexOf(delimiter);
        // The delimiter followed by "--" ends the body.
        while (partStart >= 0 && !text.startsWith("--", partStart + delimiter.length())) {
            int headersStart = partStart + delimiter.length();
            int headersEnd = text.indexOf("\r\n\r\n", headersStart);
            if (headersEnd < 0) {
                return;
            }
            int contentStart = headersEnd + 4;
            int contentEnd = text.indexOf("\r\n" + delimiter, contentStart);
            if (contentEnd < 0) {
                return;
            }
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
            String name = headerAttribute(headers, "name");
            String fileName = headerAttribute(headers, "filename");
            byte[] content = Arrays.copyOfRange(body, contentStart, contentEnd);
            if (name != null && fileName == null) {
                request.fields.put(name, new String(content, StandardCharsets.UTF_8));
            } else if (name != null && (content.length > 0 || !fileName.isEmpty())) {
                request.uploads.add(new Upload(name, fileName, content));
            }
            partStart = contentEnd + 2;
        }
    }

    static String headerAttribute(String headers, String attribute) {
        Matcher matcher = Pattern.compile("(?i)[; ]" + attribute + "=\"([^\"]*)\"").matcher(headers);
        return matcher.find() ? matcher.group(1) : null;
    }

    /** The user whose token the Authorization header carries; a missing or unknown token is an HTTP 401. */
    JSONObject signedInUser(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        String token = header == null ? "" : header.replaceFirst("(?i)^\\s*Bearer\\s*", "").trim();
        String username = token.isEmpty() ? null : tokens.get(token);
        JSONObject user = username == null ? null : findByField(users, "username", username);
        if (user == null) {
            throw new Failure(401, "Invalid token");
        }
        return user;
    }

    JSONObject route(Request request, String path, JSONObject user) throws JSONException {
        String route = request.method + " " + path;
        String id = null;
        Matcher item = ITEM_PATH.matcher(path);
        if (item.matches()) {
            route = request.method + " " + item.group(1) + "/{id}";
            id = item.group(2);
        }
        switch (route) {
            case "POST auth":
                return logIn(request);
            case "POST user":
                return signUp(request);
            case "POST user/older":
                return setOlderAccountPassword(request);
            case "POST user/forgot_password":
                return forgotPassword(request);
            case "GET user/profile":
                return profile(user);
            case "PUT user/profile":
                return updateProfile(request, user);
            case "POST user/changeProfile":
                return changeProfileImage(request, user);
            case "POST user/changePassword":
                return changePassword(request, user);
            case "GET complaint":
                return listPage(complaints, user, request, COMPLAINT_FIELDS);
            case "POST complaint":
                return addComplaint(request, user);
            case "GET complaint/{id}":
                return complaintDetail(user, id);
            case "PUT complaint/{id}":
                return editComplaint(request, user, id);
            case "DELETE complaint/{id}":
                return revokeOrCloseComplaint(user, id);
            case "GET question":
                return listPage(questions, user, request, QUESTION_FIELDS);
            case "POST question":
                return addQuestion(request, user);
            case "GET question/{id}":
                return questionDetail(user, id);
            case "PUT question/{id}":
                return editQuestion(request, user, id);
            case "DELETE question/{id}":
                return deleteQuestion(user, id);
            case "GET faq":
                return success("OK", new JSONObject().put("data", faq));
            case "GET map":
                return success("OK", offices);
            case "PUT setting/notification/update":
                return updateNotification(request, user);
            case "PUT setting/language/update":
                return updateLanguage(request, user);
            case "GET setting/term":
                return success("OK", new JSONObject().put("term", fileUrl("term.html")));
            default:
                throw new Failure(404, "Not found: " + request.method + " " + path);
        }
    }

    JSONObject logIn(Request request) throws JSONException {
        requireFields(request, "username", "password");
        String username = request.field("username");
        JSONObject user = findByField(users, "username", username);
        if (user == null || user.isNull("password") || !request.field("password").equals(user.getString("password"))) {
            throw refused("Username or password is incorrect");
        }
        byte[] tokenBytes = new byte[20];
        random.nextBytes(tokenBytes);
        String token = new BigInteger(1, tokenBytes).toString(36);
        tokens.put(token, username);
        return success("Login successful", new JSONObject().put("token", token));
    }

    JSONObject signUp(Request request) throws JSONException {
        requireFields(request, "username", "email", "password", "confirm_password");
        String username = request.field("username");
        String email = request.field("email");
        List<String> errors = new ArrayList<>();
        if (!request.field("password").equals(request.field("confirm_password"))) {
            errors.add("Passwords do not match");
        }
        if (findByField(users, "username", username) != null) {
            errors.add("Username is already taken");
        }
        if (findByField(users, "email", email) != null) {
            errors.add("Email is already taken");
        }
        failIfAny(errors);
        lastUserId++;
        JSONObject user = new JSONObject();
        for (String field : PROFILE_FIELDS) {
            user.put(field, JSONObject.NULL);
        }
        user.put("userID", String.valueOf(lastUserId));
        user.put("username", username);
        user.put("password", request.field("password"));
        user.put("email", email);
        user.put("notification", true);
        user.put("language", "");
        users.put(user);
        return success("Registration complete", copyFields(user, "userID", "username", "email"));
    }

    /** Gives an older account, one that has no password yet, its password; other accounts are refused. */
    JSONObject setOlderAccountPassword(Request request) throws JSONException {
        requireFields(request, "username", "email", "new_password", "confirm_password");
        JSONObject user = findByField(users, "username", request.field("username"));
        if (user == null || !request.field("email").equalsIgnoreCase(stringOrNull(user, "email"))
                || !user.isNull("password")) {
            throw refused("Account not found");
        }
        requireSamePasswords(request, "new_password", "confirm_password");
        user.put("password", request.field("new_password"));
        return success("Your account is ready, you can log in now", copyFields(user, "userID", "username", "email"));
    }

    JSONObject forgotPassword(Request request) throws JSONException {
        requireFields(request, "email");
        String email = request.field("email");
        if (findByField(users, "email", email) == null) {
            throw refused("Email not found");
        }
        return success("Password reset instructions were sent to " + email, new JSONObject().put("email", email));
    }

    JSONObject profile(JSONObject user) throws JSONException {
        JSONObject counts = new JSONObject();
        for (String countName : STATUS_COUNT_NAMES.values()) {
            counts.put(countName, 0);
        }
        for (JSONObject complaint : ownedBy(complaints, user)) {
            String countName = STATUS_COUNT_NAMES.get(complaint.optString("statusAbbr"));
            if (countName != null) {
                counts.put(countName, counts.getInt(countName) + 1);
            }
        }
        JSONObject result = new JSONObject().put("profile", copyFields(user, PROFILE_FIELDS));
        return success("OK", result.put("count_status", counts));
    }

    /** Sets the profile fields that were sent, and the image when one was uploaded. */
    JSONObject updateProfile(Request request, JSONObject user) throws JSONException {
        String username = request.field("username");
        String email = request.field("email");
        String gender = request.field("gender").toLowerCase(Locale.ROOT);
        String oldUsername = stringOrNull(user, "username");
        JSONObject sameUsername = username.isEmpty() ? null : findByField(users, "username", username);
        JSONObject sameEmail = email.isEmpty() ? null : findByField(users, "email", email);
        List<String> errors = new ArrayList<>();
        if (sameUsername != null && sameUsername != user) {
            errors.add("Username is already taken");
        }
        if (sameEmail != null && sameEmail != user) {
            errors.add("Email is already taken");
        }
        if (!gender.matches("[mf]?")) {
            errors.add("gender must be m or f");
        }
        failIfAny(errors);
        for (String field : EDITABLE_PROFILE_FIELDS) {
            if (request.fields.containsKey(field)) {
                user.put(field, field.equals("gender") ? gender : request.field(field));
            }
        }
        if (!username.isEmpty()) {
            // The user's tokens follow the new username.
            for (Map.Entry<String, String> token : tokens.entrySet()) {
                if (token.getValue().equals(oldUsername)) {
                    token.setValue(username);
                }
            }
        }
        if (request.upload("imageProfile") != null) {
            saveProfileImage(user, request.upload("imageProfile"));
        }
        return success("Profile updated", new JSONObject().put("profile", copyFields(user, PROFILE_FIELDS)));
    }

    JSONObject changeProfileImage(Request request, JSONObject user) throws JSONException {
        Upload image = request.upload("imageProfile");
        if (image == null) {
            throw invalid("imageProfile is required");
        }
        return success("Profile image updated", new JSONObject().put("imageProfile", saveProfileImage(user, image)));
    }

    JSONObject changePassword(Request request, JSONObject user) throws JSONException {
        requireFields(request, "old_password", "new_password", "confirm_password");
        if (user.isNull("password") || !request.field("old_password").equals(user.getString("password"))) {
            throw invalid("Old password is incorrect");
        }
        requireSamePasswords(request, "new_password", "confirm_password");
        user.put("password", request.field("new_password"));
        return success("Password changed", new JSONObject());
    }

    /** Stores the image as avatar-{userID}-{n}.jpg and returns its address, now the user's imageProfile. */
    String saveProfileImage(JSONObject user, Upload image) throws JSONException {
        lastFileNumber++;
        String name = "avatar-" + userId(user) + "-" + lastFileNumber + ".jpg";
        files.put(name, image.content);
        user.put("imageProfile", fileUrl(name));
        return fileUrl(name);
    }

    static List<JSONObject> ownedBy(JSONArray array, JSONObject user) {
        List<JSONObject> owned = new ArrayList<>();
        for (JSONObject object : objectsIn(array)) {
            if (object.optString("userID").equals(userId(user))) {
                owned.add(object);
            }
        }
        return owned;
    }

    /** The user's item whose idField is the id; any other is refused as not found. */
    static JSONObject ownItem(JSONArray array, JSONObject user, String idField, String id, String what) {
        for (JSONObject object : ownedBy(array, user)) {
            if (id.equals(stringOrNull(object, idField))) {
                return object;
            }
        }
        throw refused(what + " not found");
    }

    /** The user's items, newest first (the larger id first on the same time), PAGE_SIZE a page from page 1. */
    JSONObject listPage(JSONArray array, JSONObject user, Request request, final String[] fields)
            throws JSONException {
        final String idField = fields[0];
        List<JSONObject> items = ownedBy(array, user);
        Collections.sort(items, (first, second) -> {
            int byTime = second.optString("createdAt").compareTo(first.optString("createdAt"));
            if (byTime != 0) {
                return byTime;
            }
            return Long.compare(number(second.optString(idField)), number(first.optString(idField)));
        });
        int page = (int) Math.max(1, Math.min(100000, number(request.field("page"))));
        JSONArray data = new JSONArray();
        for (int i = (page - 1) * PAGE_SIZE; i < Math.min(items.size(), page * PAGE_SIZE); i++) {
            data.put(copyFields(items.get(i), fields));
        }
        return success("OK", new JSONObject().put("data", data));
    }

    /** A new item of the user with the sent title and detail, in status 1. */
    static JSONObject newItem(Request request, JSONObject user, String idField, long id, String requestNoPrefix,
                              List<Status> statuses) throws JSONException {
        JSONObject item = new JSONObject();
        item.put(idField, String.valueOf(id));
        item.put("title", request.field("title"));
        item.put("detail", request.field("detail"));
        item.put("createdAt", now());
        item.put("requestNo", String.format(Locale.ROOT, "%s-%04d", requestNoPrefix, id));
        item.put("userID", userId(user));
        setStatus(item, statusById(statuses, 1));
        return item;
    }

    static JSONObject complaintReply(String message, JSONObject complaint) throws JSONException {
        return success(message, new JSONObject().put("complaint", copyFields(complaint, COMPLAINT_FIELDS)));
    }

    static JSONObject questionReply(String message, JSONObject question) throws JSONException {
        return success(message, new JSONObject().put("question", copyFields(question, QUESTION_FIELDS)));
    }

    static void editTitleAndDetail(Request request, JSONObject item) throws JSONException {
        for (String field : new String[]{"title", "detail"}) {
            if (!request.field(field).isEmpty()) {
                item.put(field, request.field(field));
            }
        }
    }

    /** The field as a number, or null when it was not sent. */
    static Double decimalField(Request request, String name) {
        if (request.field(name).isEmpty()) {
            return null;
        }
        try {
            return Double.valueOf(request.field(name));
        } catch (NumberFormatException e) {
            throw invalid(name + " must be a number");
        }
    }

    JSONObject addComplaint(Request request, JSONObject user) throws JSONException {
        Double latitude = decimalField(request, "lat");
        Double longitude = decimalField(request, "lng");
        requireFields(request, "title", "detail");
        lastComplaintId++;
        JSONObject complaint = newItem(request, user, "id", lastComplaintId, "C", COMPLAINT_STATUSES);
        complaint.put("lat", latitude == null ? 0.0 : latitude);
        complaint.put("lng", longitude == null ? 0.0 : longitude);
        complaint.put("signal", new JSONArray());
        complaint.put("mediaFile", new JSONArray());
        complaint.put("exclamation", new JSONArray());
        complaints.put(complaint);
        saveSignalAndMedia(request, complaint);
        return complaintReply("Complaint sent", complaint);
    }

    /** The sent signal replaces the complaint's; each uploaded file is added to its media. */
    void saveSignalAndMedia(Request request, JSONObject complaint) throws JSONException {
        if (!request.field("operator").isEmpty()) {
            lastSignalId++;
            JSONObject signal = new JSONObject().put("id", String.valueOf(lastSignalId));
            for (String field : new String[]{"operator", "mnc", "mcc", "strength"}) {
                signal.put(field, request.field(field));
            }
            complaint.put("signal", new JSONArray().put(signal));
        }
        for (Upload upload : request.uploads) {
            lastFileNumber++;
            String extension = fileExtension(upload.fileName);
            String name = "media-" + lastFileNumber + (extension.isEmpty() ? ".jpg" : extension);
            files.put(name, upload.content);
            lastMediaId++;
            JSONObject media = new JSONObject().put("id", String.valueOf(lastMediaId));
            media.put("media_path", name).put("media_type", "image");
            arrayIn(complaint, "mediaFile").put(media);
        }
    }

    /** The file name's extension in lower case with its dot, or "" when it has none of 1 to 5 letters or digits. */
    static String fileExtension(String fileName) {
        String extension = fileName.substring(Math.max(0, fileName.lastIndexOf('.'))).toLowerCase(Locale.ROOT);
        return extension.matches("\\.[a-z0-9]{1,5}") ? extension : "";
    }

    JSONObject complaintDetail(JSONObject user, String id) throws JSONException {
        JSONObject complaint = ownItem(complaints, user, "id", id, "Complaint");
        JSONObject shown = copyFields(complaint, COMPLAINT_FIELDS);
        shown.put("lat", complaint.optDouble("lat", 0));
        shown.put("lng", complaint.optDouble("lng", 0));
        JSONArray media = new JSONArray();
        for (JSONObject file : objectsIn(arrayIn(complaint, "mediaFile"))) {
            JSONObject shownFile = new JSONObject().put("id", file.optString("id"));
            shownFile.put("media_path", fileUrl(file.optString("media_path")));
            shownFile.put("media_type", file.optString("media_type", "image"));
            media.put(shownFile);
        }
        JSONObject result = new JSONObject().put("complaint", shown).put("signal", arrayIn(complaint, "signal"));
        result.put("mediaFile", media).put("exclamation", arrayIn(complaint, "exclamation"));
        return success("OK", result);
    }

    /** Only a new complaint (N) or one that needs more information (E) can be edited. */
    JSONObject editComplaint(Request request, JSONObject user, String id) throws JSONException {
        JSONObject complaint = ownItem(complaints, user, "id", id, "Complaint");
        String status = complaint.optString("statusAbbr");
        if (!status.equals("N") && !status.equals("E")) {
            throw refused("This complaint can't be edited");
        }
        Double latitude = decimalField(request, "lat");
        Double longitude = decimalField(request, "lng");
        if (latitude != null) {
            complaint.put("lat", latitude);
        }
        if (longitude != null) {
            complaint.put("lng", longitude);
        }
        editTitleAndDetail(request, complaint);
        saveSignalAndMedia(request, complaint);
        return complaintReply("Complaint updated", complaint);
    }

    /** A new complaint (N) is revoked, one in progress (O) closed; no other can be. */
    JSONObject revokeOrCloseComplaint(JSONObject user, String id) throws JSONException {
        JSONObject complaint = ownItem(complaints, user, "id", id, "Complaint");
        String status = complaint.optString("statusAbbr");
        String message;
        if (status.equals("N")) {
            setStatus(complaint, statusByAbbreviation(COMPLAINT_STATUSES, "R"));
            message = "Complaint revoked";
        } else if (status.equals("O")) {
            setStatus(complaint, statusByAbbreviation(COMPLAINT_STATUSES, "C"));
            message = "Complaint closed";
        } else {
            throw refused("This complaint can't be revoked or closed");
        }
        return complaintReply(message, complaint);
    }

    JSONObject addQuestion(Request request, JSONObject user) throws JSONException {
        requireFields(request, "title", "detail");
        lastQuestionId++;
        JSONObject question = newItem(request, user, "qID", lastQuestionId, "Q", QUESTION_STATUSES);
        questions.put(question);
        return questionReply("Question sent", question);
    }

    JSONObject questionDetail(JSONObject user, String id) throws JSONException {
        JSONObject question = ownItem(questions, user, "qID", id, "Question");
        JSONObject result = new JSONObject().put("question", copyFields(question, QUESTION_FIELDS));
        JSONObject answer = question.optJSONObject("answer");
        if (answer != null) {
            JSONObject shownAnswer = new JSONObject().put("ansID", answer.optString("ansID"));
            shownAnswer.put("answer", answer.optString("answer")).put("qID", id);
            result.put("answer", shownAnswer);
        }
        return success("OK", result);
    }

    /** Only a new (1) or an answered (5) question can be edited. */
    JSONObject editQuestion(Request request, JSONObject user, String id) throws JSONException {
        JSONObject question = ownItem(questions, user, "qID", id, "Question");
        int status = question.optInt("statusID");
        if (status != 1 && status != 5) {
            throw refused("This question can't be edited");
        }
        editTitleAndDetail(request, question);
        return questionReply("Question updated", question);
    }

    /** Only a new (1) or an in-review (3) question can be deleted. */
    JSONObject deleteQuestion(JSONObject user, String id) throws JSONException {
        JSONObject question = ownItem(questions, user, "qID", id, "Question");
        int status = question.optInt("statusID");
        if (status != 1 && status != 3) {
            throw refused("This question can't be deleted");
        }
        for (int i = 0; i < questions.length(); i++) {
            if (questions.optJSONObject(i) == question) {
                questions.remove(i);
                break;
            }
        }
        return success("Question deleted", new JSONObject().put("qID", id));
    }

    JSONObject updateNotification(Request request, JSONObject user) throws JSONException {
        String value = request.field("notification").toLowerCase(Locale.ROOT);
        boolean enabled = value.equals("true") || value.equals("1");
        if (!enabled && !value.equals("false") && !value.equals("0")) {
            throw invalid("notification must be true or false");
        }
        user.put("notification", enabled);
        return success("Notification setting updated", new JSONObject().put("notification", enabled));
    }

    JSONObject updateLanguage(Request request, JSONObject user) throws JSONException {
        requireFields(request, "language");
        user.put("language", request.field("language"));
        return success("Language updated", new JSONObject().put("language", request.field("language")));
    }
}
