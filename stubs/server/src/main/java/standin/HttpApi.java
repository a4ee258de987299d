// Stand-in for the app's server: the HTTP(S) endpoints the app calls (discovery, server info, sign-up, SMS code, password reset, files).
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/** The app's HTTP endpoints, answered from the server's state; JSON written by hand. */
public final class HttpApi {
    /** A pending sign-up or password reset: reqid -> phone and the code sent to it. */
    static final class Request {
        String phone;
        String code;
        /** true once the code was checked (register_verify_smscode): the sign-up may be sent. */
        boolean verified;
        /** A password reset's (reset_pwd_req), whose phone is an account's. */
        boolean reset;
    }

    private final State state;
    private final Map<String, Request> requests = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    /** When the settings were read (ms). */
    private final long started = System.currentTimeMillis();
    int xmppPort;
    int httpPort;
    int httpsPort;

    HttpApi(State state) {
        this.state = state;
    }

    /** Registers every endpoint on the server (the plain and the TLS one serve the same). */
    void install(HttpServer server) {
        server.createContext("/", this::serve);
    }

    private void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = params(ex);
            Log.log("HTTP " + ex.getRequestMethod() + " " + path + " " + q.keySet());
            switch (path) {
                case "/speed_test":
                case "/app/detect":
                    reply(ex, 204, null);
                    return;
                case "/discovery":
                    discovery(ex, q.getOrDefault("serverId", ""));
                    return;
                case "/app/discovery_nodes":
                    json(ex, "{\"code\":200,\"message\":\"\",\"data\":[{\"nodeId\":\"standin-node\",\"nodeParentId\":\"0\",\"nodeType\":\"loadBalance\","
                            + "\"nodeName\":\"stand-in\",\"nodeIp\":\"127.0.0.1\",\"nodePort\":\"" + httpPort + "/" + httpsPort + "\",\"nodeLocation\":\"CN\","
                            + "\"dataValid\":1,\"discoveryServerNodePort\":{\"http\":\"" + httpsPort + "\",\"https\":\"" + httpsPort + "\"}}]}");
                    return;
                case "/app/get_server_https":
                    serverInfo(ex, header(ex, "X-AK-Server-ID"));
                    return;
                case "/app/server_list":
                    serverList(ex, q.getOrDefault("server_id", ""));
                    return;
                case "/app/get_username":
                    userName(ex, q);
                    return;
                case "/app/applyuser":
                    json(ex, "GET".equals(ex.getRequestMethod()) || !q.containsKey("reqid") ? sendCode(q.get("phonenumber"), true) : signUp(q));
                    return;
                case "/app/box/member":
                    json(ex, boxMember(boxCaller(ex, q), q));
                    return;
                case "/app/feedback":
                    json(ex, feedback(state.findAccount(header(ex, "X-Access-Token")), q));
                    return;
                case "/app/complain":
                    json(ex, complain(ex));
                    return;
                case "/qiniu/upload":
                    json(ex, formUpload(ex));
                    return;
                case "/app/register_verify_smscode":
                    json(ex, verifySignUp(q));
                    return;
                case "/app/reset_pwd_req":
                    json(ex, q.containsKey("phonenumber") ? resetRequest(q) : newRequest());
                    return;
                case "/app/reset_pwd_submit":
                    json(ex, resetSubmit(q));
                    return;
                case "/app/workflow/definitions":
                    json(ex, workflows(q.get("md5")));
                    return;
                case "/app/workflow/create":
                    json(ex, workflowCreate(state.findAccount(header(ex, "X-Access-Token")), q));
                    return;
                case "/app/workflow/approvals":
                    json(ex, approvals(state.findAccount(header(ex, "X-Access-Token")), q));
                    return;
                case "/app/workflow/detail":
                    json(ex, workflowDetail(state.findAccount(header(ex, "X-Access-Token")), q.getOrDefault("workflowid", "")));
                    return;
                case "/app/workflow/operate":
                    json(ex, workflowOperate(state.findAccount(header(ex, "X-Access-Token")), q));
                    return;
                case "/app/update_role":
                    json(ex, updateRole(q.getOrDefault("current_version", "")));
                    return;
                case "/app/update_file":
                    updateFile(ex);
                    return;
                case "/app/get_auth_info":
                    // the licence side of the OSS center: the stand-in holds no licence, so it always refuses
                    json(ex, "{\"returnCode\":403,\"description\":\"no licence on this server\"}");
                    return;
                case "/app/system_fraud_tip":
                    json(ex, fraudTip());
                    return;
                case "/app/publish_url":
                    json(ex, publishUrl(state.findAccount(header(ex, "X-Access-Token")), header(ex, "Host"), q));
                    return;
                case "/app/seaweedfsdownload":
                    download(ex, q.getOrDefault("fid", ""));
                    return;
                default:
                    if (path.startsWith("/app/box/other/")) {
                        json(ex, otherBox(path.substring(15), boxCaller(ex, q), q));
                        return;
                    }
                    if (path.startsWith("/files/")) {
                        files(ex, path.substring(7));
                        return;
                    }
                    json(ex, 404, result(404, "no such endpoint: " + path));
            }
        } catch (Exception e) {
            Log.log("HTTP error: " + e);
            json(ex, 500, result(500, String.valueOf(e.getMessage())));
        } finally {
            ex.close();
        }
    }

    // ---- discovery: node -> instance (access entries) -> server ----

    private boolean knownServer(String id) {
        return id.equals(state.settings.getProperty("server.id", "standin")) || id.equals(state.domain);
    }

    private void discovery(HttpExchange ex, String serverId) throws IOException {
        if (!serverId.isEmpty() && !knownServer(serverId)) { // no id: a probe of the service, answered with its server
            json(ex, result(300004, "server not found: " + serverId));
            return;
        }
        String id = state.settings.getProperty("server.id", "standin");
        String net = "{\"server_id\":" + q(id) + ",\"net_type\":\"public\",\"node_type\":\"access\",\"location\":\"CN\",\"node_id\":\"local-1\","
                + "\"public_ip\":\"127.0.0.1\",\"discovery_port\":\"" + httpsPort + "\",\"detect_port\":\"" + httpsPort + "\","
                + "\"online_status\":\"online\",\"use_status\":\"use\",\"is_default\":true}";
        ex.getResponseHeaders().add("X-AK-Loc", "CN");
        ex.getResponseHeaders().add("X-AK-Geo", "CN");
        ex.getResponseHeaders().add("X-AK-IP", ex.getRemoteAddress().getAddress().getHostAddress());
        json(ex, "{\"return_code\":0,\"description\":\"\",\"return_ob\":{\"server_id\":" + q(id) + ",\"server_net_info\":[" + net + "]}}");
    }

    private void serverInfo(HttpExchange ex, String serverId) throws IOException {
        if (serverId != null && !serverId.isEmpty() && !knownServer(serverId)) {
            json(ex, 404, result(404, "server not found: " + serverId));
            return;
        }
        json(ex, serverJson());
    }

    String serverJson() {
        String id = state.settings.getProperty("server.id", "standin");
        return "{\"enterpriseId\":" + q(id) + ",\"enterpriseName\":" + q(state.settings.getProperty("server.name", "Stand-in"))
                + ",\"xmppDomain\":" + q(state.domain) + ",\"xmppIP\":\"127.0.0.1\",\"xmppPort\":" + xmppPort
                + ",\"appSrvHost\":\"127.0.0.1\",\"appSrvPort\":" + httpsPort + ",\"svrUrltype\":\"https://\""
                + ",\"cloudFS\":\"seaweedfs\",\"providerName\":\"stand-in\",\"file_encrypt_ver\":0,\"support_feedback\":false}";
    }

    private void serverList(HttpExchange ex, String serverId) throws IOException {
        if (!knownServer(serverId)) {
            json(ex, "{\"return_code\":404,\"message\":" + q("server not found: " + serverId) + "}");
            return;
        }
        json(ex, "{\"return_code\":0,\"message\":\"\",\"current_server\":" + q(serverId) + ",\"main\":" + q(serverId) + ",\"acceleration_server\":[]}");
    }

    /** The account name behind a login key (phone, id or name), checked with its password when one is given. */
    private void userName(HttpExchange ex, Map<String, String> q) throws IOException {
        State.Account a = null;
        for (String key : new String[]{"phonenumber", "phone", "akeyid", "username", "key", "account"}) {
            if (a == null) a = state.findAccount(q.get(key));
        }
        String pwd = q.containsKey("passwd") ? q.get("passwd") : q.get("password");
        if (a == null || (pwd != null && !pwd.equals(a.password) && !pwd.equals(a.md5Password()))) {
            json(ex, "{\"code\":" + (a == null ? 404 : 401) + ",\"success\":false,\"message\":" + q(a == null ? "user not found" : "wrong password") + "}");
            return;
        }
        json(ex, "{\"code\":0,\"success\":true,\"message\":\"\",\"username\":" + q(a.name) + "}");
    }

    /**
     * The workflow definitions (approval forms) of the settings (workflow.<id>), as the app's
     * WorkflowData reads them; isSame tells whether the client's md5 is that of the current list.
     */
    private String workflows(String clientMd5) {
        StringBuilder sb = new StringBuilder("[");
        for (String key : new java.util.TreeSet<>(state.settings.stringPropertyNames())) {
            if (!key.startsWith("workflow.")) continue;
            String[] parts = state.settings.getProperty(key).split(";");
            StringBuilder fields = new StringBuilder();
            for (int i = 1; i < parts.length; i++) {
                String[] f = (parts[i].trim() + "::::").split(":", -1);
                if (f[0].isEmpty()) continue;
                if (fields.length() > 0) fields.append(',');
                fields.append(q(f[0])).append(":{\"id\":").append(q(f[0])).append(",\"type\":").append(q(f[1])).append(",\"name\":").append(q(f[2]))
                        .append(",\"isRequired\":").append("required".equals(f[3])).append(",\"isInList\":true");
                if (!f[4].isEmpty()) {
                    fields.append(",\"values\":[");
                    String[] values = f[4].split("/");
                    for (int v = 0; v < values.length; v++) fields.append(v == 0 ? "" : ",").append(q(values[v]));
                    fields.append(']');
                }
                fields.append('}');
            }
            if (sb.length() > 1) sb.append(',');
            sb.append("{\"id\":").append(q(key.substring(9))).append(",\"name\":").append(q(parts[0].trim())).append(",\"fields\":{").append(fields).append("}}");
        }
        String list = sb.append(']').toString();
        String md5 = State.md5Hex(list);
        return "{\"returnCode\":0,\"description\":\"\",\"isSame\":" + md5.equals(clientMd5) + ",\"resultMd5\":" + q(md5)
                + ",\"workflowList\":" + list + "}";
    }

    // ---- workflows (approvals); the user is the account of the X-Access-Token given at sign-in ----

    /**
     * A workflow of a definition (workflow.<id>) with the form as sent: the names in its user
     * fields approve (in turn for sequence/serial, all for parallel), those in a field "cc" get a copy.
     */
    private synchronized String workflowCreate(State.Account me, Map<String, String> q) {
        if (me == null) return returnCode(401, "not signed in");
        String define = q.getOrDefault("workflowdefineid", "");
        String spec = state.settings.getProperty("workflow." + define);
        if (spec == null) return returnCode(404, "no such workflow: " + define);
        State.Workflow w = new State.Workflow();
        try {
            w.data = com.google.gson.JsonParser.parseString(q.getOrDefault("data", "")).getAsJsonObject();
        } catch (RuntimeException e) {
            return returnCode(400, "the data is no JSON object");
        }
        for (String part : spec.split(";")) {
            String[] f = (part.trim() + "::").split(":", -1);
            com.google.gson.JsonElement names = w.data.get(f[0]);
            if (!"user".equals(f[1]) || names == null || !(names.isJsonArray() || names.isJsonPrimitive())) continue;
            // a field of one user holds the name, of several an array of names
            for (com.google.gson.JsonElement n : names.isJsonArray() ? names.getAsJsonArray() : java.util.List.of(names)) {
                if (!state.accounts.containsKey(n.getAsString())) return returnCode(404, "no such user: " + n.getAsString());
                ("cc".equals(f[0]) ? w.cc : w.approvers).add(n.getAsString());
            }
        }
        if (w.approvers.isEmpty()) return returnCode(400, "no approver");
        w.id = String.valueOf(state.workflows.size() + 1);
        w.defineId = define;
        w.author = me.name;
        w.approveType = q.getOrDefault("approvetype", "sequence");
        w.pending.addAll(w.approvers);
        step(w, me.name, "create");
        state.workflows.add(w);
        Log.log("workflow " + w.id + " (" + define + ") by " + me.name + ", approvers " + w.approvers + ", cc " + w.cc);
        return "{\"returnCode\":0,\"description\":\"\",\"workflowid\":" + q(w.id) + "}";
    }

    /** Whether the user may accept or reject the workflow now. */
    private static boolean mayApprove(State.Workflow w, String user) {
        return "processing".equals(w.status) && w.pending.contains(user) && ("parallel".equals(w.approveType) || w.pending.get(0).equals(user));
    }

    /** Adds a step done now; nextoperator is the approver whose turn is next while it is processing. */
    private static void step(State.Workflow w, String operator, String operate) {
        w.updateTime = System.currentTimeMillis();
        Map<String, String> r = new LinkedHashMap<>();
        r.put("operator", operator);
        r.put("nextoperator", "processing".equals(w.status) && !w.pending.isEmpty() ? w.pending.get(0) : "");
        r.put("operate", operate);
        r.put("operatetime", String.valueOf(w.updateTime));
        r.put("reason", "");
        r.put("signatureImgKey", "");
        w.opRecord.add(r);
    }

    /** One page (page_size after last_id, newest first) of the workflows of a type, with their count. */
    private String approvals(State.Account me, Map<String, String> q) {
        if (me == null) return returnCode(401, "not signed in");
        String type = q.getOrDefault("type", "");
        java.util.List<State.Workflow> list = new java.util.ArrayList<>();
        for (State.Workflow w : state.workflows) {
            boolean in;
            switch (type) {
                case "created": in = w.author.equals(me.name); break;
                case "my_approval": in = w.approvers.contains(me.name); break;
                case "cced": in = w.cc.contains(me.name); break;
                case "processing": in = mayApprove(w, me.name); break;
                default: return returnCode(400, "unknown list type: " + type);
            }
            if (in) list.add(0, w);
        }
        int from = 0;
        for (int i = 0; i < list.size(); i++) if (list.get(i).id.equals(q.get("last_id"))) from = i + 1;
        int size = q.containsKey("page_size") ? Integer.parseInt(q.get("page_size")) : 10;
        com.google.gson.JsonArray page = new com.google.gson.JsonArray();
        for (State.Workflow w : list.subList(from, Math.min(list.size(), from + size))) page.add(workflowJson(w, false));
        return "{\"returnCode\":0,\"description\":\"\",\"count\":" + list.size() + ",\"workflowlist\":" + page + "}";
    }

    /** A workflow as the list (and, with its copies and steps, the detail) reads it. */
    private static com.google.gson.JsonObject workflowJson(State.Workflow w, boolean detail) {
        com.google.gson.JsonObject o = new com.google.gson.JsonObject();
        o.addProperty("workflowid", w.id);
        o.addProperty("workflowdefineid", w.defineId);
        o.addProperty("author", w.author);
        o.addProperty("status", w.status);
        o.addProperty("updateTime", w.updateTime);
        o.add("data", w.data);
        if (detail) {
            com.google.gson.Gson gson = new com.google.gson.Gson();
            o.add("cc", gson.toJsonTree(w.cc));
            o.add("opRecord", gson.toJsonTree(w.opRecord));
        }
        return o;
    }

    private State.Workflow workflow(String id) {
        for (State.Workflow w : state.workflows) if (w.id.equals(id)) return w;
        return null;
    }

    /** One workflow, for its author, approvers and copies. */
    private String workflowDetail(State.Account me, String id) {
        if (me == null) return returnCode(401, "not signed in");
        State.Workflow w = workflow(id);
        if (w == null) return returnCode(404, "no such workflow: " + id);
        if (!w.author.equals(me.name) && !w.approvers.contains(me.name) && !w.cc.contains(me.name)) return returnCode(403, "not your workflow");
        return "{\"returnCode\":0,\"description\":\"\",\"workflow\":" + workflowJson(w, true) + "}";
    }

    /** accept / reject by the approver whose turn it is, cancel by the author, while it is processing. */
    private String workflowOperate(State.Account me, Map<String, String> q) {
        if (me == null) return returnCode(401, "not signed in");
        State.Workflow w = workflow(q.getOrDefault("workflowid", ""));
        if (w == null) return returnCode(404, "no such workflow: " + q.get("workflowid"));
        String op = q.getOrDefault("operate", "");
        synchronized (w) {
            if (!"processing".equals(w.status)) return returnCode(403, "the workflow is " + w.status);
            if ("cancel".equals(op)) {
                if (!w.author.equals(me.name)) return returnCode(403, "only the applicant cancels it");
                w.status = "canceled";
            } else if ("accept".equals(op) || "reject".equals(op)) {
                if (!mayApprove(w, me.name)) return returnCode(403, "not yours to approve now");
                w.pending.remove(me.name);
                if ("reject".equals(op)) w.status = "rejected";
                else if (w.pending.isEmpty()) w.status = "accepted";
            } else {
                return returnCode(400, "unknown operation: " + op);
            }
            step(w, me.name, op);
        }
        Log.log("workflow " + w.id + ": " + op + " by " + me.name + ", now " + w.status);
        return returnCode(0, "");
    }

    /** The newest version (update.version): offered (upgrade 1) to a client of an older one, with its file. */
    private String updateRole(String current) {
        String latest = state.settings.getProperty("update.version", "");
        boolean newer = !latest.isEmpty() && compareVersions(latest, current) > 0;
        return "{\"returnCode\":0,\"description\":\"\",\"updateBean\":{\"upgrade\":" + (newer ? 1 : 0) + ",\"targetVersion\":" + q(latest)
                + ",\"lastVersion\":" + q(latest) + ",\"url\":" + q("https://127.0.0.1:" + httpsPort + "/app/update_file")
                + ",\"description\":" + q(state.settings.getProperty("update.description", "")) + ",\"upgradeStrategyId\":1}}";
    }

    /** Dotted versions compared part by part as numbers. */
    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int l = i < x.length ? parseOr0(x[i]) : 0, r = i < y.length ? parseOr0(y[i]) : 0;
            if (l != r) return Integer.compare(l, r);
        }
        return 0;
    }

    private static int parseOr0(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The file of the newest version (update.file, relative to the settings' folder). */
    private void updateFile(HttpExchange ex) throws IOException {
        java.io.File f = new java.io.File(state.settings.getProperty("update.file", ""));
        if (!f.isAbsolute()) f = new java.io.File(state.settings.getProperty("settings.dir", "."), f.getPath());
        if (!f.isFile()) {
            json(ex, 404, result(404, "no update file"));
            return;
        }
        ex.getResponseHeaders().add("Content-Type", "application/vnd.android.package-archive");
        reply(ex, 200, java.nio.file.Files.readAllBytes(f.toPath()));
    }

    // ---- sign-up and password reset (the SMS code goes to the log) ----

    private String newRequest() {
        String reqid = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
        requests.put(reqid, new Request());
        return "{\"return_code\":0,\"description\":\"\",\"reqid\":" + q(reqid) + "}";
    }

    private String sendCode(String phone, boolean signUp) {
        if (phone == null || phone.isEmpty()) return result(400, "phone number missing");
        State.Account existing = state.findAccount(phone);
        if (signUp && existing != null) return result(409, "phone number already registered");
        if (!signUp && existing == null) return result(404, "user not found");
        String reqid = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
        requests.put(reqid, codeFor(phone));
        return "{\"return_code\":0,\"description\":\"\",\"reqid\":" + q(reqid) + "}";
    }

    private Request codeFor(String phone) {
        Request r = new Request();
        r.phone = phone;
        r.code = String.format("%06d", random.nextInt(1000000));
        Log.log("SMS code for " + phone + ": " + r.code);
        return r;
    }

    /** The SMS code of a sign-up or a password reset checked; the account is made by the sign-up itself (signUp). */
    private String verifySignUp(Map<String, String> q) {
        Request r = requests.get(q.getOrDefault("reqid", ""));
        if (r == null || r.code == null || !r.code.equals(q.get("smscode"))) return result(401, "wrong verification code");
        if (!r.reset && state.findAccount(r.phone) != null) return result(409, "phone number already registered");
        r.verified = true;
        return result(0, "");
    }

    /** The sign-up of a checked request: the account with the chosen password and name, on the request's phone. */
    private String signUp(Map<String, String> q) {
        Request r = requests.get(q.get("reqid"));
        if (r == null || !r.verified) return result(401, "verification code not checked");
        if (state.findAccount(r.phone) != null) return result(409, "phone number already registered");
        String password = q.getOrDefault("password", "");
        if (password.isEmpty() || "null".equals(password)) return result(400, "password missing");
        String name = q.getOrDefault("username", "");
        if (name.isEmpty() || "null".equals(name)) name = "u" + r.phone;
        if (state.accounts.containsKey(name)) return result(409, "user name taken: " + name);
        String nickname = q.getOrDefault("name", "");
        state.addAccount(name, password, "null".equals(nickname) ? "" : nickname, r.phone);
        requests.remove(q.get("reqid"));
        Log.log("registered " + name + " (" + r.phone + ")");
        return "{\"return_code\":0,\"description\":\"\",\"username\":" + q(name) + "}";
    }

    // ---- complaints and form uploads (multipart) ----

    /** A complaint with its pictures (FileData parts), kept for the complainant under "<user>:<target>". */
    private String complain(HttpExchange ex) throws IOException {
        Map<String, String> fields = new LinkedHashMap<>();
        Map<String, byte[]> files = new LinkedHashMap<>();
        multipart(ex, fields, files);
        // the complainant: by the access token when the app has one, else by the id it sends (akeyid)
        State.Account me = state.findAccount(header(ex, "X-Access-Token"));
        if (me == null) me = accountById(fields.get("akeyid"));
        if (me == null) return "{\"returnCode\":401,\"description\":\"not signed in\"}";
        String target = fields.getOrDefault("target_id", "");
        if (target.isEmpty()) return "{\"returnCode\":400,\"description\":\"no target\"}";
        if (files.isEmpty()) return "{\"returnCode\":400,\"description\":\"no picture\"}";
        State.Complaint c = new State.Complaint();
        c.id = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
        c.key = me.name + ":" + target;
        c.type = fields.getOrDefault("complain_type", "");
        c.content = fields.getOrDefault("content", "");
        c.time = System.currentTimeMillis();
        for (Map.Entry<String, byte[]> f : files.entrySet()) {
            String key = "complain/" + c.id + "/" + f.getKey();
            state.files.put(key, f.getValue());
            c.images.add(key);
        }
        me.complaints.add(c);
        Log.log("complaint " + c.id + " by " + me.name + " about " + fields.get("target_type") + " " + target + ": " + c.type);
        return "{\"returnCode\":0,\"description\":\"\"}";
    }

    /** The form upload of a file (token, key, file), stored under /files/<key> as the other uploads. */
    private String formUpload(HttpExchange ex) throws IOException {
        Map<String, String> fields = new LinkedHashMap<>();
        Map<String, byte[]> files = new LinkedHashMap<>();
        multipart(ex, fields, files);
        String user = state.uploadTokens.get(fields.getOrDefault("token", ""));
        if (user == null) return result(401, "bad upload token");
        if (files.isEmpty()) return result(400, "no file");
        String key = fields.getOrDefault("key", files.keySet().iterator().next());
        byte[] data = files.values().iterator().next();
        state.files.put(key, data);
        state.fileOwners.put(key, user);
        return "{\"key\":" + q(key) + ",\"hash\":" + q(State.md5Hex(new String(data, StandardCharsets.ISO_8859_1))) + ",\"fsize\":" + data.length + "}";
    }

    private State.Account accountById(String id) {
        if (id == null || id.isEmpty()) return null;
        for (State.Account a : state.accounts.values()) if (id.equals(a.settings.getOrDefault("akeyid", a.name))) return a;
        return null;
    }

    /** The parts of a multipart/form-data body: plain fields, and files by their file name. */
    private static void multipart(HttpExchange ex, Map<String, String> fields, Map<String, byte[]> files) throws IOException {
        String type = header(ex, "Content-Type");
        int b = type.indexOf("boundary=");
        if (b < 0) return;
        String boundary = "--" + type.substring(b + 9).replace("\"", "").split(";")[0].trim();
        String body = new String(readAll(ex.getRequestBody()), StandardCharsets.ISO_8859_1);
        for (String part : body.split(java.util.regex.Pattern.quote(boundary))) {
            int end = part.indexOf("\r\n\r\n");
            if (end < 0) continue;
            String head = part.substring(0, end);
            String content = part.substring(end + 4);
            if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
            java.util.regex.Matcher name = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(head);
            java.util.regex.Matcher file = java.util.regex.Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
            if (file.find()) {
                files.put(file.group(1), content.getBytes(StandardCharsets.ISO_8859_1));
            } else if (name.find()) {
                fields.put(name.group(1), new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
    }

    private String resetRequest(Map<String, String> q) {
        String reqid = q.getOrDefault("reqid", "");
        if (!requests.containsKey(reqid)) return result(400, "unknown request");
        if (state.findAccount(q.get("phonenumber")) == null) return result(404, "user not found");
        Request r = codeFor(q.get("phonenumber"));
        r.reset = true;
        requests.put(reqid, r);
        return result(0, "");
    }

    private String resetSubmit(Map<String, String> q) {
        Request r = requests.get(q.getOrDefault("reqid", ""));
        if (r == null || r.code == null || !r.code.equals(q.get("smscode"))) return result(401, "wrong verification code");
        State.Account a = state.findAccount(r.phone);
        String pwd = q.containsKey("passwd") ? q.get("passwd") : q.get("password");
        if (a == null) return result(404, "user not found");
        if (pwd == null || pwd.isEmpty()) return result(400, "password missing");
        a.password = pwd;
        requests.remove(q.get("reqid"));
        Log.log("password reset for " + a.name);
        return result(0, "");
    }

    // ---- files ----

    private void files(HttpExchange ex, String key) throws IOException {
        if (key.isEmpty()) {
            json(ex, 400, result(400, "file key missing"));
        } else if ("PUT".equals(ex.getRequestMethod()) || "POST".equals(ex.getRequestMethod())) {
            byte[] data = readAll(ex.getRequestBody());
            state.files.put(key, data);
            // a log is the zip the app makes of its logs (LogUploadTask); a picture put under the same kind of token (an
            // avatar: FileUploader) is kept as a file only
            boolean zip = data.length > 3 && data[0] == 'P' && data[1] == 'K' && data[2] == 3 && data[3] == 4;
            if (state.logFiles.contains(key) && zip) keepLog(key); else state.logFiles.remove(key);
            json(ex, "{\"return_code\":0,\"description\":\"\",\"key\":" + q(key) + ",\"url\":" + q("/files/" + key) + "}");
        } else {
            download(ex, key);
        }
    }

    /**
     * The box's members (op list: page index of len, BoxMemberListBean) are this server's accounts, by name; op add
     * (the box master, setting global.box_master_name: mobile, akeyid, name, sex, password) makes an account, a
     * taken id or number refused with the errorfield that names it.
     */
    private String boxMember(State.Account me, Map<String, String> q) {
        if (me == null) return result(401, "not signed in");
        String op = q.getOrDefault("op", "");
        if (op.equals("list")) {
            java.util.List<State.Account> all = new java.util.ArrayList<>(state.accounts.values());
            all.sort(java.util.Comparator.comparing(a -> a.name));
            int len = Math.max(1, Integer.parseInt(q.getOrDefault("len", "10")));
            int from = Math.min(all.size(), Math.max(0, Integer.parseInt(q.getOrDefault("index", "0"))) * len);
            com.google.gson.JsonArray users = new com.google.gson.JsonArray();
            for (State.Account a : all.subList(from, Math.min(all.size(), from + len))) {
                com.google.gson.JsonObject u = new com.google.gson.JsonObject();
                u.addProperty("username", a.name);
                u.addProperty("nickname", a.nickname);
                u.addProperty("photo_thumb_url", a.settings.getOrDefault("photoThumbUrl", ""));
                users.add(u);
            }
            return "{\"return_code\":0,\"description\":\"\",\"totalCount\":" + all.size() + ",\"user_list\":" + users + "}";
        }
        if (!op.equals("add")) return result(400, "unknown op: " + op);
        if (!me.name.equals(state.settings.getProperty("global.box_master_name"))) return result(403, "only the box master adds members");
        String id = q.getOrDefault("akeyid", "").trim();
        String phone = q.getOrDefault("mobile", "").replaceAll("\\s", "");
        String field = q.getOrDefault("name", "").isBlank() ? "name" : id.isEmpty() || state.findAccount(id) != null || state.cancelled.contains(id) ? "akeyid"
                : phone.isEmpty() || state.findAccount(phone) != null ? "mobile" : q.getOrDefault("password", "").isEmpty() ? "password" : null;
        if (field != null) {
            return "{\"return_code\":409,\"description\":" + q((field.equals("name") || field.equals("password") ? "missing: " : "taken: ") + field)
                    + ",\"errorfield\":" + q(field) + "}";
        }
        State.Account a = state.addAccount(id, q.get("password"), q.get("name").trim(), phone);
        if (q.containsKey("sex")) a.settings.put("sex", q.get("sex"));
        Log.log("box member " + id + " (" + a.nickname + ", " + phone + ") added by " + me.name);
        return "{\"return_code\":0,\"description\":\"\",\"totalCount\":" + state.accounts.size() + ",\"user_list\":[]}";
    }

    /** The caller of a box page: the account of the access_token in the query, else of the X-Access-Token header. */
    private State.Account boxCaller(HttpExchange ex, Map<String, String> q) {
        String token = q.getOrDefault("access_token", "");
        return state.findAccount(token.isEmpty() ? header(ex, "X-Access-Token") : token);
    }

    /**
     * The links with other boxes (app/box/other/...): no other box exists here, so the requests and records are empty
     * lists, "all" is cleared or deleted at once, and each box named is not found (this one's own id: 400).
     */
    private String otherBox(String op, State.Account me, Map<String, String> q) {
        if (me == null) return returnCode(401, "not signed in");
        String box = q.getOrDefault("server_id", "");
        switch (op) {
            case "requests":
            case "records":
                return "{\"returnCode\":0,\"description\":\"\",\"list\":[]}";
            case "clear_req":
            case "delete":
                if (box.equals("all")) return "{\"returnCode\":0,\"description\":\"\",\"list\":[]}";
                break;
            case "apply":
                if (knownServer(box)) return returnCode(400, "this is your own box: " + box);
                break;
            case "change":
            case "cancel":
            case "operate":
                break;
            default:
                return returnCode(404, "no such endpoint: /app/box/other/" + op);
        }
        Log.log("box " + op + " by " + me.name + ": no box " + box);
        return returnCode(404, "no such box: " + box);
    }

    /** An uploaded log zip of the app, written under target/logs of the settings' folder. */
    private void keepLog(String key) throws IOException {
        java.io.File dir = new java.io.File(state.settings.getProperty("settings.dir", "."), "target/logs");
        dir.mkdirs();
        java.io.File zip = new java.io.File(dir, state.fileOwners.getOrDefault(key, "unknown") + "_" + key.replaceAll("[^0-9A-Za-z]", "_") + ".zip");
        java.nio.file.Files.write(zip.toPath(), state.files.get(key));
        Log.log("log of " + state.fileOwners.get(key) + " uploaded (" + key + "): " + zip.getPath() + ", " + zip.length() + " bytes");
    }

    /**
     * The feedback screen's text with the address of the log uploaded for it (form content, logurl; the user by the
     * X-Access-Token): logged, with the stored log the address names.
     */
    private String feedback(State.Account me, Map<String, String> q) {
        if (me == null) return result(401, "not signed in");
        String logUrl = q.getOrDefault("logurl", "");
        String key = logUrl.substring(logUrl.lastIndexOf('/') + 1);
        Log.log("feedback from " + me.name + ": " + q.getOrDefault("content", "") + " (log " + logUrl
                + (state.logFiles.contains(key) && state.files.containsKey(key) ? ", stored as " + key : ", not uploaded here") + ")");
        return result(0, "");
    }

    /**
     * The invite link of the signed-in account (X-Access-Token) for InviteCodeActivity's QR (PublishApi.PublishResult:
     * code, message, publishinfo.publishurl): the app's download page on the host asked, with the request's fields
     * (server_id, product_type, device_type, language, version) and the inviter's name; the app adds its shareinfo.
     */
    private String publishUrl(State.Account me, String host, Map<String, String> q) {
        if (me == null) return "{\"code\":401,\"message\":\"not signed in\"}";
        StringBuilder url = new StringBuilder("https://").append(host == null || host.isEmpty() ? "127.0.0.1:" + httpsPort : host).append("/app/publish?");
        for (String key : new String[]{"server_id", "product_type", "device_type", "language", "version"}) {
            url.append(key).append('=').append(java.net.URLEncoder.encode(q.getOrDefault(key, ""), StandardCharsets.UTF_8)).append('&');
        }
        url.append("inviter=").append(java.net.URLEncoder.encode(me.name, StandardCharsets.UTF_8));
        Log.log("invite link of " + me.name + ": " + url);
        return "{\"code\":0,\"message\":\"\",\"publishinfo\":{\"publishurl\":" + q(url.toString()) + "}}";
    }

    /**
     * The anti-fraud tip the app shows over its Messages list (SystemTipManger): setting fraud.tip=<title>; <url>, none
     * by default (an empty title and url, which the app does not show); time and update_time: when the settings were read.
     */
    private String fraudTip() {
        String[] tip = state.settings.getProperty("fraud.tip", ";").split(";", -1);
        return "{\"returnCode\":0,\"description\":\"\",\"title\":" + q(tip[0].trim()) + ",\"url\":" + q(tip.length > 1 ? tip[1].trim() : "")
                + ",\"time\":" + started / 1000 + ",\"update_time\":" + started / 1000 + "}";
    }

    private void download(HttpExchange ex, String key) throws IOException {
        byte[] data = state.files.get(key);
        if (data == null) {
            json(ex, 404, result(404, "no such file: " + key));
            return;
        }
        ex.getResponseHeaders().add("Content-Type", "application/octet-stream");
        reply(ex, 200, data);
    }

    // ---- helpers ----

    /** The answer form of the app server's REST calls (BaseReturn). */
    static String returnCode(int code, String description) {
        return "{\"returnCode\":" + code + ",\"description\":" + q(description) + "}";
    }

    static String result(int code, String description) {
        return "{\"return_code\":" + code + ",\"description\":" + q(description) + "}";
    }

    static String q(String s) {
        if (s == null) return "null";
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') sb.append('\\').append(c);
            else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
            else sb.append(c);
        }
        return sb.append('"').toString();
    }

    private static String header(HttpExchange ex, String name) {
        String v = ex.getRequestHeaders().getFirst(name);
        return v == null ? "" : v;
    }

    /** Query parameters, plus form fields of a url-encoded body. */
    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> out = new LinkedHashMap<>();
        URI uri = ex.getRequestURI();
        parse(uri.getRawQuery(), out);
        String type = header(ex, "Content-Type");
        if (!"GET".equals(ex.getRequestMethod()) && (type.isEmpty() || type.startsWith("application/x-www-form-urlencoded")) && !uri.getPath().startsWith("/files/")) {
            parse(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8), out);
        }
        return out;
    }

    private static void parse(String s, Map<String, String> out) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) out.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        in.transferTo(b);
        return b.toByteArray();
    }

    private static void json(HttpExchange ex, String body) throws IOException {
        json(ex, 200, body);
    }

    private static void json(HttpExchange ex, int status, String body) throws IOException {
        ex.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        reply(ex, status, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange ex, int status, byte[] body) throws IOException {
        ex.sendResponseHeaders(status, body == null ? -1 : body.length);
        if (body != null) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    static InetSocketAddress loopback(int port) {
        return new InetSocketAddress(java.net.InetAddress.getLoopbackAddress(), port);
    }
}
