/*
 * Stand-in for the chat service: a small XMPP-subset server speaking the dialect of TalkSession
 * (jabber:iq:auth logon, roster get/set/push, presence and subscriptions, chat messages, iqs to users,
 * google:mail:notify mail checks, and the sendfile/sentfile/receivefile media offers). Users and
 * rosters come from users.txt (in memory only), mailboxes from mail/<node>.txt (re-read per query).
 */
package stubs;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class ChatServer {
    private static final Pattern ENTITY = Pattern.compile("&(lt|gt|amp|apos|quot|#[0-9]{1,7}|#x[0-9a-fA-F]{1,6});");
    private static final Pattern ATTR = Pattern.compile("([\\w:.-]+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)')");

    private final StubServers owner;
    private final FileStore files;
    private final File mailDir;
    private ServerSocket server;
    private volatile boolean stopped;
    private int counter;

    // All state below is guarded by "this".
    private final Map<String, String> passwords = new LinkedHashMap<>();
    private final Map<String, Map<String, Item>> rosters = new HashMap<>();
    private final List<Session> sessions = new ArrayList<>();
    private final Map<String, Set<String>> pendingSubs = new HashMap<>();   // target -> requesters
    private final Map<String, List<String>> pendingStanzas = new HashMap<>(); // target -> stanzas
    private final Set<String> blocked = new HashSet<>();

    private static final class Item {
        String name;
        String sub;

        Item(String name, String sub) {
            this.name = name;
            this.sub = sub;
        }
    }

    /** One parsed element with its attributes, children and text. */
    static final class Elem {
        final String name;
        final Map<String, String> attrs = new HashMap<>();
        final List<Elem> kids = new ArrayList<>();
        final StringBuilder text = new StringBuilder();

        Elem(String name) {
            this.name = name;
        }

        String attr(String n) {
            return attrs.get(n);
        }

        /** First descendant with this name (depth first), or null. */
        Elem find(String n) {
            for (Elem k : kids) {
                Elem r = k.name.equals(n) ? k : k.find(n);
                if (r != null) {
                    return r;
                }
            }
            return null;
        }

        String text(String n) {
            Elem e = find(n);
            return e == null ? null : e.text.toString();
        }
    }

    ChatServer(StubServers owner, FileStore files, File users, File mailDir) throws IOException {
        this.owner = owner;
        this.files = files;
        this.mailDir = mailDir;
        Map<String, Map<String, String>> listed = new LinkedHashMap<>();
        for (String line : Files.readAllLines(users.toPath(), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split("\\s+", 3);
            String jid = bare(f[0]);
            passwords.put(jid, f.length > 1 ? f[1] : "");
            Map<String, String> contacts = new LinkedHashMap<>();
            if (f.length > 2) {
                for (String c : f[2].split(",")) {
                    int eq = c.indexOf('=');
                    String cj = bare(eq < 0 ? c.trim() : c.substring(0, eq).trim());
                    if (!cj.isEmpty()) {
                        contacts.put(cj, eq < 0 ? null : c.substring(eq + 1).trim());
                    }
                }
            }
            listed.put(jid, contacts);
        }
        // Listed by both sides = subscription both; listed by one side only = none.
        listed.forEach((jid, contacts) -> {
            Map<String, Item> r = roster(jid);
            contacts.forEach((c, name) -> {
                Map<String, String> back = listed.get(c);
                r.put(c, new Item(name, back != null && back.containsKey(jid) ? "both" : "none"));
            });
        });
        owner.log("chat: loaded " + passwords.size() + " users from " + users);
    }

    void start(String host, int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getByName(host));
        StubServers.daemon(this::acceptLoop, "stub-xmpp-accept");
    }

    int port() {
        return server.getLocalPort();
    }

    void stop() {
        stopped = true;
        StubServers.closeQuietly(server);
        List<Session> all;
        synchronized (this) {
            all = new ArrayList<>(sessions);
        }
        all.forEach(Session::close);
    }

    private void acceptLoop() {
        while (!stopped) {
            try {
                Socket sock = server.accept();
                sock.setTcpNoDelay(true);
                Session s;
                synchronized (this) {
                    s = new Session(sock, ++counter);
                    sessions.add(s);
                }
                StubServers.daemon(s, "stub-xmpp-" + s.streamId);
            } catch (IOException e) {
                if (!stopped) {
                    owner.log("chat: accept failed: " + e);
                }
            }
        }
    }

    // ---------------------------------------------------------------- one client connection

    private final class Session implements Runnable {
        final Socket socket;
        final int streamId;
        OutputStream out;
        String domain = "chat.test";
        String jid;           // bare JID once logged on
        String resource;
        boolean initialDone;  // first available presence seen
        boolean available;
        String show;
        String status;

        Session(Socket socket, int streamId) {
            this.socket = socket;
            this.streamId = streamId;
        }

        String full() {
            return jid + "/" + resource;
        }

        synchronized void send(String xml) {
            try {
                out.write(xml.getBytes(StandardCharsets.UTF_8));
                out.flush();
            } catch (IOException | NullPointerException e) {
                close();
            }
        }

        void close() {
            StubServers.closeQuietly(socket);
        }

        @Override
        public void run() {
            try {
                out = socket.getOutputStream();
                parse(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            } catch (IOException | RuntimeException e) {
                if (!(e instanceof IOException)) {
                    owner.log("chat: session " + streamId + " failed: " + e);
                }
            } finally {
                close();
                closed(this);
            }
        }

        /** Incremental, lenient parser: reports the stream header and each complete stanza. */
        private void parse(Reader in) throws IOException {
            Deque<Elem> stack = new ArrayDeque<>();
            StringBuilder text = new StringBuilder();
            boolean open = false;
            int c;
            while ((c = in.read()) != -1) {
                if (c != '<') {
                    text.append((char) c);
                    continue;
                }
                if (!stack.isEmpty()) {
                    stack.peek().text.append(unescape(text.toString()));
                }
                text.setLength(0);
                StringBuilder tag = new StringBuilder();
                char quote = 0;
                while ((c = in.read()) != -1 && (quote != 0 || c != '>')) {
                    if (quote == 0 && (c == '"' || c == '\'')) {
                        quote = (char) c;
                    } else if (c == quote) {
                        quote = 0;
                    }
                    tag.append((char) c);
                }
                if (c == -1) {
                    return;
                }
                String t = tag.toString().trim();
                if (t.startsWith("?") || t.startsWith("!")) {
                    continue;
                }
                if (t.startsWith("/")) {
                    String name = t.substring(1).trim();
                    if (stack.isEmpty()) {
                        if (name.equals("stream:stream")) {
                            owner.log("chat: stream " + streamId + " closed by client");
                            send("</stream:stream>");
                            return;
                        }
                    } else {
                        Elem e = stack.pop();
                        if (stack.isEmpty()) {
                            stanza(this, e);
                        }
                    }
                    continue;
                }
                boolean empty = t.endsWith("/");
                if (empty) {
                    t = t.substring(0, t.length() - 1);
                }
                int sp = 0;
                while (sp < t.length() && !Character.isWhitespace(t.charAt(sp))) {
                    sp++;
                }
                Elem e = new Elem(t.substring(0, sp));
                Matcher m = ATTR.matcher(t.substring(sp));
                while (m.find()) {
                    e.attrs.put(m.group(1), unescape(m.group(2) != null ? m.group(2) : m.group(3)));
                }
                if (!open) {
                    if (e.name.equals("stream:stream")) {
                        open = true;
                        streamStart(e);
                    }
                    continue;
                }
                if (!stack.isEmpty()) {
                    stack.peek().kids.add(e);
                }
                if (!empty) {
                    stack.push(e);
                } else if (stack.isEmpty()) {
                    stanza(this, e);
                }
            }
        }

        private void streamStart(Elem e) {
            String to = e.attr("to");
            if (to != null && !to.isEmpty()) {
                domain = to;
            }
            send("<?xml version='1.0'?><stream:stream xmlns='jabber:client' xmlns:stream="
                    + "'http://etherx.jabber.org/streams' id='" + streamId + "' from='" + esc(domain) + "'>");
        }
    }

    private static String unescape(String s) {
        Matcher m = ENTITY.matcher(s);
        StringBuilder b = new StringBuilder();
        while (m.find()) {
            String e = m.group(1);
            String r = switch (e) {
                case "lt" -> "<";
                case "gt" -> ">";
                case "amp" -> "&";
                case "apos" -> "'";
                case "quot" -> "\"";
                default -> {
                    try {
                        int cp = e.startsWith("#x") ? Integer.parseInt(e.substring(2), 16) : Integer.parseInt(e.substring(1));
                        yield new String(Character.toChars(cp));
                    } catch (IllegalArgumentException bad) {
                        yield m.group();
                    }
                }
            };
            m.appendReplacement(b, Matcher.quoteReplacement(r));
        }
        return m.appendTail(b).toString();
    }

    private static String esc(String s) {
        return StubServers.esc(s);
    }

    private static String bare(String jid) {
        if (jid == null) {
            return "";
        }
        int slash = jid.indexOf('/');
        return (slash < 0 ? jid : jid.substring(0, slash)).trim().toLowerCase();
    }

    // ---------------------------------------------------------------- state helpers (under lock)

    private Map<String, Item> roster(String jid) {
        return rosters.computeIfAbsent(jid, k -> new LinkedHashMap<>());
    }

    private List<Session> online(String jid, boolean needInitial) {
        List<Session> r = new ArrayList<>();
        for (Session s : sessions) {
            if (jid.equals(s.jid) && (!needInitial || s.initialDone)) {
                r.add(s);
            }
        }
        return r;
    }

    private void sendTo(String jid, boolean needInitial, String xml) {
        for (Session s : online(jid, needInitial)) {
            s.send(xml);
        }
    }

    private static String pair(String a, String b) {
        return a.compareTo(b) < 0 ? a + " " + b : b + " " + a;
    }

    private static boolean has(Item i, String a, String b) {
        return i != null && (i.sub.equals(a) || i.sub.equals(b));
    }

    private static String itemXml(String jid, Item i) {
        return "<item jid='" + esc(jid) + "'" + (i == null ? " subscription='remove'/>"
                : (i.name == null ? "" : " name='" + esc(i.name) + "'") + " subscription='" + i.sub + "'/>");
    }

    private void push(String user, String contact) {
        String xml = itemXml(contact, roster(user).get(contact));
        for (Session s : online(user, false)) {
            s.send("<iq type='set' id='push" + (++counter) + "'><query xmlns='jabber:iq:roster'>" + xml + "</query></iq>");
        }
    }

    private static String presenceXml(Session s) {
        if (!s.available) {
            return "<presence from='" + esc(s.full()) + "' type='unavailable'/>";
        }
        return "<presence from='" + esc(s.full()) + "'>"
                + (s.show == null ? "" : "<show>" + esc(s.show) + "</show>")
                + (s.status == null ? "" : "<status>" + esc(s.status) + "</status>") + "</presence>";
    }

    /** Sends the session's presence to every contact allowed to see it. */
    private void broadcast(Session s) {
        String xml = presenceXml(s);
        roster(s.jid).forEach((c, item) -> {
            if (has(item, "both", "from") && !blocked.contains(pair(s.jid, c))) {
                sendTo(c, true, xml);
            }
        });
    }

    private void queue(String jid, String xml) {
        pendingStanzas.computeIfAbsent(jid, k -> new ArrayList<>()).add(xml);
    }

    // ---------------------------------------------------------------- stanza handling

    private synchronized void closed(Session s) {
        sessions.remove(s);
        if (s.jid != null) {
            owner.log("chat: " + s.full() + " disconnected");
            if (s.initialDone && s.available) {
                s.available = false;
                broadcast(s);
            }
        }
    }

    private synchronized void stanza(Session s, Elem e) {
        try {
            dispatch(s, e);
        } catch (RuntimeException ex) {
            owner.log("chat: error handling <" + e.name + "> from " + s.jid + ": " + ex);
        }
    }

    private void dispatch(Session s, Elem e) {
        if (e.name.equals("iq")) {
            iq(s, e);
        } else if (s.jid == null) {
            owner.log("chat: ignoring <" + e.name + "> before logon");
        } else if (e.name.equals("presence")) {
            presence(s, e);
        } else if (e.name.equals("message")) {
            message(s, e);
        }
    }

    private void iq(Session s, Elem e) {
        String id = e.attr("id");
        String type = e.attr("type");
        Elem query = e.find("query");
        String ns = query == null ? "" : String.valueOf(query.attr("xmlns"));
        if (s.jid == null) {
            if (ns.equals("jabber:iq:auth")) {
                logon(s, e);
            }
            return;
        }
        if ("settings".equals(id)) {
            owner.log("settings from " + s.jid + ": " + e.text("settings"));
        } else if ("lookup".equals(id)) {
            owner.log("lookup answered by " + s.jid);
        } else if (ns.equals("jabber:iq:roster")) {
            if ("get".equals(type)) {
                StringBuilder b = new StringBuilder("<iq type='result' id='" + esc(id) + "'><query xmlns='jabber:iq:roster'>");
                roster(s.jid).forEach((c, i) -> b.append(itemXml(c, i)));
                s.send(b.append("</query></iq>").toString());
                owner.log("roster sent to " + s.full() + " (" + roster(s.jid).size() + " items)");
            } else if ("set".equals(type)) {
                rosterSet(s, id, query.find("item"));
            }
        } else if (ns.equals("google:mail:notify")) {
            mail(s, id, query);
        } else if (e.find("wannasendfile") != null) {
            String fid;
            do {
                fid = "f" + (++counter);
            } while (files.contains(fid));
            s.send("<iq type='result' id='" + esc(id) + "'><id>" + fid + "</id></iq>");
            owner.log("sendfile " + s.full() + " -> " + e.attr("to") + ": id " + fid);
        } else if ("sentfile".equals(id)) {
            sentFile(s, e);
        } else if (e.attr("to") != null && passwords.containsKey(bare(e.attr("to")))) {
            e.attrs.put("from", s.full());
            sendTo(bare(e.attr("to")), false, xml(e));
            owner.log("iq id=" + id + " " + s.full() + " -> " + e.attr("to"));
        } else {
            owner.log("chat: ignoring iq id=" + id + " type=" + type + " from " + s.full());
        }
    }

    private void logon(Session s, Elem e) {
        String user = e.text("username");
        String pass = e.text("password");
        String res = e.text("resource");
        user = user == null ? "" : bare(user.trim());
        String jid = passwords.containsKey(user) ? user : null;
        if (jid == null) {
            String node = user.contains("@") ? user.substring(0, user.indexOf('@')) : user;
            for (String j : passwords.keySet()) {
                if (j.substring(0, Math.max(0, j.indexOf('@'))).equals(node) || j.equals(node)) {
                    jid = j;
                }
            }
        }
        if (jid == null || !passwords.get(jid).equals(pass)) {
            s.send("<iq type='error' id='logon'/>");
            owner.log("logon failed for " + user);
            return;
        }
        s.jid = jid;
        s.resource = res == null || res.trim().isEmpty() ? "stub" + s.streamId : res.trim();
        s.send("<iq type='result' id='logon'/>");
        s.send("<iq type='get' id='settings' from='" + esc(s.domain) + "'/>");
        s.send("<iq type='get' id='lookup' from='" + esc(s.domain) + "'/>");
        owner.log("logon " + s.full());
    }

    private void rosterSet(Session s, String id, Elem item) {
        String c = item == null ? "" : bare(item.attr("jid"));
        if (c.isEmpty()) {
            owner.log("roster set without item jid from " + s.full());
        } else if ("remove".equals(item.attr("subscription"))) {
            roster(s.jid).remove(c);
            roster(c).remove(s.jid);
            blocked.add(pair(s.jid, c));
            pendingSubs.getOrDefault(c, new HashSet<>()).remove(s.jid);
            pendingSubs.getOrDefault(s.jid, new HashSet<>()).remove(c);
            for (Session mine : online(s.jid, false)) {
                sendTo(c, true, "<presence from='" + esc(mine.full()) + "' type='unavailable'/>");
            }
            push(s.jid, c);
            push(c, s.jid);
            owner.log("roster remove " + s.jid + " -x- " + c + " (now blocked)");
        } else {
            Item i = roster(s.jid).get(c);
            String name = item.attr("name");
            if (i == null) {
                roster(s.jid).put(c, new Item(name, "none"));
                blocked.remove(pair(s.jid, c));
                owner.log("roster add " + s.jid + " + " + c + " name=" + name);
            } else {
                i.name = name;
                owner.log("roster rename " + s.jid + ": " + c + " name=" + name);
            }
            push(s.jid, c);
        }
        if (id != null) {
            s.send("<iq type='result' id='" + esc(id) + "'/>");
        }
    }

    private void presence(Session s, Elem e) {
        String type = e.attr("type");
        String to = e.attr("to");
        if (to != null && type != null && type.matches("(un)?subscribed?")) {
            subscription(s, bare(to), type);
            return;
        }
        // RFC 6121 delivers a presence stanza that has a to address to that entity, but this stub
        // logs it and drops it.
        if (to != null) {
            owner.log("chat: ignoring directed presence from " + s.full() + " to " + to);
            return;
        }
        boolean avail = !"unavailable".equals(type);
        s.available = avail;
        s.show = avail ? e.text("show") : null;
        s.status = avail ? e.text("status") : null;
        owner.log("presence " + s.full() + ": " + (avail ? "available show=" + s.show + " status=" + s.status : "unavailable"));
        broadcast(s);
        if (avail && !s.initialDone) {
            s.initialDone = true;
            roster(s.jid).forEach((c, item) -> {
                if (has(item, "both", "to") && !blocked.contains(pair(s.jid, c))) {
                    for (Session o : online(c, true)) {
                        if (o.available) {
                            s.send(presenceXml(o));
                        }
                    }
                }
            });
            for (String from : pendingSubs.getOrDefault(s.jid, Set.of())) {
                s.send("<presence from='" + esc(from) + "' type='subscribe'/>");
            }
            List<String> queued = pendingStanzas.remove(s.jid);
            if (queued != null) {
                queued.forEach(s::send);
                owner.log("delivered " + queued.size() + " stored stanza(s) to " + s.full());
            }
        }
    }

    private void subscription(Session s, String to, String type) {
        String me = s.jid;
        if (!passwords.containsKey(to) || type.equals("subscribe") && blocked.contains(pair(me, to))) {
            owner.log(type + " " + me + " -> " + to + " dropped (unknown or blocked)");
        } else if (type.equals("subscribe")) {
            pendingSubs.computeIfAbsent(to, k -> new LinkedHashSet<>()).add(me);
            sendTo(to, true, "<presence from='" + esc(me) + "' type='subscribe'/>");
            owner.log("subscribe " + me + " -> " + to);
        } else if (type.equals("subscribed")) {
            // "me" approves "to": to sees me from now on.
            pendingSubs.getOrDefault(me, new HashSet<>()).remove(to);
            blocked.remove(pair(me, to));
            Item theirs = roster(to).computeIfAbsent(me, k -> new Item(null, "none"));
            theirs.sub = has(theirs, "from", "both") ? "both" : "to";
            Item mine = roster(me).computeIfAbsent(to, k -> new Item(null, "none"));
            mine.sub = has(mine, "to", "both") ? "both" : "from";
            push(to, me);
            push(me, to);
            sendTo(to, false, "<presence from='" + esc(me) + "' type='subscribed'/>");
            for (Session o : online(me, true)) {
                if (o.available) {
                    sendTo(to, true, presenceXml(o));
                }
            }
            owner.log("subscribed " + me + " -> " + to);
        } else if (type.equals("unsubscribed")) {
            pendingSubs.getOrDefault(me, new HashSet<>()).remove(to);
            sendTo(to, false, "<presence from='" + esc(me) + "' type='unsubscribed'/>");
            owner.log("unsubscribed " + me + " -> " + to);
        } else {
            owner.log("chat: ignoring presence type " + type + " from " + me + " to " + to);
        }
    }

    private void message(Session s, Elem e) {
        String to = e.attr("to");
        String target = bare(to);
        String body = e.text("body");
        if ("error".equals(e.attr("type")) || body == null) {
            return;
        }
        if (blocked.contains(pair(s.jid, target)) || !passwords.containsKey(target)) {
            owner.log("message " + s.full() + " -> " + target + " dropped (unknown or blocked)");
            return;
        }
        String type = e.attr("type") == null ? "chat" : e.attr("type");
        String xml = "<message type='" + esc(type) + "' from='" + esc(s.full()) + "' to='" + esc(to)
                + "'><body>" + esc(body) + "</body></message>";
        if (online(target, false).isEmpty()) {
            queue(target, xml);
            owner.log("message " + s.full() + " -> " + target + " (stored, offline): " + body);
        } else {
            sendTo(target, false, xml);
            owner.log("message " + s.full() + " -> " + target + ": " + body);
        }
    }

    private void mail(Session s, String id, Elem q) {
        long since = parseLong(q.attr("newer-than-time"), 0);
        String tidLimit = q.attr("newer-than-tid");
        List<String[]> hits = new ArrayList<>();
        File f = new File(mailDir, s.jid.replaceAll("@.*", "") + ".txt");
        try {
            for (String line : f.exists() ? Files.readAllLines(f.toPath(), StandardCharsets.UTF_8) : List.<String>of()) {
                String[] m = line.trim().split("\\s+", 3);
                if (line.trim().isEmpty() || line.trim().startsWith("#") || m.length < 2) {
                    continue;
                }
                if (parseLong(m[1], 0) > since && (tidLimit == null || tidLimit.isEmpty()
                        || parseLong(m[0], 0) > parseLong(tidLimit, Long.MAX_VALUE))) {
                    hits.add(m);
                }
            }
        } catch (IOException ex) {
            owner.log("chat: cannot read " + f + ": " + ex);
        }
        StringBuilder b = new StringBuilder("<iq type='result' id='" + esc(id == null ? "mailcheck" : id)
                + "'><mailbox result-time='" + System.currentTimeMillis() + "' total-matched='" + hits.size() + "'>");
        for (String[] m : hits) {
            b.append("<mail-thread-info tid='").append(esc(m[0])).append("' date='").append(esc(m[1])).append("'><subject>")
                    .append(esc(m.length > 2 ? m[2] : "")).append("</subject></mail-thread-info>");
        }
        s.send(b.append("</mailbox></iq>").toString());
        owner.log("mailcheck " + s.jid + " newer-than-time=" + since + " newer-than-tid=" + tidLimit + ": " + hits.size() + " matched");
    }

    private static String xml(Elem e) {
        StringBuilder b = new StringBuilder("<" + e.name);
        e.attrs.forEach((k, v) -> b.append(' ').append(k).append("='").append(esc(v)).append('\''));
        b.append('>').append(esc(e.text.toString()));
        e.kids.forEach(k -> b.append(xml(k)));
        return b.append("</").append(e.name).append('>').toString();
    }

    private static long parseLong(String v, long def) {
        try {
            return Long.parseLong(v.trim());
        } catch (RuntimeException e) {
            return def;
        }
    }

    private void sentFile(Session s, Elem e) {
        String fid = e.text("id") == null ? "" : e.text("id").trim();
        String target = bare(e.attr("to"));
        FileStore.Entry f = files.get(fid);
        if (f == null || blocked.contains(pair(s.jid, target)) || !passwords.containsKey(target)) {
            owner.log("sentfile " + s.full() + " -> " + target + ": file " + fid
                    + (f == null ? " unknown" : " not delivered (unknown or blocked user)"));
            s.send("<iq type='error' id='sentfile'/>");
            return;
        }
        String ct = e.attr("contenttype") == null || e.attr("contenttype").matches("|null") ? f.contentType() : e.attr("contenttype");
        String desc = e.text("data");
        String xml = "<iq type='set' id='receivefile' from='" + esc(s.full()) + "'><file id='" + esc(fid)
                + "' size='" + f.data().length + "' name='" + esc(f.name()) + "' contenttype='" + esc(ct)
                + "'/><description>" + esc(desc == null ? "" : desc) + "</description></iq>";
        if (online(target, false).isEmpty()) {
            queue(target, xml);
        } else {
            sendTo(target, false, xml);
        }
        s.send("<iq type='result' id='sentfile'/>");
        owner.log("sentfile " + s.full() + " -> " + target + ": file " + fid + " (" + f.data().length + " bytes, " + ct + ")");
    }
}
