/*
 * A loopback HTTP server that answers the app's CMS and market requests from JSON data files and
 * from state kept in memory. Every request goes through dispatch, which splits by path prefix into
 * the market handler and the CMS handler, and the CMS handler routes on the method and path
 * segments to handlers for login, profiles, points, chats and favourites. Those handlers share the
 * account, session and token maps and the log of received submissions, and scores and rankings are
 * summed from that log. Dispatch and the public query methods are synchronized on the server
 * object, so tests can read mailed tokens, submissions and favourites while the app is talking to
 * it. The constructor loads accounts, persons and market data once, and start() must run before
 * the app builds its requests.
 */
package net.caldetra.mea.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.caldetra.mea.network.core.Endpoints;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Stand-in for the app's CMS and market server, which cannot be had: one OkHttp MockWebServer on
 * loopback serving the endpoints of network.core.MeaApi (under /conference/api/) and MarketApi
 * (under /market/). Answers are computed from the data files in stubs/data and from what the app
 * sent: logins are checked, sessions handed out, profiles stored and read back, person lists
 * follow the convention asked for, favourites are kept per account; configuration and programme
 * data come from stubs/data/config and stubs/data/program. Files the app downloads are served under /conference/api/files/;
 * persons' photos are handed out as full URLs of those files, as the CMS gives them.
 * Tests and the start call start(), which points the app's Endpoints setting at it.
 */
public class MeaServer extends Dispatcher {

    /**
     * Dispatch strips this prefix and splits the rest at "/", so "conventions/12/ratings" gives
     * the segments ["conventions", "12", "ratings"].
     */
    private static final String CMS = "/conference/api/";
    /**
     * The market rest stays one string, such as "instances/redeem".
     */
    private static final String MARKET = "/market/";

    private final Gson gson = new Gson();
    /**
     * The stubs/data folder under the working directory; every data read, file download and
     * refused-password check resolves against it, so the server must run from the folder that
     * holds stubs/.
     */
    private final File data;
    private final MockWebServer server = new MockWebServer();

    /** account e-mail -> account (password, profile, conventions part, tokens) */
    private final Map<String, JsonObject> accounts = new HashMap<>();
    /** session identifier -> account e-mail */
    private final Map<String, String> sessions = new HashMap<>();
    /** mail/registration/password token -> e-mail */
    private final Map<String, String> tokens = new HashMap<>();
    /**
     * Read once and never written; person lists and scans look people up here.
     */
    private final JsonArray persons;
    /**
     * Holds minimumVersion, latestVersion and the instances array used by the market routes.
     */
    private final JsonObject market;
    /** what the app sent that has no other place: ratings, questions, visits, leads, quiz and survey answers, chats */
    private final JsonArray received = new JsonArray();

    /**
     * Only accounts, persons and market are cached; versions, quizzes, config and program files
     * are read again on every request. A missing or malformed file throws here. Accounts are keyed
     * by mail, so of two entries with the same mail the later one is kept.
     */
    public MeaServer() {
        data = new File(System.getProperty("user.dir"), "stubs/data");
        for (JsonElement account : read("accounts.json").getAsJsonArray()) {
            JsonObject a = account.getAsJsonObject();
            accounts.put(a.get("email").getAsString(), a);
        }
        persons = read("persons.json").getAsJsonArray();
        market = read("market.json").getAsJsonObject();
        // Sends every request to dispatch below.
        server.setDispatcher(this);
    }

    /** Starts the server on loopback and points the app's base URLs at it. */
    public MeaServer start() throws IOException {
        // Port 0 lets the system pick a free port, bound to loopback only.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        String base = server.url("/").toString();
        base = base.substring(0, base.length() - 1);
        Endpoints.INSTANCE.setC_BASE_URL(base);
        Endpoints.INSTANCE.setM_BASE_URL(base + "/market");
        return this;
    }

    /**
     * Only the server stops; accounts, sessions and received entries stay in this object.
     */
    public void stop() throws IOException {
        server.shutdown();
    }

    public MockWebServer getMockWebServer() {
        return server;
    }

    /** The token the server mailed to this address (registration, forgotten password, new mail). */
    public synchronized String mailedToken(String email) {
        // A linear search of the token map. When several tokens were issued for one address,
        // whichever one the HashMap iterates first is returned. Tokens that were used up by a
        // password reset or a profile completion are gone, so the result is null for them and for
        // unknown addresses.
        for (Map.Entry<String, String> e : tokens.entrySet()) {
            if (e.getValue().equals(email)) {
                return e.getKey();
            }
        }
        return null;
    }

