/*
 * Stand-in for the app's API server (and Google's web calls): the state it keeps and the work of
 * each call. The real server can't be had here; users, sessions, jobs, responses, messages,
 * reviews and payments live in memory, and every change is seen by the calls after it.
 */
package com.dalvazo.standin;

import static com.dalvazo.standin.Catalogue.m;

import com.dalvazo.standin.Catalogue.Pro;
import com.dalvazo.standin.Catalogue.Subtask;
import com.dalvazo.standin.Catalogue.Zip;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class State {

    static final class HttpError extends RuntimeException {
        final int status;

        HttpError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    static final class User {
        String email, password, phone = "", first = "", last = "", address = "";
        boolean sandbox;
        int promo;
        final List<Map<String, Object>> cards = new ArrayList<>();
        final Set<String> codes = new HashSet<>();
    }

    static final class Job {
        String id, owner, associate, title, occupation, details, timing, begin, end, cancelReason;
        Subtask subtask;
        Zip zip;
        boolean medium, canceled, expired, completed;
        final List<Media> media = new ArrayList<>();
        final List<Map<String, Object>> updates = new ArrayList<>();
        final List<Bid> bids = new ArrayList<>();
        final Map<String, List<String>> answers = new LinkedHashMap<>();
    }

    static final class Bid {
        String id, summary, dismissReason;
        Job job;
        Pro pro;
        Integer price;
        boolean awaiting, connected, dismissed, notHired;
        Map<String, Object> review;
        Map<String, String> survey;
        double requested;
        final List<Map<String, Object>> messages = new ArrayList<>();
        final List<Payment> payments = new ArrayList<>();
    }

    static final class Payment {
        String id;
        int amount;
        boolean disputed;
        Map<String, Object> message;
    }

    static final class Media {
        String id, mime, jobId;
        byte[] bytes;

        boolean video() {
            return mime.startsWith("video");
        }
    }

    static final int MAX_PAYMENT = 10000, PAYMENT_THRESHOLD = 1;
    private static final String EMAIL = "[^@\\s]+@[^@\\s]+\\.[A-Za-z]+";

    final String mUrl;
    final Catalogue mCat = new Catalogue();
    boolean mReady, mOutdated;
    String mBlockUrl = "";
    final Map<String, User> mUsers = new LinkedHashMap<>();
    final Map<String, String> mSessions = new HashMap<>();
    final Map<String, String[]> mFacebook = new HashMap<>();
    final Map<String, String> mAssociates = new HashMap<>();
    final Map<String, String> mDevices = new LinkedHashMap<>();
    final Map<String, Job> mJobs = new LinkedHashMap<>();
    final Map<String, Bid> mBids = new HashMap<>();
    final Map<String, Media> mMedia = new HashMap<>();
    final List<String> mLaunchInterest = new ArrayList<>(), mPasswordResets = new ArrayList<>();
    private int mJobSeq = 1000, mBidSeq = 5000, mSeq;

    State(String url) {
        mUrl = url;
        User pat = addUser("pat@example.com", "secret1", "Pat", "Morgan", "5550100123");
        pat.address = "12 Main St, Springfield, IL 62701";
        addSandboxUser("riley@example.com", "Riley", "Park", "5550100456");
        mFacebook.put("fb-token-jordan", new String[]{"Jordan", "Reyes", "jordan@example.com"});
        mAssociates.put("1234/A100", "Sam Carter");
        Job drain = newJob(pat.email, mCat.subtask(2010), mCat.zips.get("62701"),
                "The clogged drain is in the kitchen sink. ", "F", LocalDate.now().plusDays(2));
        respond(drain.id, 101, "$120 estimate, I can come Tuesday morning.");
        respond(drain.id, 102, "$150 including parts.");
        Job paint = newJob(pat.email, mCat.subtask(580), mCat.zips.get("62701"), "I need 2 room(s) painted. ", "F",
                LocalDate.now().plusDays(2));
        paint.canceled = true;
        paint.cancelReason = "I changed my mind, I'm not going to do the job at all.";
    }

    // ---------------------------------------------------------------- helpers

    static Map<String, Object> ok(Object... kv) {
        Map<String, Object> r = m("success", true);
        r.putAll(m(kv));
        return r;
    }

    static Map<String, Object> fail(String field, String message) {
        return m("success", false, "errors", m(field, List.of(message)));
    }

    static String now() {
        return Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
    }

    static String money(double amount) {
        return String.format(Locale.US, "$%,d", Math.round(amount));
    }

    static String digits(String s) {
        return s == null ? "" : s.replaceAll("\\D", "");
    }

    static int amount(String s) {
        String d = digits(s);
        return d.isEmpty() || d.length() > 9 ? -1 : Integer.parseInt(d);
    }

    static boolean blank(String s) {
        return s == null || s.isBlank();
    }

    private String id(String prefix) {
        return prefix + (++mSeq);
    }

    static Map<String, Object> msg(String type, String from, String title, String subTitle, String text,
                                   Map<String, Object> payload) {
        return m("type", type, "from", from, "title", title, "sub_title", subTitle, "message", text,
                "timestamp", now(), "payload", payload);
    }

    static Map<String, Object> payload(Object... kv) {
        Map<String, Object> p = m("payment_id", "", "rating", 0, "phone_number", "", "actions", new ArrayList<>(),
                "sub_messages", List.of(), "media", List.of());
        p.putAll(m(kv));
        return p;
    }

    static Map<String, Object> sub(String title, String subTitle, String name) {
        return m("title", title, "sub_title", subTitle, "name", name);
    }

    String img(String name) {
        return mUrl + "/img/" + name + ".png";
    }

    // ---------------------------------------------------------------- sessions

    String newSession(StandInServer.Req r, String principal) {
        String token = UUID.randomUUID().toString().replace("-", "");
        mSessions.put(token, principal);
        r.cookieOut = token;
        return token;
    }

    private String principal(StandInServer.Req r) {
        return r.session == null ? null : mSessions.get(r.session);
    }

    private String need(StandInServer.Req r) {
        String p = principal(r);
        if (p == null) {
            throw new HttpError(401, "Your session has expired. Please log in again.");
        }
        return p;
    }

    private User needUser(StandInServer.Req r) {
        User u = mUsers.get(need(r));
        if (u == null) {
            throw new HttpError(401, "Please log in.");
        }
        return u;
    }

    private boolean owns(String principal, Job j) {
        return principal.equals(j.owner) || principal.equals(j.associate);
    }

    /** The session's job, or null when it is not there or not theirs. */
    private Job job(StandInServer.Req r, String id) {
        String p = need(r);
        Job j = id == null ? null : mJobs.get(id);
        return j != null && owns(p, j) ? j : null;
    }

    private Bid bid(StandInServer.Req r, String id) {
        String p = need(r);
        Bid b = id == null ? null : mBids.get(id);
        return b != null && owns(p, b.job) ? b : null;
    }

    private static <T> T found(T t) {
        if (t == null) {
            throw new HttpError(404, "We couldn't find that request.");
        }
        return t;
    }

    private static final Map<String, Object> NO_BID = fail("bid_id", "We couldn't find that response.");

    // ---------------------------------------------------------------- A: start-up and accounts

    Object appBlock() {
        return ok("ready", mReady, "url", mBlockUrl);
    }

    Object outdated(StandInServer.Req r) {
        if (!"android".equals(r.p("source")) || !r.t("version").matches("\\d+")) {
            return fail("version", "Unknown app version.");
        }
        return ok("outdated", mOutdated);
    }

    static Map<String, Object> userJson(User u) {
        return ok("username", u.email, "email", u.email, "first_name", u.first, "last_name", u.last, "phone", u.phone,
                "address", u.address, "sandbox", u.sandbox, "promotional_credit", u.promo);
    }

    Object whoAmI(StandInServer.Req r) {
        User u = mUsers.get(String.valueOf(principal(r)));
        return u == null ? ok() : userJson(u);
    }

    User addUser(String email, String password, String first, String last, String phone) {
        User u = new User();
        u.email = email.trim().toLowerCase(Locale.US);
        u.password = password;
        u.first = first == null ? "" : first;
        u.last = last == null ? "" : last;
        u.phone = digits(phone);
        mUsers.put(u.email, u);
        return u;
    }

    User addSandboxUser(String email, String first, String last, String phone) {
        if (mUsers.containsKey(email.trim().toLowerCase(Locale.US))) {
            throw new IllegalArgumentException("User exists: " + email);
        }
        User u = addUser(email, null, first, last, phone);
        u.sandbox = true;
        return u;
    }

    Object signup(StandInServer.Req r) {
        String email = r.t("email").toLowerCase(Locale.US), password = r.p("password1"), phone = digits(r.p("phone"));
        if (!email.matches(EMAIL)) {
            return fail("email", "Please enter a valid email address.");
        }
        if (password == null || password.length() < 6) {
            return fail("password1", "Password must be at least 6 characters long.");
        }
        if (phone.length() != 10) {
            return fail("phone", "Please enter a 10 digit phone number.");
        }
        User u = mUsers.get(email);
        if (u != null && u.sandbox) {
            if (!u.phone.isEmpty() && !u.phone.equals(phone)) {
                Map<String, Object> f = fail("phone", "This account was opened for you in one of our stores. "
                        + "Please confirm the phone number you gave there.");
                f.put("sandbox", true);
                return f;
            }
            u.sandbox = false;
            u.phone = phone;
        } else if (u != null) {
            return fail("email", "An account with this email already exists. Please log in.");
        } else {
            u = addUser(email, password, r.p("first_name"), r.p("last_name"), phone);
        }
        u.password = password;
        if (!blank(r.p("first_name"))) {
            u.first = r.t("first_name");
            u.last = r.t("last_name");
        }
        newSession(r, u.email);
        return userJson(u);
    }

    Object login(StandInServer.Req r) {
        User u = mUsers.get(r.t("username").toLowerCase(Locale.US));
        if (u != null && u.sandbox) {
            Map<String, Object> f = fail("username", "Please finish opening the account made for you in our store.");
            f.put("sandbox", true);
            return f;
        }
        if (u == null || u.password == null || !u.password.equals(r.p("password"))) {
            return fail("__all__", "Please enter a correct email and password.");
        }
        newSession(r, u.email);
        return userJson(u);
    }

    Object checkSandbox(StandInServer.Req r) {
        User u = mUsers.get(r.t("email").toLowerCase(Locale.US));
        return m("success", u != null && u.sandbox);
    }

    Object facebook(StandInServer.Req r) {
        String[] fb = mFacebook.get(r.t("access_token"));
        if (fb == null) {
            return fail("access_token", "We couldn't log you in with Facebook. Please try again.");
        }
        User u = mUsers.get(fb[2]);
        if (u == null) {
            u = addUser(fb[2], null, fb[0], fb[1], "");
        }
        u.sandbox = false;
        newSession(r, u.email);
        return userJson(u);
    }

    Object logout(StandInServer.Req r) {
        if (r.session != null) {
            mSessions.remove(r.session);
        }
        return ok();
    }

    Object register(StandInServer.Req r) {
        if (blank(r.p("device_id")) || !mUsers.containsKey(r.t("username").toLowerCase(Locale.US))) {
            return fail("device_id", "Unknown user or device.");
        }
        mDevices.put(r.t("device_id"), r.t("username").toLowerCase(Locale.US));
        return ok();
    }

    Object unregister(StandInServer.Req r) {
        return mDevices.remove(r.t("device_id")) != null ? ok() : fail("device_id", "This device is not registered.");
    }

    Object passwordReset(StandInServer.Req r) {
        String email = r.t("email").toLowerCase(Locale.US);
        User u = mUsers.get(email);
        if (u == null) {
            return fail("email", "We couldn't find an account with that email.");
        }
        if (u.sandbox) {
            Map<String, Object> f = fail("email", "This account was opened for you in one of our stores. Please finish signing up.");
            f.put("sandbox", true);
            return f;
        }
        mPasswordResets.add(email);
        return ok("message", "We sent an email to " + email + " with a link to reset your password.", "sandbox", false);
    }

    Object associate(StandInServer.Req r) {
        String store = r.t("store_id"), assoc = r.t("associate_id"), name = mAssociates.get(store + "/" + assoc);
        if (name == null) {
            return fail("associate_id", "We couldn't find associate " + assoc + " at store " + store + ".");
        }
        newSession(r, "@" + store + "/" + assoc);
        return ok("associate_name", name, "associate_id", assoc, "store_id", store);
    }

    // ---------------------------------------------------------------- B: posting a request

    Object search(StandInServer.Req r) {
        if (blank(r.p("query"))) {
            return fail("query", "Please tell us what you need done.");
        }
        List<Subtask> found = mCat.search(r.p("query"));
        if (found.isEmpty()) {
            return fail("query", "We couldn't find a service for \"" + r.t("query") + "\". Please try other words.");
        }
        List<Object> list = new ArrayList<>();
        found.forEach(s -> list.add(s.json()));
        return ok("subtasks", list);
    }

    Object checkZip(StandInServer.Req r) {
        String zip = r.t("zipcode");
        if (!zip.matches("(?!00000)\\d{5}")) {
            Map<String, Object> f = fail("invalid_zipcode", "Please enter a valid 5 digit zip code.");
            f.put("zipcode", zip);
            return f;
        }
        if (r.p("subtask_id") != null && mCat.subtask(parseLong(r.p("subtask_id"))) == null) {
            Map<String, Object> f = fail("subtask_id", "Please choose a service.");
            f.put("zipcode", zip);
            return f;
        }
        Zip z = mCat.zips.get(zip);
        if (z == null || !z.launched()) {
            Map<String, Object> f = fail("zipcode", "We're not in " + (z == null ? "your area" : z.city() + ", " + z.state())
                    + " yet. Leave your email and we'll tell you when we launch there.");
            f.put("zipcode", zip);
            return f;
        }
        return ok("zipcode", zip, "rb_flow", z.medium() ? "medium" : "standard", "city", z.city(), "state", z.state());
    }

    Object thd(StandInServer.Req r) {
        Subtask s = mCat.subtask(parseLong(r.p("subtask_id")));
        Zip z = mCat.zips.get(r.t("zipcode"));
        boolean match = s != null && s.hd && z != null && z.thd();
        return m("match_found", match, "redirect_url", match ? mUrl + "/hd/services/" + s.id + "/?zipcode=" + z.zip() : "");
    }

    Object coreOccupations() {
        return ok("occupations", mCat.occupations());
    }

    Object suggest(StandInServer.Req r) {
        if (!r.t("email").matches(EMAIL)) {
            return fail("email", "Please enter a valid email address.");
        }
        if (!r.t("address").matches("\\d{5}")) {
            return fail("address", "Please enter a valid 5 digit zip code.");
        }
        if (blank(r.p("occupation"))) {
            return fail("occupation", "Please choose a service.");
        }
        mLaunchInterest.add(r.t("email") + "|" + r.t("address") + "|" + r.t("occupation") + "|" + r.t("job_details"));
        return ok();
    }

    private List<Pro> matching(String occupation, Zip z) {
        List<Pro> list = new ArrayList<>();
        for (Pro p : mCat.pros.values()) {
            if (p.occupations.contains(occupation) && distance(p, z) <= Catalogue.SERVICE_RADIUS) {
                list.add(p);
            }
        }
        list.sort(Comparator.comparingDouble(p -> distance(p, z)));
        return list;
    }

    private double distance(Pro p, Zip z) {
        Zip home = mCat.zips.get(p.zip);
        return Math.round(Catalogue.miles(home.lat(), home.lng(), z.lat(), z.lng()) * 10) / 10.0;
    }

    Object matchedPros(StandInServer.Req r) {
        Zip z = mCat.zips.get(r.t("zipcode"));
        Subtask s = mCat.subtask(parseLong(r.p("subtask_id")));
        if (z == null || !z.launched()) {
            return fail("zipcode", "We're not in your area yet.");
        }
        if (s == null) {
            return fail("subtask_id", "Please choose a service.");
        }
        List<Object> profiles = new ArrayList<>();
        matching(s.occupation, z).forEach(p -> profiles.add(proJson(p, z)));
        return ok("profiles", profiles);
    }

    Map<String, Object> proJson(Pro p, Zip z) {
        List<Object> portfolio = new ArrayList<>();
        for (int i = 1; i <= p.portfolio; i++) {
            String id = "pf" + p.id + "-" + i;
            portfolio.add(m("id", id, "url", img(id), "thumbnail_url", img(id), "file_type", "image"));
        }
        int avg = p.avgRating(), score = Math.min(99, 40 + avg * 8 + Math.min(p.reviews.size(), 10) + (p.background ? 5 : 0)
                + (p.insured > 0 ? 3 : 0) + (p.licences.isEmpty() ? 0 : 3));
        Zip home = mCat.zips.get(p.zip);
        return m("id", p.id, "name", p.name, "business_name", p.business, "owner_name", p.owner,
                "location", home.city() + ", " + home.state(), "occupation", p.occupations.get(0), "phone", p.phone,
                "details", p.details, "skills", p.skills, "skillsCount", p.skills.size(), "avg_rating", avg,
                "review_count", p.reviews.size(), "reviews", new ArrayList<>(p.reviews.subList(0, Math.min(3, p.reviews.size()))),
                "is_insured", p.insured > 0, "insured_amt", p.insured, "is_bonded", p.bonded > 0, "bonded_amt", p.bonded,
                "is_background_checked", p.background, "is_hd_certified", p.hd, "customer_count", p.customers,
                "avatar", img("pro-" + p.id), "services", p.services, "portfolio", portfolio, "licenses", p.licences,
                "testimonials", p.testimonials, "website", p.website, "facebook_link", p.facebook, "bbb_link", p.bbb,
                "third_party_ratings", p.ratings, "rb_score", String.valueOf(score), "distance_to_jobsite", distance(p, z));
    }

    private Job newJob(String owner, Subtask s, Zip z, String details, String timing, LocalDate date) {
        Job j = new Job();
        j.id = String.valueOf(++mJobSeq);
        j.owner = owner;
        j.subtask = s;
        j.title = s.title;
        j.occupation = s.occupation;
        j.zip = z;
        j.details = details;
        j.timing = timing;
        j.begin = date.atTime(19, 0).toInstant(ZoneOffset.UTC).toString();
        j.end = date.atTime(21, 0).toInstant(ZoneOffset.UTC).toString();
        mJobs.put(j.id, j);
        return j;
    }

    Object createJob(StandInServer.Req r, boolean medium) {
        String owner, associate = null;
        if ("true".equalsIgnoreCase(r.p("hd_associate"))) {
            String key = r.t("store_id") + "/" + r.t("associate_id"), email = r.t("email").toLowerCase(Locale.US);
            if (!mAssociates.containsKey(key)) {
                return fail("associate_id", "We couldn't find that associate at that store.");
            }
            if (!email.matches(EMAIL)) {
                return fail("email", "Please enter the customer's email address.");
            }
            if (digits(r.p("phone")).length() != 10) {
                return fail("phone", "Please enter the customer's 10 digit phone number.");
            }
            if (r.t("full_name").isEmpty()) {
                return fail("full_name", "Please enter the customer's name.");
            }
            owner = email;
            associate = "@" + key;
        } else {
            owner = needUser(r).email;
        }
        String occ = r.t("occupation_name").replaceAll("/.*", "");
        Subtask s = r.p("subtask_id") != null ? mCat.subtask(parseLong(r.p("subtask_id"))) : mCat.subtasks.stream()
                .filter(t -> t.core && !t.unlaunched && t.occupation.equalsIgnoreCase(occ)).findFirst().orElse(null);
        if (s == null) {
            return fail("subtask_id", "Please choose a service.");
        }
        if (!s.core || s.unlaunched) {
            return fail("subtask_id", "We don't offer " + s.title + " yet.");
        }
        Zip z = mCat.zips.get(r.t("approx_location"));
        if (z == null || !z.launched()) {
            return fail("approx_location", "We don't serve zip code " + r.t("approx_location") + " yet.");
        }
        if (medium && !z.medium()) {
            return fail("approx_location", "Choosing your pros isn't offered in zip code " + z.zip() + " yet.");
        }
        if (blank(r.p("details"))) {
            return fail("details", "Please tell us about the job.");
        }
        Map<String, List<String>> answers = new LinkedHashMap<>();
        for (Map.Entry<String, List<String>> e : r.params.entrySet()) {
            String qid = e.getKey().startsWith("question-") ? e.getKey().substring(9) : "-";
            if (qid.startsWith("-")) {
                continue;
            }
            Map<String, Object> q = s.question(qid);
            for (String v : e.getValue()) {
                int i = amount(v);
                if (q == null || i >= ((List<?>) q.get("answers")).size() || i < 0) {
                    return fail("question-" + qid, "Please answer every question about the job.");
                }
            }
            answers.put(qid, e.getValue());
        }
        List<Media> media = new ArrayList<>();
        for (String id : r.t("job_image_ids").split(",")) {
            if (!id.isBlank()) {
                Media md = mMedia.get(id.trim());
                if (md == null) {
                    return fail("job_image_ids", "One of your photos is missing. Please add it again.");
                }
                media.add(md);
            }
        }
        List<Pro> pros = new ArrayList<>();
        if (medium) {
            for (String id : r.t("selected_pros").split(",")) {
                if (id.isBlank()) {
                    continue;
                }
                Pro p = mCat.pros.get(parseLong(id));
                if (p == null || !matching(s.occupation, z).contains(p)) {
                    return fail("selected_pros", "One of the pros you chose is no longer available.");
                }
                pros.add(p);
            }
        }
        LocalDate date;
        try {
            date = LocalDate.parse(r.t("date"), DateTimeFormatter.ofPattern("MM/dd/yyyy"));
        } catch (RuntimeException e) {
            date = LocalDate.now().plusDays(2);
        }
        if (associate != null && !mUsers.containsKey(owner)) {
            String[] name = r.t("full_name").split("\\s+", 2);
            addSandboxUser(owner, name[0], name.length > 1 ? name[1] : "", r.p("phone"));
        }
        Job j = newJob(owner, s, z, r.t("details") + (blank(r.p("extra_details")) ? "" : "\n" + r.t("extra_details")),
                r.t("job_time_selector"), date);
        j.title = r.p("subtask_id") != null ? s.title : r.t("occupation_name");
        j.associate = associate;
        j.medium = medium;
        j.answers.putAll(answers);
        for (Media md : media) {
            md.jobId = j.id;
            j.media.add(md);
        }
        pros.forEach(p -> addBid(j, p, null));
        return ok("job_id", j.id);
    }

    Object upload(StandInServer.Req r, String rest) {
        // multipart/form-data: each part is "--boundary", CRLF, its header lines, a blank line and
        // its content, ended by the CRLF before the next delimiter; the last delimiter ends "--"
        String s = "\r\n" + new String(r.body, StandardCharsets.ISO_8859_1);
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(r.type);
        String delimiter = "\r\n--" + (b.find() ? b.group(1) : "xxxxxxxxxxxxxxxxx");
        String file = null, mime = "image/jpeg";
        for (int at = s.indexOf(delimiter), next; at >= 0 && !s.startsWith("--", at + delimiter.length()); at = next) {
            int head = at + delimiter.length() + 2, blank = s.indexOf("\r\n\r\n", head - 2);
            next = s.indexOf(delimiter, head);
            Matcher name = Pattern.compile("^Content-Disposition:\\s*form-data\\s*;.*?\\bname=\"([^\"]+)\"", Pattern.CASE_INSENSITIVE)
                    .matcher(blank < head ? "" : s.substring(head, blank));
            if (!s.startsWith("\r\n", head - 2) || next < 0 || blank > next || !name.find()) {
                throw new HttpError(400, "The multipart body is malformed.");
            }
            String headers = s.substring(head, blank), content = s.substring(blank + 4, next);
            if (headers.contains("filename=")) {
                Matcher type = Pattern.compile("Content-Type:\\s*([^\r\n;]+)", Pattern.CASE_INSENSITIVE).matcher(headers);
                file = content;
                mime = type.find() ? type.group(1).trim() : mime;
            } else {
                r.params.computeIfAbsent(name.group(1), k -> new ArrayList<>()).add(content);
            }
        }
        if (file == null) {
            throw new HttpError(400, "No file was uploaded.");
        }
        String jobId = rest.replaceAll("^/+", "").split("/")[0];
        jobId = jobId.isEmpty() ? r.p("job_id") : jobId;
        Job j = jobId == null ? null : found(job(r, jobId));
        Media md = new Media();
        md.id = id("m");
        md.mime = mime;
        md.bytes = file.getBytes(StandardCharsets.ISO_8859_1);
        if (md.bytes.length == 0) {
            throw new HttpError(400, "The file was empty.");
        }
        if (j != null) {
            md.jobId = j.id;
            j.media.add(md);
        }
        mMedia.put(md.id, md);
        return mediaJson(md);
    }

    Map<String, Object> mediaJson(Media md) {
        String url = mUrl + "/media/" + md.id + "." + md.mime.substring(md.mime.indexOf('/') + 1).replace("jpeg", "jpg");
        return m("id", md.id, "url", url, "thumbnail_url", md.video() ? img(md.id) : url,
                "file_type", md.video() ? "video" : "image", "job_id", md.jobId);
    }

    // ---------------------------------------------------------------- C: dashboard and job management

    private List<Bid> visible(Job j) {
        List<Bid> list = new ArrayList<>(j.bids);
        list.removeIf(b -> b.dismissed);
        return list;
    }

    private static String statusCode(Job j) {
        return j.canceled ? "C" : j.expired ? "E" : j.completed ? "D" : "O";
    }

    private String statusText(Job j) {
        int n = visible(j).size();
        return j.canceled ? "Canceled" : j.expired ? "Request Expired" : j.completed ? "Completed"
                : n == 0 ? "No responses yet" : n + (j.medium ? (n == 1 ? " pro selected" : " pros selected")
                : (n == 1 ? " response" : " responses"));
    }

    Object allJobs(StandInServer.Req r) {
        String p = need(r);
        List<Object> open = new ArrayList<>(), past = new ArrayList<>();
        List<Job> jobs = new ArrayList<>(mJobs.values());
        Collections.reverse(jobs);
        for (Job j : jobs) {
            if (owns(p, j)) {
                (statusCode(j).equals("O") ? open : past).add(m("job_id", j.id, "status", statusCode(j),
                        "job_title", j.title, "status_text", statusText(j),
                        "thumbnail_url", j.media.isEmpty() ? "" : mediaJson(j.media.get(0)).get("thumbnail_url"),
                        "bid_count", visible(j).size()));
            }
        }
        List<Object> sections = new ArrayList<>();
        if (!open.isEmpty()) {
            sections.add(m("section", "Open requests", "jobs", open));
        }
        if (!past.isEmpty()) {
            sections.add(m("section", "Past requests", "jobs", past));
        }
        return m("sections", sections);
    }

    Object jobDetails(StandInServer.Req r) {
        Job j = found(job(r, r.p("job_id")));
        List<Object> media = new ArrayList<>();
        j.media.forEach(md -> media.add(mediaJson(md)));
        return m("details", j.details, "occupation_name", j.occupation, "canceled", j.canceled, "completed", j.completed,
                "time_begin", j.begin, "time_end", j.end, "auction_type", j.timing, "state", j.zip.state(),
                "city", j.zip.city(), "zipcode", j.zip.zip(), "job_title", j.title, "media_items", media,
                "updates", j.updates, "status_text_long", j.canceled ? "Request Canceled" : j.expired ? "Request Expired"
                        : j.completed ? "Job Completed" : "Open: " + statusText(j),
                "location_in_launched_zips", j.zip.launched());
    }

    Object addNote(StandInServer.Req r, String jobId) {
        Job j = job(r, jobId);
        if (j == null) {
            return fail("job_id", "We couldn't find that request.");
        }
        if (blank(r.p("details"))) {
            return fail("details", "Please enter a note.");
        }
        j.updates.add(m("update_id", j.updates.size() + 1, "details", r.p("details"), "time_updated", now()));
        return ok("details", r.p("details"));
    }

    Object cancel(StandInServer.Req r, String jobId) {
        Job j = job(r, jobId);
        String reason = r.t("rejection_reason");
        if (j == null) {
            return "We couldn't find that request.";
        }
        if (j.canceled || j.expired || j.completed) {
            return j.canceled ? "This request has already been canceled." : "This request is already closed.";
        }
        if (reason.isEmpty()) {
            return "Please choose a reason for canceling.";
        }
        if (reason.equals("Something else") && blank(r.p("other"))) {
            return "Please tell us why you are canceling.";
        }
        j.canceled = true;
        j.cancelReason = reason + (blank(r.p("other")) ? "" : ": " + r.t("other"));
        return "ok";
    }

    // ---------------------------------------------------------------- D: responses and messages

    Bid addBid(Job j, Pro p, String summary) {
        Bid b = new Bid();
        b.id = String.valueOf(++mBidSeq);
        b.job = j;
        b.pro = p;
        b.awaiting = summary == null;
        b.summary = b.awaiting ? "Waiting for " + p.name + " to respond" : summary;
        b.messages.add(msg("next_steps", "rb", "Next steps", "", "", payload("sub_messages", List.of(
                sub("Get to know the pro", "Ask questions and share photos here.", "GET_TO_KNOW_TO_PRO"),
                sub("Get the job done", "Have the pro call you to set a time.", "GET_THE_JOB_DONE"),
                sub("Pay in the app", "Pay the pro safely when the job is done.", "PAY_THROUGH_DALVAZO")))));
        if (!b.awaiting) {
            estimate(b, summary);
        }
        j.bids.add(b);
        mBids.put(b.id, b);
        return b;
    }

    private void estimate(Bid b, String summary) {
        Matcher price = Pattern.compile("\\$([\\d,]+)").matcher(summary);
        b.price = price.find() ? Integer.valueOf(price.group(1).replace(",", "")) : null;
        b.summary = summary;
        b.awaiting = false;
        b.messages.add(0, msg("statement", "pro", "Estimate from " + b.pro.name, "", summary, payload("sub_messages",
                b.price == null ? List.of() : List.of(sub("Estimate", money(b.price), "")))));
    }

    String respond(String jobId, long proId, String summary) {
        Job j = mJobs.get(jobId);
        Pro p = mCat.pros.get(proId);
        if (j == null || p == null || blank(summary)) {
            throw new IllegalArgumentException("Unknown job or pro, or no summary");
        }
        if (j.canceled || j.expired) {
            throw new IllegalStateException("Request " + jobId + " is closed");
        }
        for (Bid b : j.bids) {
            if (b.pro == p) {
                if (!b.awaiting) {
                    throw new IllegalStateException("Pro " + proId + " already responded");
                }
                estimate(b, summary);
                return b.id;
            }
        }
        return addBid(j, p, summary).id;
    }

    private Map<String, Object> bestValue(Job j) {
        List<Bid> priced = new ArrayList<>(visible(j));
        priced.removeIf(b -> b.price == null);
        if (priced.size() < 2) {
            return null;
        }
        Bid best = Collections.min(priced, Comparator.comparingDouble(b -> b.price * (6.0 - b.pro.avgRating())));
        List<String> strengths = new ArrayList<>();
        if (priced.stream().allMatch(b -> b.price >= best.price)) {
            strengths.add("Lowest price");
        }
        if (priced.stream().allMatch(b -> b.pro.avgRating() <= best.pro.avgRating())) {
            strengths.add("Top rated");
        }
        if (priced.stream().allMatch(b -> distance(b.pro, j.zip) >= distance(best.pro, j.zip))) {
            strengths.add("Closest to you");
        }
        if (best.pro.background) {
            strengths.add("Background checked");
        }
        return m("bid_id", best.id, "strengths", strengths);
    }

    private Map<String, Object> estimator(Job j) {
        Subtask s = j.subtask;
        double mu = Math.log(s.median), sigma = s.sigma;
        String occ = s.occupation.toLowerCase(Locale.US);
        return m("estimate_occ_name", occ, "estimate_occ_name_plural", occ.endsWith("man") ? occ.replaceAll("man$", "men") : occ + "s",
                "highlight_points", List.of(Math.round(Math.exp(mu - 0.674 * sigma)), s.median, Math.round(Math.exp(mu + 0.674 * sigma))),
                "mu", mu, "sigma", sigma, "quote_count", s.quotes, "quote_text", s.title + " quotes",
                "reasonable_bid_range", List.of(Math.round(Math.exp(mu - 1.2816 * sigma)), Math.round(Math.exp(mu + 1.2816 * sigma))));
    }

    Object responses(StandInServer.Req r) {
        Job j = found(job(r, r.p("job_id")));
        List<Object> list = new ArrayList<>();
        for (Bid b : visible(j)) {
            list.add(m("bid_id", b.id, "connected", b.connected, "summary", b.summary, "canceled_by_provider", false,
                    "status", b.connected ? "Connected" : b.awaiting ? "Selected" : "New", "profile", proJson(b.pro, j.zip)));
        }
        User owner = mUsers.get(j.owner);
        return m("best_value", bestValue(j), "city", j.zip.city(), "state", j.zip.state(), "zipcode", j.zip.zip(),
                "promo_credit", owner.promo, "canceled", j.canceled, "rb_flow", j.medium ? "medium" : "standard",
                "responses", list, "price_estimator_data", estimator(j));
    }

    private int paid(Bid b) {
        return b.payments.stream().mapToInt(p -> p.amount).sum();
    }

    private double due(Bid b) {
        return Math.max(0, b.requested - paid(b));
    }

    Object responseDetails(StandInServer.Req r) {
        Bid b = found(bid(r, r.p("bid_id")));
        double due = due(b);
        boolean outside = due > MAX_PAYMENT;
        return m("connected", b.connected, "dismissible", !b.connected && !b.dismissed && !b.job.canceled,
                "requires_outside_payment", outside, "reviewable", b.review == null && !b.notHired,
                "amount_due", due, "amount_paid", paid(b), "max_allowed_payment", due > 0 ? due : MAX_PAYMENT,
                "payable", due > 0 && !outside, "has_payment", !b.payments.isEmpty(), "messages", b.messages,
                "cta_text", !b.connected ? "Have " + b.pro.name + " call me" : outside ? "I paid " + b.pro.name + " offline"
                        : due > 0 ? "Pay " + b.pro.name : "Call " + b.pro.name);
    }

    Object sendMessage(StandInServer.Req r, String bidId) {
        Bid b = bid(r, bidId);
        if (b == null) {
            return NO_BID;
        }
        List<Object> media = new ArrayList<>();
        for (String id : r.all("job_file_id")) {
            Media md = mMedia.get(id);
            if (md == null) {
                return fail("job_file_id", "One of your attachments is missing. Please add it again.");
            }
            md.jobId = b.job.id;
            media.add(mediaJson(md));
        }
        if (blank(r.p("message")) && media.isEmpty()) {
            return fail("message", "Please enter a message.");
        }
        b.messages.add(msg("message", "consumer", "", "", r.t("message"), payload("media", media)));
        return ok();
    }

    void proMessage(String bidId, String text) {
        Bid b = mBids.get(bidId);
        if (b == null || blank(text)) {
            throw new IllegalArgumentException("Unknown bid or empty text");
        }
        b.messages.add(msg("message", "pro", b.pro.name, "", text, payload()));
    }

    void requestReview(String bidId) {
        Bid b = mBids.get(bidId);
        if (b == null || b.review != null) {
            throw new IllegalArgumentException("Unknown or already reviewed bid " + bidId);
        }
        b.messages.add(msg("review_requested", "rb", "How did " + b.pro.name + " do?", "",
                "Tap here to review the pro.", payload()));
    }

    void requestPayment(String bidId, double amountDue) {
        Bid b = mBids.get(bidId);
        if (b == null || amountDue <= 0) {
            throw new IllegalArgumentException("Unknown bid or amount");
        }
        b.requested = paid(b) + amountDue;
        b.messages.add(msg("statement", "pro", "Invoice from " + b.pro.name, "", "Thanks for your business!",
                payload("sub_messages", List.of(sub("Amount due", money(amountDue), "PAY_THROUGH_DALVAZO")))));
    }

    Object callMe(StandInServer.Req r) {
        Bid b = bid(r, r.p("bid_id"));
        String phone = digits(r.p("phone"));
        if (b == null) {
            return NO_BID;
        }
        if (phone.length() != 10) {
            return fail("phone", "Please enter your 10 digit phone number");
        }
        if (blank(r.p("address"))) {
            return fail("address", "Please enter the address of where you need the work done");
        }
        if (b.job.canceled || b.job.expired) {
            return fail("bid_id", "This request is closed.");
        }
        User u = mUsers.get(b.job.owner);
        u.phone = phone;
        u.address = r.t("address");
        if (!b.connected) {
            b.connected = true;
            b.messages.add(msg("connected", "rb", "You're connected with " + b.pro.name, "",
                    b.pro.name + " will call you at " + phone.replaceAll("(\\d{3})(\\d{3})(\\d{4})", "($1) $2-$3")
                            + ". Tap here to call " + b.pro.owner + " at " + b.pro.phone + ".",
                    payload("phone_number", b.pro.phone)));
        }
        return ok();
    }

    Object dismiss(StandInServer.Req r) {
        Bid b = bid(r, r.p("bid_id"));
        if (b == null || b.dismissed) {
            return NO_BID;
        }
        if (blank(r.p("dismiss_reason"))) {
            return fail("dismiss_reason", "Please tell us why you are dismissing this response.");
        }
        if (b.connected) {
            return fail("bid_id", "You can't dismiss a pro you are connected with.");
        }
        b.dismissed = true;
        b.dismissReason = r.t("dismiss_reason");
        return ok();
    }

    // ---------------------------------------------------------------- E, F: reviews and surveys

    Object review(StandInServer.Req r) {
        Bid b = bid(r, r.p("bid_id"));
        int rating = amount(r.p("rating"));
        if (b == null) {
            return NO_BID;
        }
        if (rating < 1 || rating > 5) {
            return fail("rating", "Please choose a rating from 1 to 5 stars.");
        }
        if (b.review != null || b.notHired) {
            return fail("bid_id", "You have already left feedback for this pro.");
        }
        User u = mUsers.get(b.job.owner);
        String author = u.first.isEmpty() ? "A customer" : u.first + (u.last.isEmpty() ? "" : " " + u.last.charAt(0) + ".");
        b.review = m("author", author, "content", r.t("review"), "rating", rating, "date", now());
        b.pro.reviews.add(0, b.review);
        b.job.completed = true;
        b.messages.add(msg("review", "consumer", "Your review", "", r.t("review"), payload("rating", rating)));
        return ok();
    }

    Object survey(StandInServer.Req r, boolean hired) {
        Bid b = bid(r, r.p("bid_id"));
        if (b == null) {
            return NO_BID;
        }
        if (hired ? b.review == null : b.review != null || b.notHired) {
            return fail("bid_id", hired ? "Please rate the pro first." : "You have already left feedback for this pro.");
        }
        Map<String, String> answers = new LinkedHashMap<>();
        for (String key : (hired ? Catalogue.PRO_SURVEY : Catalogue.NOT_HIRED_SURVEY).keySet()) {
            String v = r.p(key);
            if (v != null && !v.matches("[01]")) {
                return fail(key, "Please answer with yes or no.");
            }
            if (v != null) {
                answers.put(key, v);
            }
        }
        b.survey = answers;
        if (!hired) {
            b.notHired = true;
            b.messages.add(msg("statement", "rb", "Thanks for your feedback", "",
                    "We'll share it with " + b.pro.name + " to help them improve.", payload()));
        }
        return ok();
    }

    Object proReviews(StandInServer.Req r) {
        Pro p = mCat.pros.get(parseLong(r.p("profile_id")));
        int offset = Math.max(0, amount(r.p("offset"))), count = amount(r.p("count"));
        List<Map<String, Object>> all = p == null ? List.of() : p.reviews;
        int from = Math.min(offset, all.size());
        return m("reviews", new ArrayList<>(all.subList(from, Math.min(all.size(), from + Math.max(0, count)))));
    }

    // ---------------------------------------------------------------- G: payments

    private Object payment(Bid b, int amount, String title, String note, List<Map<String, Object>> lines) {
        Payment p = new Payment();
        p.id = id("p");
        p.amount = amount;
        p.message = msg("payment", "consumer", title, "", note, payload("payment_id", p.id,
                "actions", new ArrayList<>(List.of("ISSUE_WITH_CHARGE")), "sub_messages", lines));
        b.payments.add(p);
        b.messages.add(p.message);
        return ok();
    }

    Object outsidePayment(StandInServer.Req r) {
        Bid b = bid(r, r.p("bid_id"));
        int amount = amount(r.p("amount"));
        String method = r.t("outside_payment");
        if (b == null) {
            return NO_BID;
        }
        if (amount <= 0) {
            return fail("amount", "Please provide a valid paid amount.");
        }
        if (method.isEmpty()) {
            return fail("outside_payment", "Please enter a valid payment method.");
        }
        String label = Map.of("CASH", "cash", "C_CARD", "credit card", "CHECK", "check", "OTHER", "other means")
                .getOrDefault(method, method);
        return payment(b, amount, "Payment recorded", r.t("note"), List.of(sub("Paid by " + label, money(amount), "")));
    }

    Object refund(StandInServer.Req r) {
        Bid b = bid(r, r.p("bid_id"));
        if (b == null) {
            return NO_BID;
        }
        Payment p = b.payments.stream().filter(x -> x.id.equals(r.p("payment_id"))).findFirst().orElse(null);
        if (p == null) {
            return fail("payment_id", "We couldn't find that payment.");
        }
        if (blank(r.p("reason"))) {
            return fail("reason", "Please tell us what went wrong.");
        }
        if (p.disputed) {
            return fail("payment_id", "You have already reported this payment.");
        }
        p.disputed = true;
        ((List<?>) ((Map<?, ?>) p.message.get("payload")).get("actions")).remove("ISSUE_WITH_CHARGE");
        b.messages.add(msg("statement", "rb", "We got your report", "", "We received your report about the "
                + money(p.amount) + " payment and will get back to you within 2 business days.", payload()));
        return ok();
    }

    private Map<String, Object> billing(User u) {
        return ok("cards", u.cards, "payment_threshold", PAYMENT_THRESHOLD, "promo_credit", u.promo);
    }

    Object cards(StandInServer.Req r) {
        return billing(needUser(r));
    }

    Object addCard(StandInServer.Req r) {
        User u = needUser(r);
        String number = digits(r.p("card_number"));
        int month = amount(r.p("exp_month")), year = amount(r.p("exp_year"));
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int d = number.charAt(number.length() - 1 - i) - '0';
            sum += i % 2 == 1 ? (d * 2 > 9 ? d * 2 - 9 : d * 2) : d;
        }
        if (number.length() < 13 || number.length() > 19 || sum % 10 != 0) {
            return fail("card_number", "Please check your card number.");
        }
        LocalDate today = LocalDate.now();
        if (month < 1 || month > 12 || year < today.getYear() || year == today.getYear() && month < today.getMonthValue()) {
            return fail("exp_month", "Please check the card's expiration date.");
        }
        if (!digits(r.p("cvv")).matches("\\d{3,4}")) {
            return fail("cvv", "Please check the card's security code.");
        }
        if (!r.t("zipcode").matches("\\d{5}")) {
            return fail("zipcode", "Please enter the card's 5 digit billing zip code.");
        }
        String brand = switch (number.charAt(0)) {
            case '4' -> "Visa";
            case '5' -> "MasterCard";
            case '3' -> "American Express";
            case '6' -> "Discover";
            default -> "Card";
        };
        u.cards.add(m("default", u.cards.isEmpty(), "description", brand + " ending in " + number.substring(number.length() - 4),
                "id", id("c")));
        return billing(u);
    }

    Object promo(StandInServer.Req r) {
        User u = needUser(r);
        String code = r.t("promo_code").toUpperCase(Locale.US);
        Integer value = Catalogue.PROMO_CODES.get(code);
        Map<String, Object> f = code.isEmpty() ? fail("promo_code", "Please enter your promo code before submitting")
                : value == null ? fail("promo_code", "That promo code isn't valid.")
                : u.codes.contains(code) ? fail("promo_code", "You have already used this promo code.") : null;
        if (f == null) {
            u.codes.add(code);
            u.promo += value;
            f = ok("value_added", value);
        } else {
            f.put("value_added", 0);
        }
        f.put("promotional_credit", u.promo);
        return f;
    }

    Object sendPayment(StandInServer.Req r) {
        Bid b = bid(r, r.p("bid_id"));
        if (b == null) {
            return NO_BID;
        }
        User u = mUsers.get(b.job.owner);
        Map<String, Object> card = u.cards.stream().filter(c -> c.get("id").equals(r.p("card_id"))).findFirst().orElse(null);
        int amount = amount(r.p("amount"));
        double due = due(b);
        if (card == null) {
            return fail("card_id", "Please choose a card.");
        }
        if (due <= 0) {
            return fail("amount", "There is no payment due to " + b.pro.name + ".");
        }
        if (amount < PAYMENT_THRESHOLD || amount > due) {
            return fail("amount", "Please enter an amount from " + money(PAYMENT_THRESHOLD) + " to " + money(due) + ".");
        }
        int credit = Math.min(u.promo, amount);
        u.promo -= credit;
        List<Map<String, Object>> lines = new ArrayList<>(List.of(sub("Amount", money(amount), "")));
        if (credit > 0) {
            lines.add(sub("Promo credit", "-" + money(credit), ""));
        }
        lines.add(sub("Charged to " + card.get("description"), money(amount - credit), ""));
        return payment(b, amount, "Payment sent", r.t("note"), lines);
    }

    // ---------------------------------------------------------------- H: other

    String faq() {
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>FAQ</title></head><body><h1>Frequently asked questions</h1>");
        for (String[] qa : Catalogue.FAQ) {
            html.append("<h3>").append(qa[0]).append("</h3><p>").append(qa[1]).append("</p>");
        }
        return html.append("<p><a href=\"http://www.servicehub.example/request_services\">Post a request</a></p>")
                .append("<p><a href=\"mailto:support@helpdesk.example\">Email support</a></p></body></html>").toString();
    }

    void setJobExpired(String jobId) {
        Job j = mJobs.get(jobId);
        if (j == null) {
            throw new IllegalArgumentException("Unknown job " + jobId);
        }
        j.expired = true;
    }

    static long parseLong(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (RuntimeException e) {
            return -1;
        }
    }
}
