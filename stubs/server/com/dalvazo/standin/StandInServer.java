/*
 * Stand-in for the app's API server (and Google's web calls under /maps/api/): the real services
 * can't be had here, so this small in-memory HTTP/1.1 server on 127.0.0.1 does their work. It is
 * written on a plain socket because the JDK's com.sun.net.httpserver rewrites a "Set-Cookie"
 * header name as "Set-cookie", which the app's SessionManager (it asks for "Set-Cookie" exactly)
 * would never store.
 */
package com.dalvazo.standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds its data in memory and routes every request under one lock on the shared State, so nothing
 * outlives stop() or a restart.
 */
public class StandInServer {

    static final class Req {
        final String method, path;
        final Map<String, List<String>> params = new LinkedHashMap<>();
        byte[] body = new byte[0];
        String type = "", session, cookieOut;

        Req(String method, String path) {
            this.method = method;
            this.path = path;
        }

        String p(String key) {
            List<String> v = params.get(key);
            return v == null ? null : v.get(0);
        }

        String t(String key) {
            String v = p(key);
            return v == null ? "" : v.trim();
        }

        List<String> all(String key) {
            return params.getOrDefault(key, List.of());
        }

        void parse(String encoded) {
            for (String pair : encoded.split("&")) {
                if (!pair.isEmpty()) {
                    int i = pair.indexOf('=');
                    params.computeIfAbsent(decode(i < 0 ? pair : pair.substring(0, i)), x -> new ArrayList<>())
                            .add(i < 0 ? "" : decode(pair.substring(i + 1)));
                }
            }
        }
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    static final class Reply {
        final int status;
        final String type, cookie;
        final byte[] body;

        Reply(int status, String type, byte[] body, String cookie) {
            this.status = status;
            this.type = type;
            this.body = body;
            this.cookie = cookie;
        }
    }

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final Pattern SESSION = Pattern.compile("sessionid=\"?([^\";\\s]+)");