    /** The requests of a kind the app sent (e.g. "rating", "question", "visit", "lead"). */
    public synchronized JsonArray received(String kind) {
        // Keeps send order and returns the stored entries, each with kind, account, convention,
        // points and sent.
        JsonArray out = new JsonArray();
        for (JsonElement e : received) {
            if (e.getAsJsonObject().get("kind").getAsString().equals(kind)) {
                out.add(e);
            }
        }
        return out;
    }

    /**
     * Synchronized together with the public query methods, so the maps and the received log are
     * only touched while holding this object's lock.
     */
    @Override
    public synchronized MockResponse dispatch(RecordedRequest request) {
        HttpUrl url = request.getRequestUrl();
        String path = url.encodedPath();
        // Reading a clone leaves the recorded request's body buffer unread, so a test can still
        // inspect it through MockWebServer.
        String body = request.getBody().clone().readUtf8();
        // Any RuntimeException from a handler becomes a 400 carrying the exception text: malformed
        // JSON, a missing field read as null, a non-numeric id, or an IllegalStateException from a
        // missing data file.
        try {
            if (path.startsWith(MARKET)) {
                return market(request.getMethod(), path.substring(MARKET.length()), url, body);
            }
            if (path.startsWith(CMS)) {
                // The session comes from the query string. A missing or unknown session gives a
                // null mail, which the CMS routes that need an account answer with 401.
                String session = url.queryParameter("session");
                String email = session == null ? null : sessions.get(session);
                return cms(request.getMethod(), path.substring(CMS.length()).split("/"), email, session, body);
            }
        } catch (RuntimeException e) {
            return error(400, "bad request: " + e);
        }
        return error(404, "not found");
    }

    // ---- market

    private MockResponse market(String method, String path, HttpUrl url, String body) {
        // For example, with minimum "2.0" and latest "2.3", the app version "1.9" gives
        // MUST_UPDATE, "2.1" gives CAN_UPDATE, and "2.3" or "2.3.0" gives UP_TO_DATE. A missing
        // version parameter fails in split and ends as a 400.
        if (method.equals("GET") && path.equals("version")) {
            String version = url.queryParameter("version");
            String status = "UP_TO_DATE";
            if (compareVersions(version, market.get("minimumVersion").getAsString()) < 0) {
                status = "MUST_UPDATE";
            } else if (compareVersions(version, market.get("latestVersion").getAsString()) < 0) {
                status = "CAN_UPDATE";
            }
            JsonObject answer = new JsonObject();
            answer.addProperty("status", status);
            return json(200, answer);
        }
        // Every market route after the version check reads the body as a JSON object, and it is
        // parsed before the method and path are matched.
        JsonObject sent = JsonParser.parseString(body).getAsJsonObject();
        if (method.equals("POST") && path.equals("instances")) {
            JsonArray answer = new JsonArray();
            // Unknown codes are skipped, so the answer can be an empty array. Its order follows
            // the codes sent, and a repeated code repeats its instance.
            for (JsonElement code : sent.getAsJsonArray("codes")) {
                JsonObject instance = findInstance("code", code.getAsString());
                if (instance != null) {
                    answer.add(publicInstance(instance));
                }
            }
            return json(200, answer);
        }
        if (method.equals("POST") && path.equals("instances/redeem")) {
            // Redeeming matches the code against each instance's eventCodes array rather than its
            // own code.
            JsonObject instance = findInstance("eventCodes", sent.get("code").getAsString());
            return instance == null ? error(404, "unknown event code") : json(200, publicInstance(instance));
        }
        return error(404, "not found");
    }