    private final ServerSocket mSocket;
    private final ExecutorService mPool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "stand-in-server");
        t.setDaemon(true);
        return t;
    });
    private final State mState;
    private final Map<String, String> mLastBodies = new ConcurrentHashMap<>();
    private final Map<String, Integer> mHits = new ConcurrentHashMap<>();
    private volatile boolean mNoSurveyQuestions;

    private StandInServer(int port) throws IOException {
        mSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        mState = new State(url());
        mPool.execute(() -> {
            while (!mSocket.isClosed()) {
                try {
                    Socket s = mSocket.accept();
                    mPool.execute(() -> serve(s));
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        });
    }

    public static StandInServer start(int port) {
        try {
            return new StandInServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void main(String[] args) throws InterruptedException {
        StandInServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println(server.url());
        Thread.currentThread().join();
    }

    public void stop() {
        try {
            mSocket.close();
        } catch (IOException e) {
            // already closed
        }
        mPool.shutdownNow();
    }

    public String url() {
        return "http://127.0.0.1:" + mSocket.getLocalPort();
    }

    // ---------------------------------------------------------------- the other side of the app

    public void setAppBlock(boolean ready, String url) {
        synchronized (mState) {
            mState.mReady = ready;
            mState.mBlockUrl = url == null ? "" : url;
        }
    }

    public void setOutdatedApp(boolean outdated) {
        synchronized (mState) {
            mState.mOutdated = outdated;
        }
    }

    /** While set, both survey endpoints answer with no questions. */
    public void setNoSurveyQuestions(boolean none) {
        mNoSurveyQuestions = none;
    }

    /** Every session, of users and of store associates, becomes invalid. */
    public void expireSessions() {
        synchronized (mState) {
            mState.mSessions.clear();
        }
    }

    public void addFacebookUser(String accessToken, String firstName, String lastName, String email) {
        synchronized (mState) {
            mState.mFacebook.put(accessToken, new String[]{firstName, lastName, email.trim().toLowerCase(Locale.US)});
        }
    }

    /** An account opened in a store: no password; signing up with this email finishes it. No phone on file: any phone confirms. */
    public void addSandboxUser(String email, String firstName, String lastName) {
        addSandboxUser(email, firstName, lastName, null);
    }

    /** As above, with the phone the customer gave in the store, which sign-up must confirm. */
    public void addSandboxUser(String email, String firstName, String lastName, String phone) {
        synchronized (mState) {
            mState.addSandboxUser(email, firstName, lastName, phone);
        }
    }

    public void addAssociate(String storeId, String associateId, String name) {
        synchronized (mState) {
            mState.mAssociates.put(storeId + "/" + associateId, name);
        }
    }

    /** A held pro responds to a request; a "$123" in the summary is read as the estimate. Returns the bid id. */
    public String respond(String jobId, long proId, String summary) {
        synchronized (mState) {
            return mState.respond(jobId, proId, summary);
        }
    }

    public void proMessage(String bidId, String text) {
        synchronized (mState) {
            mState.proMessage(bidId, text);
        }
    }

    public void requestReview(String bidId) {
        synchronized (mState) {
            mState.requestReview(bidId);
        }
    }

    public void requestPayment(String bidId, double amountDue) {
        synchronized (mState) {
            mState.requestPayment(bidId, amountDue);
        }
    }

    public void setJobExpired(String jobId) {
        synchronized (mState) {
            mState.setJobExpired(jobId);
        }
    }

    public List<String> registeredDevices() {
        synchronized (mState) {
            return new ArrayList<>(mState.mDevices.keySet());
        }
    }

    /** Ids of the jobs a user owns, oldest first. */
    public List<String> jobIds(String username) {
        synchronized (mState) {
            List<String> ids = new ArrayList<>();
            mState.mJobs.values().stream().filter(j -> j.owner.equalsIgnoreCase(username)).forEach(j -> ids.add(j.id));
            return ids;
        }
    }

    /** How many requests a path (query strings left out) has received. */
    public int hits(String path) {
        return mHits.getOrDefault(path, 0);
    }

    /** The last request body received on a path (query strings left out), or null. */
    public String lastBody(String path) {
        return mLastBodies.get(path);
    }

    // ---------------------------------------------------------------- HTTP

    private void serve(Socket socket) {
        // Only one request is read per connection and the reply sends Connection: close, where
        // HTTP/1.1 keeps a connection open for further requests by default.
        try (socket) {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            String line = readLine(in);
            if (line == null || line.isEmpty()) {
                return;
            }
            String[] start = line.split(" ");
            int q = start[1].indexOf('?');
            Req r = new Req(start[0], decode((q < 0 ? start[1] : start[1].substring(0, q)).replace("+", "%2B")));
            if (q >= 0) {
                r.parse(start[1].substring(q + 1));
            }
            Map<String, String> headers = new HashMap<>();
            for (String h; (h = readLine(in)) != null && !h.isEmpty(); ) {
                int i = h.indexOf(':');
                // A header sent more than once keeps only its last value here, while HTTP lets
                // repeated fields be combined into one list.
                headers.put(h.substring(0, i).trim().toLowerCase(Locale.US), h.substring(i + 1).trim());
            }
            if ("chunked".equalsIgnoreCase(headers.get("transfer-encoding"))) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                for (int n; (n = Integer.parseInt(readLine(in).split(";")[0].trim(), 16)) > 0; readLine(in)) {
                    body.write(in.readNBytes(n));
                }
                for (String t; (t = readLine(in)) != null && !t.isEmpty(); ) {
                    // trailers
                }
                r.body = body.toByteArray();
            } else {
                r.body = in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
            }
            r.type = headers.getOrDefault("content-type", "");
            if (!r.type.startsWith("multipart/")) {
                r.parse(new String(r.body, StandardCharsets.UTF_8));
            }
            Matcher cookie = SESSION.matcher(headers.getOrDefault("cookie", ""));
            r.session = cookie.find() ? cookie.group(1) : null;
            mHits.merge(r.path, 1, Integer::sum);
            if (r.body.length > 0) {
                mLastBodies.put(r.path, new String(r.body, StandardCharsets.UTF_8));
            }
            write(socket.getOutputStream(), handle(r));
        } catch (IOException | RuntimeException e) {
            // a broken connection ends only this exchange
        }
    }

    private Reply handle(Req r) {
        try {
            Object o;
            synchronized (mState) {
                o = route(r);
            }
            if (o instanceof Reply) {
                return (Reply) o;
            }
            if (o instanceof String) {
                String s = (String) o;
                return new Reply(200, (s.startsWith("<!DOCTYPE") ? "text/html" : "text/plain") + "; charset=utf-8",
                        s.getBytes(StandardCharsets.UTF_8), null);
            }
            return new Reply(200, "application/json; charset=utf-8", GSON.toJson(o).getBytes(StandardCharsets.UTF_8), r.cookieOut);
        } catch (State.HttpError e) {
            return new Reply(e.status, "application/json; charset=utf-8",
                    GSON.toJson(Catalogue.m("success", false, "error", e.getMessage())).getBytes(StandardCharsets.UTF_8), null);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return new Reply(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8), null);
        }
    }

    private Object route(Req r) {
        State s = mState;
        String p = r.path;
        if (p.startsWith("/maps/api/")) {
            return Google.handle(r, s.mCat);
        }
        if (p.startsWith("/img/") && p.endsWith(".png")) {
            return new Reply(200, "image/png", Google.png(96, 96, java.awt.Color.HSBtoRGB(
                    (p.hashCode() & 0xffff) / 65535f, 0.5f, 0.75f)), null);
        }
        if (p.startsWith("/media/")) {
            State.Media md = s.mMedia.get(p.substring(7).replaceAll("\\..*", ""));
            if (md == null) {
                throw new State.HttpError(404, "No such file");
            }
            return new Reply(200, md.mime, md.bytes, null);
        }
        if (p.startsWith("/jobsdone/upload_job_image")) {
            return s.upload(r, p.substring(26));
        }
        if (p.startsWith("/jobsdone/add_job_update/")) {
            return s.addNote(r, segment(p, 25));
        }
        if (p.startsWith("/jobsdone/cancel_op/")) {
            return s.cancel(r, segment(p, 20));
        }
        if (p.startsWith("/jobsdone/private_mesg/")) {
            return s.sendMessage(r, segment(p, 23));
        }
        switch (p) {
            case "/api/v2/legacy-consumerapp/": return s.appBlock();
            case "/rpc/whoami": return s.whoAmI(r);
            case "/rpc/signup": return s.signup(r);
            case "/rpc/login": return s.login(r);
            case "/accounts/check_sandbox_user/": return s.checkSandbox(r);
            case "/home/signup_with_fb_access_key": return s.facebook(r);
            case "/rpc/logout": return s.logout(r);
            case "/m/android/device/register": return s.register(r);
            case "/m/android/device/unregister": return s.unregister(r);
            case "/rpc/password_reset": return s.passwordReset(r);
            case "/m/consumer/is_outdated_app": return s.outdated(r);
            case "/m/consumer/validate_associate_and_store_id": return s.associate(r);
            case "/jobsdone/rpc/search_subtasks": return s.search(r);
            case "/m/consumer/check_if_launched_zip": return s.checkZip(r);
            case "/jobsdone/rpc/search_thd_pro": return s.thd(r);
            case "/jobsdone/rpc/get_core_occs_and_verticals": return s.coreOccupations();
            case "/jobsdone/suggest_job": return s.suggest(r);
            case "/m/consumer/get_matched_pros": return s.matchedPros(r);
            case "/m/consumer/create_job": return s.createJob(r, false);
            case "/m/consumer/create_rbmedium_job": return s.createJob(r, true);
            case "/m/consumer/get_all_jobs": return s.allJobs(r);
            case "/m/consumer/get_job_details": return s.jobDetails(r);
            case "/m/consumer/get_responses": return s.responses(r);
            case "/m/consumer/get_response_details": return s.responseDetails(r);
            case "/jobsdone/call-me/": return s.callMe(r);
            case "/jobsdone/rpc/dismiss-bid": return s.dismiss(r);
            case "/jobsdone/job-review": return s.review(r);
            case "/jobsdone/rpc/get-pro-survey": return mNoSurveyQuestions ? Map.of() : Catalogue.PRO_SURVEY;
            case "/jobsdone/rpc/get-pro-not-hired-survey": return mNoSurveyQuestions ? Map.of() : Catalogue.NOT_HIRED_SURVEY;
            case "/jobsdone/job-review-additional": return s.survey(r, true);
            case "/jobsdone/not-hired-feedback": return s.survey(r, false);
            case "/jobsdone/rpc/get_pro_reviews": return s.proReviews(r);
            case "/m/consumer/record_outside_payment": return s.outsidePayment(r);
            case "/invoice/request-refund/": return s.refund(r);
            case "/payment/credit_card/get_all/": return s.cards(r);
            case "/payment/credit_card/add/": return s.addCard(r);
            case "/m/consumer/send_payment": return s.sendPayment(r);
            case "/m/consumer/add_promo_credit": return s.promo(r);
            case "/about/faq/": return s.faq();
            default: throw new State.HttpError(404, "No such page: " + p);
        }
    }

    private static String segment(String path, int from) {
        return path.substring(from).replaceAll("/+$", "");
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') {
                sb.append((char) c);
            }
        }
        return c == -1 && sb.length() == 0 ? null : sb.toString();
    }

    private static void write(OutputStream out, Reply reply) throws IOException {
        String reason = switch (reply.status) {
            case 200 -> "OK";
            case 400 -> "Bad Request";
            case 401 -> "Unauthorized";
            case 404 -> "Not Found";
            default -> "Internal Server Error";
        };
        String head = "HTTP/1.1 " + reply.status + " " + reason + "\r\nContent-Type: " + reply.type
                + "\r\nContent-Length: " + reply.body.length + "\r\nCache-Control: no-cache\r\nConnection: close\r\n"
                + (reply.cookie == null ? "" : "Set-Cookie: sessionid=" + reply.cookie + "; Path=/\r\n") + "\r\n";
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
        out.write(reply.body);
        out.flush();
    }
}