    /**
     * The field may hold an array, which is tested for membership, or a string, which is compared
     * for equality. Every instance needs the field, or the null value fails and the request ends
     * as a 400.
     */
    private JsonObject findInstance(String field, String value) {
        for (JsonElement e : market.getAsJsonArray("instances")) {
            JsonElement v = e.getAsJsonObject().get(field);
            if (v.isJsonArray() ? v.getAsJsonArray().contains(new com.google.gson.JsonPrimitive(value)) : v.getAsString().equals(value)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonObject publicInstance(JsonObject instance) {
        // The deep copy keeps the stored market data whole while eventCodes, the codes that redeem
        // an instance, are left out of the answer.
        JsonObject copy = instance.deepCopy();
        copy.remove("eventCodes");
        return copy;
    }

    /**
     * Compares numerically part by part and treats missing parts as 0, so "2.10" is newer than
     * "2.9" and "2" equals "2.0.0". A non-numeric part throws NumberFormatException.
     */
    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? Integer.parseInt(x[i]) : 0, q = i < y.length ? Integer.parseInt(y[i]) : 0;
            if (p != q) {
                return Integer.compare(p, q);
            }
        }
        return 0;
    }

    // ---- CMS

    private MockResponse cms(String method, String[] segments, String email, String session, String body) {
        // The route key is the method, the first segment and the third segment; the second segment
        // is an id or a step. For example, "POST conventions/12/ratings" becomes "POST
        // conventions/ratings" with segments[1] "12", and "POST password/forgot" becomes "POST
        // password". A fourth segment is read by the handlers only.
        String route = method + " " + segments[0] + (segments.length > 2 ? "/" + segments[2] : "");
        // This first switch holds the routes that work without a session.
        switch (route) {
            case "GET conventions":
                return file(200, "conventions.json");
            case "GET config":
                return file(200, "config/global.json");
            case "GET conventions/config":
                // The convention id goes into the file name as sent; file() refuses names
                // containing ".." and anything that is not a file.
                return file(200, "config/" + segments[1] + ".json");
            case "GET versions":
                return json(200, read("versions.json").getAsJsonObject().get("global"));
            case "GET conventions/versions":
                JsonElement versions = read("versions.json").getAsJsonObject().getAsJsonObject("conventions").get(segments[1]);
                return versions == null ? error(404, "unknown convention") : json(200, versions);
            case "GET conventions/persons":
                return personList(segments[1]);
            case "GET conventions/program":
                return file(200, "program/" + segments[1] + ".json");
            // Only one name after files/ is served. A deeper path changes the route key and ends
            // in 401 or 404.
            case "GET files":
                return file(200, "files/" + segments[1]);
            case "POST login":
                return login(form(body));
            case "POST register":
                return register(form(body));
            case "POST password":
                return password(segments[1], form(body));
            case "POST token":
                // Validating a token does not use it up, so the same token can then complete a
                // profile through saveProfile.
                JsonObject validation = JsonParser.parseString(body).getAsJsonObject();
                String mail = tokens.get(validation.get("token").getAsString());
                return mail == null ? error(404, "unknown token") : json(200, mailAnswer(mail));
            case "PUT profile":
                // This route is in the first switch so that a registered account without a session
                // can complete its profile with mail and token. With a session, email is that
                // session's account.
                return saveProfile(email, null, body);
            default:
                break;
        }
        // Every route below needs a session that is still in the sessions map.
        if (email == null) {
            return error(401, "no session");
        }
        JsonObject account = accounts.get(email);
        switch (route) {
            case "POST logout":
                // Only this session is dropped; other sessions of the same account still work.
                sessions.remove(session);
                return status();
            case "PUT account":
                // The account is rekeyed under the new mail, and only this session is pointed at
                // it.
                String newMail = JsonParser.parseString(body).getAsJsonObject().get("email").getAsString();
                accounts.remove(email);
                accounts.put(newMail, account);
                account.addProperty("email", newMail);
                account.getAsJsonObject("profile").addProperty("person_email", newMail);
                sessions.put(session, newMail);
                return status();
            case "DELETE account":
                accounts.remove(email);
                // Collection.remove on the values view takes out a single session that maps to
                // this mail.
                sessions.values().remove(email);
                return status();
            case "POST mail":
                // The token is recorded for the requested mail, which tests read through
                // mailedToken. The account itself is left unchanged here.
                String requested = form(body).get("email");
                tokens.put(UUID.randomUUID().toString(), requested);
                return json(200, mailAnswer(requested));
            case "GET profile":
                return json(200, withPhotoUrls(account.getAsJsonObject("profile")));
            case "GET conventions/profile":
                return json(200, conventionProfile(account, segments[1]));
            case "PUT conventions/profile":
                return saveProfile(email, segments[1], body);
            case "GET conventions/quizzes":
                // The fourth segment is the quiz id and must parse as a long.
                return quiz(account, segments[1], Long.parseLong(segments[3]));
            case "POST conventions/quizzes":
                // Quiz submissions score 0 points. Their "quiz" entries are what quiz() reads to
                // report finished.
                return keep(account, "quiz", segments[1], JsonParser.parseString(body), 0, true);
            case "POST conventions/surveys":
                // The survey id comes from the path and the answers from the body. Surveys score
                // no points and get no ranking in the answer.
                JsonObject survey = new JsonObject();
                survey.addProperty("surveyId", segments[3]);
                survey.add("answers", JsonParser.parseString(body));
                return keep(account, "survey", segments[1], survey, 0, false);
            case "POST conventions/ratings":
                // Each rating adds 5 points.
                return keep(account, "rating", segments[1], JsonParser.parseString(body), 5, true);
            case "POST conventions/events":
                // Each question adds 10 points. The event id comes from the path and the text from
                // the form field "question".
                JsonObject question = new JsonObject();
                question.addProperty("eventId", segments[3]);
                question.addProperty("question", form(body).get("question"));
                return keep(account, "question", segments[1], question, 10, true);
            case "POST conventions/locations":
                JsonArray visits = JsonParser.parseString(body).getAsJsonArray();
                // Each visit adds 2 points, so an array of three visits adds 6 and an empty array
                // adds 0.
                return keep(account, "visit", segments[1], visits, 2 * visits.size(), true);
            case "POST conventions/leads":
                JsonObject lead = new JsonObject();
                lead.addProperty("person", form(body).get("person"));
                return keep(account, "lead", segments[1], lead, 0, true);
            case "POST conventions/scan":
                return scan(account, segments[1], form(body).get("code"));
            case "GET conventions/chats":
                // An optional fourth segment narrows the list to one chat partner.
                return json(200, chats(account, segments[1], segments.length > 3 ? segments[3] : null));
            case "POST conventions/chats":
                return chat(account, segments[1], segments, body);
            case "POST userdata":
                return userData(account, JsonParser.parseString(body).getAsJsonObject());
            default:
                return error(404, "not found");
        }
    }

    /**
     * Unknown mails, accounts without a password and wrong passwords all get the same 401.
     */
    private MockResponse login(Map<String, String> form) {
        JsonObject account = accounts.get(form.get("email"));
        if (account == null || !account.has("password") || !account.get("password").getAsString().equals(form.get("password"))) {
            return error(401, "wrong mail or password");
        }
        // A two-factor account gets a 202 with its mobile number and no session. Its profile must
        // hold person_mobile, or the request ends as a 400.
        if (account.has("twoFactor") && account.get("twoFactor").getAsBoolean()) {
            JsonObject answer = new JsonObject();
            answer.addProperty("mobile", account.getAsJsonObject("profile").get("person_mobile").getAsString());
            return json(202, answer);
        }
        return json(200, profileResponse(account));
    }

    /**
     * Registration hands out no session. The account waits with pending set until saveProfile
     * receives its mailed token.
     */
    private MockResponse register(Map<String, String> form) {
        String email = form.get("email");
        if (accounts.containsKey(email)) {
            return error(409, "username already exists");
        }
        // A missing password field is null here and ends the request as a 400.
        if (!form.get("password").equals(form.get("passwordConfirm"))) {
            return error(400, "passwords differ");
        }
        JsonObject account = new JsonObject();
        account.addProperty("email", email);
        account.addProperty("password", form.get("password"));
        JsonObject profile = new JsonObject();
        // The id is taken from the count before the insert, so with three accounts the new one
        // gets "10003".
        profile.addProperty("person_id", String.valueOf(10000 + accounts.size()));
        profile.addProperty("person_email", email);
        profile.add("groups", new JsonArray());
        account.add("profile", profile);
        account.add("conventions", new JsonObject());
        account.addProperty("pending", true);
        accounts.put(email, account);
        tokens.put(UUID.randomUUID().toString(), email);
        return status();
    }

    /**
     * The step "forgot" issues a token for a known mail. Any other step is treated as a reset,
     * which uses up the token it is given.
     */
    private MockResponse password(String step, Map<String, String> form) {
        if (step.equals("forgot")) {
            if (!accounts.containsKey(form.get("email"))) {
                return error(404, "unknown mail");
            }
            tokens.put(UUID.randomUUID().toString(), form.get("email"));
            return status();
        }
        String email = tokens.remove(form.get("token"));
        if (email == null || !accounts.containsKey(email)) {
            return error(404, "unknown token");
        }
        if (!form.get("password").equals(form.get("passwordConfirm"))) {
            return error(400, "passwords differ");
        }
        accounts.get(email).addProperty("password", form.get("password"));
        return status();
    }

    /**
     * Stores a profile update: with a session for its account; without one, a registered account
     * identifies itself by mail and the mailed token and is logged in.
     */
    private MockResponse saveProfile(String email, String conventionId, String body) {
        // Without a session, the body must carry a mail and a token that was issued for that same
        // mail, as after register or POST mail.
        JsonObject update = JsonParser.parseString(body).getAsJsonObject();
        String token = null;
        if (email == null) {
            String mail = update.has("email") ? update.get("email").getAsString() : null;
            token = update.has("token") ? update.get("token").getAsString() : null;
            if (mail == null || token == null || !mail.equals(tokens.get(token))) {
                return error(401, "no session");
            }
            email = mail;
        }
        // Every refusal is checked before anything is stored, and the token is used up only after
        // the checks pass.
        MockResponse refused = refuseProfileUpdate(email, update);
        if (refused != null) {
            return refused;
        }
        if (token != null) {
            tokens.remove(token);
            accounts.get(email).remove("pending");
        }
        JsonObject account = accounts.get(email);
        // A different mail in the update moves the account, and replaceAll then points every one
        // of its sessions at the new key.
        if (update.has("email") && !update.get("email").getAsString().equals(email)) {
            // a new mail of the account's own
            String oldMail = email;
            String newMail = update.get("email").getAsString();
            accounts.remove(oldMail);
            accounts.put(newMail, account);
            account.addProperty("email", newMail);
            account.getAsJsonObject("profile").addProperty("person_email", newMail);
            sessions.replaceAll((s, m) -> m.equals(oldMail) ? newMail : m);
            email = newMail;
        }
        JsonObject profile = account.getAsJsonObject("profile");
        // Request keys are mapped to stored profile keys, and each value is copied as sent,
        // including JSON null.
        String[][] global = {{"title", "person_title"}, {"firstName", "person_firstname"}, {"lastName", "person_lastname"},
                {"username", "username"}, {"photo", "person_photo"}, {"mobile", "person_mobile"}};
        for (String[] field : global) {
            if (update.has(field[0])) {
                profile.add(field[1], update.get(field[0]));
            }
        }
        if (update.has("meta")) {
            profile.add("meta", update.get("meta"));
        }
        // The two values are compared as JSON elements. A missing passwordConfirm never matches
        // and gives a 400.
        if (update.has("password")) {
            if (!update.get("password").equals(update.get("passwordConfirm"))) {
                return error(400, "passwords differ");
            }
            account.add("password", update.get("password"));
        }
        // The update time is stored in seconds since the epoch.
        profile.addProperty("person_unix_ts", System.currentTimeMillis() / 1000);
        // profileResponse issues a new session on every save.
        JsonObject answer = profileResponse(account);
        // The convention-local fields go into the account's part for that convention, created with
        // defaults if needed, and the answer's profile becomes the merged convention profile.
        if (conventionId != null) {
            JsonObject part = conventionPart(account, conventionId);
            String[][] local = {{"chat", "person_chat"}, {"emailFlag", "person_email_flag"}, {"visible", "visible"},
                    {"hasTags", "has_tags"}, {"searchTags", "search_tags"},
                    {"conventionSetupCompleteUnixTS", "convention_setup_complete_unix_ts"}};
            for (String[] field : local) {
                if (update.has(field[0])) {
                    part.add(field[1], update.get(field[0]));
                }
            }
            answer.add("profile", conventionProfile(account, conventionId));
        }
        return json(200, answer);
    }

    /**
     * Why a profile update is refused, or null: a username another account has (409, with a free
     * one as suggestion), a mail another account has (409), a password from the list of refused
     * passwords in stubs/data/refused-passwords.txt (424).
     */
    private MockResponse refuseProfileUpdate(String email, JsonObject update) {
        // A JSON null username passes without a check.
        if (update.has("username") && !update.get("username").isJsonNull()) {
            String username = update.get("username").getAsString();
            if (usernameTaken(username, email)) {
                String suggestion = username;
                // Numbers are tried from 1 upward, so if "anna" and "anna1" are taken, the
                // suggestion is "anna2". Names are compared without regard to case.
                for (int i = 1; usernameTaken(suggestion, email); i++) {
                    suggestion = username + i;
                }
                JsonObject answer = new JsonObject();
                answer.addProperty("message", "username already exists");
                answer.addProperty("suggestion", suggestion);
                return json(409, answer);
            }
        }
        if (update.has("email") && !update.get("email").getAsString().equals(email) && accounts.containsKey(update.get("email").getAsString())) {
            return error(409, "email already exists");
        }
        if (update.has("password")) {
            try {
                // The list is read again on each password change. Lines are trimmed and compared
                // without regard to case. A missing file throws IllegalStateException, which
                // dispatch answers with 400.
                for (String refused : Files.readAllLines(new File(data, "refused-passwords.txt").toPath(), StandardCharsets.UTF_8)) {
                    if (refused.trim().equalsIgnoreCase(update.get("password").getAsString())) {
                        return error(424, "not dictionary attack safe");
                    }
                }
            } catch (IOException e) {
                throw new IllegalStateException("stubs/data/refused-passwords.txt", e);
            }
        }
        return null;
    }

    private boolean usernameTaken(String username, String ownEmail) {
        // The caller's own account is skipped by mail, and accounts without a username never
        // conflict.
        for (JsonObject other : accounts.values()) {
            JsonObject profile = other.getAsJsonObject("profile");
            if (!other.get("email").getAsString().equals(ownEmail) && profile.has("username")
                    && profile.get("username").getAsString().equalsIgnoreCase(username)) {
                return true;
            }
        }
        return false;
    }

    private JsonObject profileResponse(JsonObject account) {
        // Every call adds a session that stays valid until logout or account deletion. The refresh
        // token is random and is not stored.
        String session = UUID.randomUUID().toString();
        sessions.put(session, account.get("email").getAsString());
        JsonObject answer = new JsonObject();
        answer.addProperty("identifier", session);
        answer.addProperty("refreshToken", UUID.randomUUID().toString());
        answer.add("profile", withPhotoUrls(account.getAsJsonObject("profile")));
        return answer;
    }

    private JsonObject conventionPart(JsonObject account, String conventionId) {
        JsonObject conventions = account.getAsJsonObject("conventions");
        // A missing part is created with all flags "no" and kept in the account, so even reading a
        // convention profile adds it.
        if (!conventions.has(conventionId)) {
            JsonObject part = new JsonObject();
            part.addProperty("person_chat", "no");
            part.addProperty("person_email_flag", "no");
            part.addProperty("visible", "no");
            conventions.add(conventionId, part);
        }
        return conventions.getAsJsonObject(conventionId);
    }

    /** The global profile with the convention's settings and its convention profile row. */
    private JsonObject conventionProfile(JsonObject account, String conventionId) {
        JsonObject profile = withPhotoUrls(account.getAsJsonObject("profile"));
        JsonObject part = conventionPart(account, conventionId);
        // Keys of the convention part replace global profile keys of the same name.
        for (Map.Entry<String, JsonElement> e : part.entrySet()) {
            profile.add(e.getKey(), e.getValue());
        }
        JsonObject row = new JsonObject();
        row.add("chat_allowed", part.get("person_chat"));
        row.add("email_allowed", part.get("person_email_flag"));
        row.add("visible", part.get("visible"));
        row.add("setupCompleteUnixTS", part.get("convention_setup_complete_unix_ts"));
        // The score is summed from the received log for this account and convention.
        row.addProperty("score", score(account, conventionId));
        profile.add("user_profile", row);
        return profile;
    }

    /**
     * The convention's person list: every person taking part, with their profile there and the
     * setup time their account stored for the convention.
     */
    private MockResponse personList(String conventionId) {
        // People without an entry for this convention are left out. Each copy has its photo paths
        // expanded and its conventions and meta removed, and its profile is a copy of its entry
        // for this convention.
        JsonArray list = new JsonArray();
        JsonArray meta = new JsonArray();
        for (JsonElement e : persons) {
            JsonObject person = e.getAsJsonObject();
            // Every person needs a conventions object. The lookup gives null when the convention
            // is missing from it.
            JsonObject there = person.getAsJsonObject("conventions").getAsJsonObject(conventionId);
            if (there != null) {
                JsonObject copy = withPhotoUrls(person);
                copy.remove("conventions");
                copy.remove("meta");
                JsonObject profile = there.deepCopy();
                for (JsonObject account : accounts.values()) {
                    JsonObject part = account.getAsJsonObject("conventions").getAsJsonObject(conventionId);
                    if (part != null && part.has("convention_setup_complete_unix_ts")
                            && account.getAsJsonObject("profile").get("person_id").equals(person.get("person_id"))) {
                        profile.add("setup_complete_unix_ts", part.get("convention_setup_complete_unix_ts"));
                    }
                }
                copy.add("profile", profile);
                list.add(copy);
                if (person.has("meta")) {
                    // The meta arrays of every listed person are joined into one top-level array.
                    meta.addAll(person.getAsJsonArray("meta"));
                }
            }
        }
        JsonObject answer = new JsonObject();
        answer.add("data", list);
        answer.add("meta", meta);
        answer.addProperty("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        return json(200, answer);
    }

    /** Applies the favourites the app added and removed to the account's; answers all of them. */
    private MockResponse userData(JsonObject account, JsonObject changes) {
        // The favourites array is created on first use. Removals are applied before additions, so
        // an id in both lists ends up kept. An id already present is not added twice, and a
        // missing "added" or "removed" array ends as a 400.
        if (!account.has("favorites")) {
            account.add("favorites", new JsonArray());
        }
        JsonArray favorites = account.getAsJsonArray("favorites");
        for (JsonElement removed : changes.getAsJsonArray("removed")) {
            favorites.remove(removed);
        }
        for (JsonElement added : changes.getAsJsonArray("added")) {
            if (!favorites.contains(added)) {
                favorites.add(added);
            }
        }
        JsonObject answer = new JsonObject();
        answer.add("favorites", favorites);
        return json(200, answer);
    }

    /** The person ids the account keeps as favourites. */
    public synchronized List<String> favorites(String email) {
        // Returns sorted string copies of the ids; an unknown mail gives an empty list.
        List<String> ids = new ArrayList<>();
        JsonObject account = accounts.get(email);
        if (account != null && account.has("favorites")) {
            for (JsonElement id : account.getAsJsonArray("favorites")) {
                ids.add(id.getAsString());
            }
        }
        Collections.sort(ids);
        return ids;
    }

    private MockResponse quiz(JsonObject account, String conventionId, long quizId) {
        // quizzes.json is keyed by the quiz id as a string.
        JsonElement quiz = read("quizzes.json").getAsJsonObject().get(String.valueOf(quizId));
        if (quiz == null) {
            return error(404, "unknown quiz");
        }
        JsonObject answer = quiz.getAsJsonObject().deepCopy();
        boolean finished = false;
        // finished is true once this account sent any quiz in this convention; the quiz id itself
        // is not compared.
        for (JsonElement e : received("quiz")) {
            JsonObject r = e.getAsJsonObject();
            finished |= r.get("account").equals(account.get("email")) && r.get("convention").getAsString().equals(conventionId);
        }
        answer.addProperty("finished", finished);
        return json(200, answer);
    }

    /** Keeps what the app sent; with ranking, answers with the user's new score. */
    private MockResponse keep(JsonObject account, String kind, String conventionId, JsonElement sent, int points, boolean ranking) {
        // Every submission becomes one log entry, and its points feed score and ranking.
        JsonObject entry = new JsonObject();
        entry.addProperty("kind", kind);
        entry.add("account", account.get("email"));
        entry.addProperty("convention", conventionId);
        entry.addProperty("points", points);
        entry.add("sent", sent);
        received.add(entry);
        JsonObject answer = new JsonObject();
        answer.addProperty("status", "ok");
        if (ranking) {
            answer.add("profile", ranking(account, conventionId));
        }
        return json(200, answer);
    }

    /**
     * All kinds count toward the score, scans and chats included; chats add 0.
     */
    private int score(JsonObject account, String conventionId) {
        int score = 0;
        for (JsonElement e : received) {
            JsonObject r = e.getAsJsonObject();
            if (r.get("account").equals(account.get("email")) && r.get("convention").getAsString().equals(conventionId)) {
                score += r.get("points").getAsInt();
            }
        }
        return score;
    }

    private JsonObject ranking(JsonObject account, String conventionId) {
        // The rank is 1 plus the number of accounts with a strictly higher score, so ties share a
        // rank. Scores of 10, 10 and 5 give ranks 1, 1 and 3.
        int own = score(account, conventionId), rank = 1;
        for (JsonObject other : accounts.values()) {
            if (score(other, conventionId) > own) {
                rank++;
            }
        }
        JsonObject ranking = new JsonObject();
        ranking.addProperty("rank", rank);
        ranking.addProperty("score", own);
        return ranking;
    }

    private MockResponse scan(JsonObject account, String conventionId, String code) {
        for (JsonElement e : persons) {
            JsonObject person = e.getAsJsonObject();
            // The scanned code must be a person_id of someone taking part in this convention. Each
            // scan adds 3 points, and scanning the same person again adds 3 more.
            if (person.get("person_id").getAsString().equals(code) && person.getAsJsonObject("conventions").has(conventionId)) {
                JsonObject scanned = new JsonObject();
                scanned.addProperty("person", code);
                keep(account, "scan", conventionId, scanned, 3, false);
                JsonObject answer = new JsonObject();
                answer.add("profile", ranking(account, conventionId));
                return json(200, answer);
            }
        }
        return error(404, "unknown code");
    }

    /** Chat messages of the user in a convention; with a partner only theirs. */
    private JsonArray chats(JsonObject account, String conventionId, String partner) {
        JsonArray list = new JsonArray();
        String own = account.getAsJsonObject("profile").get("person_id").getAsString();
        for (JsonElement e : received("chat")) {
            JsonObject r = e.getAsJsonObject();
            JsonObject message = r.getAsJsonObject("sent");
            // A message counts as the user's when their person_id is its sender or its receiver.
            // With a partner, that partner must be the other side, and the convention must match
            // as well.
            boolean mine = message.get("from").getAsString().equals(own) || message.get("to").getAsString().equals(own);
            boolean withPartner = partner == null || message.get("from").getAsString().equals(partner)
                    || message.get("to").getAsString().equals(partner);
            if (r.get("convention").getAsString().equals(conventionId) && mine && withPartner) {
                list.add(message);
            }
        }
        return list;
    }

    private MockResponse chat(JsonObject account, String conventionId, String[] segments, String body) {
        // ".../chats/sync" answers all of the user's messages, and ".../chats/{partner}/sync"
        // answers only that partner's. Any other path sends a message to the fourth segment.
        boolean syncAll = segments.length == 4 && segments[3].equals("sync");
        if (syncAll || (segments.length == 5 && segments[4].equals("sync"))) {
            JsonObject answer = new JsonObject();
            answer.add("messages", chats(account, conventionId, syncAll ? null : segments[3]));
            return json(200, answer);
        }
        JsonObject message = new JsonObject();
        // Every kind of submission adds one log entry, so ids taken from the log size rise without
        // repeats; with 4 entries logged, the new message gets 5.
        message.addProperty("id", received.size() + 1);
        message.add("from", account.getAsJsonObject("profile").get("person_id"));
        message.addProperty("to", segments[3]);
        message.addProperty("message", form(body).get("message"));
        message.addProperty("timestamp", System.currentTimeMillis() / 1000);
        keep(account, "chat", conventionId, message, 0, false);
        return json(200, message);
    }

    // ---- helpers

    /** A copy of a person or profile whose photo paths (files served here) are full URLs, as the CMS gives them. */
    private JsonObject withPhotoUrls(JsonObject person) {
        JsonObject copy = person.deepCopy();
        for (String field : new String[]{"person_photo", "person_thumbnail"}) {
            if (copy.has(field) && copy.get(field).isJsonPrimitive() && copy.get(field).getAsString().startsWith("/")) {
                copy.addProperty(field, server.url(copy.get(field).getAsString()).toString());
            }
        }
        return copy;
    }

    private static JsonObject mailAnswer(String mail) {
        JsonObject answer = new JsonObject();
        answer.addProperty("mail", mail);
        return answer;
    }

    /**
     * Each call reads and parses the file afresh.
     */
    private JsonElement read(String name) {
        try {
            return JsonParser.parseString(new String(Files.readAllBytes(new File(data, name).toPath()), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("stubs/data/" + name, e);
        }
    }

    private MockResponse file(int code, String name) {
        File file = new File(data, name);
        // Names containing ".." and anything that is not a regular file get 404. No content type
        // is set on file answers.
        if (!file.isFile() || name.contains("..")) {
            return error(404, "not found");
        }
        try {
            // A read failure becomes a 500 carrying the exception text.
            return new MockResponse().setResponseCode(code).setBody(new okio.Buffer().write(Files.readAllBytes(file.toPath())));
        } catch (IOException e) {
            return error(500, e.toString());
        }
    }

    private MockResponse json(int code, JsonElement body) {
        return new MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(gson.toJson(body));
    }

    private MockResponse status() {
        JsonObject answer = new JsonObject();
        answer.addProperty("status", "ok");
        return json(200, answer);
    }

    /**
     * Every error has the same JSON shape, a single message field.
     */
    private MockResponse error(int code, String message) {
        JsonObject answer = new JsonObject();
        answer.addProperty("message", message);
        return json(code, answer);
    }

    private static Map<String, String> form(String body) {
        Map<String, String> form = new HashMap<>();
        // Parses a URL-encoded body. Pairs without "=" or with an empty name are skipped, a
        // repeated name keeps its last value, and a missing field reads as null from the map.
        for (String pair : body.split("&")) {
            int at = pair.indexOf('=');
            if (at > 0) {
                try {
                    form.put(URLDecoder.decode(pair.substring(0, at), "UTF-8"), URLDecoder.decode(pair.substring(at + 1), "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return form;
    }

}
