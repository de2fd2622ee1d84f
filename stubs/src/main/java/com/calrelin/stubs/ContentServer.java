/*
 * Stands in for the shop's content server, which can't be had here: a small HTTP server on
 * localhost answering both MIDlets (<prefix>prog, sg2, sg3 and progL/<id>.mid) with
 * com.calrelin.vmsg.VMessage bytes, computed from the request and a catalogue file
 * (stubs/catalogue.txt, whose head describes the format). Billing answers unpaid.
 */
package com.calrelin.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.*;

import static java.nio.charset.StandardCharsets.UTF_8;

public class ContentServer {

    /** Keys written as VMessage ints, and as bytes; all others are strings. */
    private static final Set<String> INTS = set("t id pr sU sX rt ar to vp fl mkt mkr Sa rf dy co");
    private static final Set<String> BYTES = set("d1 d2 d3 d4 bg");
    private static final Set<String> ROW_KEYS = set("t n id pr ti st sh ip sU sT sS sX");
    private static final Set<String> CONTENT_KEYS = set("t id pr ti st mi ac co rf dy ur d1 d2 d3 d4");
    /** The parts' server paths without "prog"; a row with part=001 is listed by 001's server only. */
    private static final Map<String, String> PARTS = new HashMap<>();

    static {
        PARTS.put("001", "/tovmc4e/vmc/smf4/");
        PARTS.put("002", "/vmc3e/smfFI/");
    }

    private final String prefix;
    private final int pageSize;
    private final File catalogue;
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private HttpServer server;
    private boolean verbose;
    private int users;

    private String loaded;
    private List<Map<String, String>> config;
    private Map<String, Folder> folders;
    private Map<String, Map<String, String>> items;
    private Map<String, List<Map<String, String>>> offers;

    private static class Folder {
        Map<String, String> attrs;
        List<Map<String, String>> rows = new ArrayList<>();

        /** The folder's "lI", which changes when its rows do. */
        int version() { return (rows.toString().hashCode() & 0x7fffffff) % 999999 + 1; }
    }

    /** An HTTP status other than 200, thrown out of the answer. */
    private static class Status extends RuntimeException {
        final int code;

        Status(int code) { super(null, null, false, false); this.code = code; }
    }

    public ContentServer(String prefix, int pageSize, File catalogue) {
        this.prefix = prefix;
        this.pageSize = pageSize;
        this.catalogue = catalogue;
    }

    public int start(int port) throws IOException {
        load();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The requests served, each the path and "?query" as received. */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    /** Billing: whether the order or offer of this item is paid. The stand-in never is. */
    protected boolean paid(String itemId) { return false; }

    private synchronized void handle(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getRawPath();
        String query = x.getRequestURI().getRawQuery();
        String line = path + (query == null ? "" : "?" + query);
        requests.add(line);
        int code = 200;
        byte[] body = null;
        try {
            load();
            String rest = path.startsWith(prefix) ? path.substring(prefix.length()) : "";
            if (rest.matches("progL/\\d+\\.mid")) {
                body = bytes(item(rest.substring(6, rest.length() - 4)), "d1");
                check(body.length > 0, 404);
            } else {
                check(rest.matches("prog|sg2|sg3"), 404);
                body = answer(rest, params(query)).bytes();
            }
        } catch (Status s) {
            code = s.code;
        } catch (RuntimeException e) {
            code = 500;
            e.printStackTrace();
        }
        if (verbose) {
            System.out.println(code + " " + line + (body == null ? "" : " (" + body.length + " bytes)"));
        }
        x.sendResponseHeaders(code, body == null ? -1 : body.length);
        if (body != null) {
            try (OutputStream out = x.getResponseBody()) {
                out.write(body);
            }
        }
        x.close();
    }

    private Msg answer(String base, Map<String, String> p) {
        switch (p.getOrDefault("f", "")) {
        case "c":
            return list(configuration(p), p);
        case "r":
            return list(new Msg(), p);
        case "d":
            return !p.containsKey("i") ? list(new Msg(), p) : p.containsKey("sc") ? offer(base, p) : content(item(p.get("i")));
        case "b": // an order
            check(!"1".equals(item(p.get("i")).get("blocked")), 403);
            return new Msg().i("s", paid(p.get("i")) ? 0 : 1);
        case "po": // has the item's content changed since the hash (hex) the client holds?
            String now = String.format("%032x", new BigInteger(1, md5(bytes(item(p.get("i")), "d1"))));
            return new Msg().i("s", now.equalsIgnoreCase(p.get("dh")) ? 0 : 1).i("ms", 4);
        case "p": // has the auto-updating folder (its "to" as i) changed since its "lI" (li)?
            for (Folder fo : folders.values()) {
                if (p.getOrDefault("i", "-").equals(fo.attrs.get("to"))) {
                    return new Msg().i("s", String.valueOf(fo.version()).equals(p.get("li")) ? 0 : 1).i("ms", 3);
                }
            }
            throw new Status(404);
        default:
            throw new Status(400);
        }
    }

    /** First contact: a user id for a new client, and the config lines for the client's version. */
    private Msg configuration(Map<String, String> p) {
        String ui = p.getOrDefault("ui", "");
        Msg m = new Msg().i("s", 0).i("m", 0).s("ui", ui.matches("|null") ? "u" + (1001 + users++) : ui).i("fl", 0);
        for (Map<String, String> c : config) {
            if (Objects.equals(c.getOrDefault("v", p.get("v")), p.get("v"))) {
                putAll(m, c, k -> !k.equals("v"), INTS);
            }
        }
        return m;
    }

    /** A page of a folder; a search text (a prompt row's input) keeps rows whose title or subtitle holds it. */
    private Msg list(Msg m, Map<String, String> p) {
        String path = p.getOrDefault("n", "");
        Folder fo = folders.get(path);
        check(fo != null, 404);
        if (fo.attrs.containsKey("m1")) {
            return m.i("s", 0).i("m", 0).s("m1", fo.attrs.get("m1"));
        }
        String s = p.getOrDefault("s", "").toLowerCase();
        List<Map<String, String>> rows = new ArrayList<>();
        for (Map<String, String> r : fo.rows) {
            String t = (r.getOrDefault("ti", "") + "\n" + r.getOrDefault("st", "")).toLowerCase();
            if (prefix.equals(PARTS.getOrDefault(r.get("part"), prefix)) && t.contains(s)) {
                rows.add(r);
            }
        }
        int total = rows.size();
        int o = Math.max(0, Math.min(Integer.parseInt(p.getOrDefault("o", "0")), total));
        int n = Math.min(total - o, pageSize);
        m.i("s", 0).i("ms", 0).i("n", n).i("o", o).i("N", total).s("d", path);
        m.i("M", o + n < total ? 1 : 0).i("P", o > 0 ? 1 : 0).i("lI", fo.version());
        putAll(m, fo.attrs, k -> !k.equals("d") && (o == 0 || !k.equals("bg")), INTS);
        Msg icons = new Msg().i("n", n);
        for (int k = 0; k < n; k++) {
            Map<String, String> r = rows.get(o + k);
            Msg row = putAll(new Msg(), r, ROW_KEYS::contains, INTS);
            m.b("_" + k, r.get("t").equals("0") ? row.bytes() : row.i("lI", fo.version()).i("lO", o + k).bytes());
            if (r.containsKey("ic")) {
                icons.b("i" + k, file(r.get("ic")));
            }
        }
        return icons.entries.size() > 1 ? m.b("_i", icons.bytes()) : m;
    }

    /** An item's content: its content keys, with an animation, game JAD, hash or offer menu made here. */
    private Msg content(Map<String, String> it) {
        Msg m = putAll(new Msg().i("s", 0).i("ms", 2), it, CONTENT_KEYS::contains, INTS);
        String t = it.get("t");
        if (it.containsKey("frames")) {
            // AnimationPlayer's format: the type string under an empty name, n, frames 0.., delays d0..
            String[] frames = it.get("frames").split(",");
            Msg a = new Msg().s("", "image/vnd.calrelin.anim").i("n", frames.length);
            for (int k = 0; k < frames.length; k++) {
                a.b("" + k, file(frames[k])).i("d" + k, Integer.parseInt(it.getOrDefault("delay", "20")));
            }
            m.b(t.matches("36|37") ? "d3" : "d2", a.bytes());
        }
        if (t.matches("3|4") && !it.containsKey("d2")) {
            m.b("d2", ("MIDlet-Name: " + it.get("ti") + "\nMIDlet-Vendor: " + it.get("vendor") + "\nMIDlet-Version: 1.0\n"
                    + "MIDlet-Jar-URL: " + it.get("id") + ".jar\nMIDlet-Jar-Size: " + it.getOrDefault("size", "0") + "\n").getBytes(UTF_8));
        }
        if (t.equals("80")) {
            m.b("dh", md5(bytes(it, "d1")));
        }
        if (t.equals("200")) {
            // MenuData (s, f, t, _m) holding MenuItems (n, b, f, _0..), each a MenuItem (l, t, f, o: the offer)
            List<Map<String, String>> list = offers.getOrDefault(it.get("id"), Collections.emptyList());
            Msg menu = new Msg().i("n", list.size()).s("b", "Takaisin").i("f", 0);
            for (int k = 0; k < list.size(); k++) {
                Map<String, String> o = list.get(k);
                Msg entry = new Msg().s("l", o.get("l"));
                if (o.containsKey("mt")) {
                    entry.s("t", o.get("mt"));
                }
                Msg offer = putAll(new Msg(), o, key -> !key.matches("l|mt|mf"), set("p b E ty"));
                menu.b("_" + k, entry.i("f", Integer.parseInt(o.getOrDefault("mf", "0"))).b("o", offer.bytes()).bytes());
            }
            m.b("d3", new Msg().s("s", it.get("ti")).i("f", 0).s("t", it.get("ti")).b("_m", menu.bytes()).bytes());
        }
        return m;
    }

    /** An offer taken from the menu (f=d with sc): billed on sg2 and sg3, answered as a text. */
    private Msg offer(String base, Map<String, String> p) {
        Map<String, String> it = item(p.get("i"));
        check(!"1".equals(it.get("blocked")), 403);
        String code = p.getOrDefault("Vc", p.get("sc"));
        String text = !base.equals("prog") && !paid(p.get("i")) ? "Tarjousta " + code + " ei voitu veloittaa."
                : "Kiitos! Tarjous " + code + " vastaanotettu" + (p.containsKey("s") ? ": " + p.get("s") : "") + ".";
        return new Msg().i("s", 0).i("ms", 2).i("t", 200).i("id", Integer.parseInt(p.get("i"))).s("ti", it.get("ti"))
                .b("d1", text.getBytes(UTF_8));
    }

    private Map<String, String> item(String id) {
        return Optional.ofNullable(items.get(id)).orElseThrow(() -> new Status(404));
    }

    /** Puts the kept fields; a value "@path" is a file beside the catalogue, read now. */
    private Msg putAll(Msg m, Map<String, String> fields, java.util.function.Predicate<String> keep, Set<String> ints) {
        for (Map.Entry<String, String> e : fields.entrySet()) {
            String k = e.getKey();
            if (keep.test(k)) {
                if (ints.contains(k)) {
                    m.i(k, Integer.parseInt(e.getValue()));
                } else if (BYTES.contains(k)) {
                    m.b(k, bytes(fields, k));
                } else {
                    m.s(k, new String(bytes(fields, k), UTF_8));
                }
            }
        }
        return m;
    }

    private byte[] bytes(Map<String, String> fields, String key) {
        String v = fields.getOrDefault(key, "");
        return v.startsWith("@") ? file(v.substring(1)) : v.getBytes(UTF_8);
    }

    private byte[] file(String name) {
        try {
            return Files.readAllBytes(new File(catalogue.getAbsoluteFile().getParentFile(), name).toPath());
        } catch (IOException e) {
            throw new Status(404);
        }
    }

    /** (Re)reads the catalogue when the file has changed. */
    private synchronized void load() {
        String stamp = catalogue.lastModified() + ":" + catalogue.length();
        if (stamp.equals(loaded)) {
            return;
        }
        List<String> lines;
        try {
            lines = Files.readAllLines(catalogue.toPath(), UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("catalogue " + catalogue + ": " + e);
        }
        config = new ArrayList<>();
        folders = new HashMap<>();
        items = new HashMap<>();
        offers = new HashMap<>();
        Folder folder = null;
        String last = null;
        for (String line : lines) {
            if (line.trim().matches("|#.*")) {
                continue;
            }
            String[] fields = line.trim().split("\\|");
            Map<String, String> a = new LinkedHashMap<>();
            for (int k = 1; k < fields.length; k++) {
                int eq = fields[k].indexOf('=');
                a.put(fields[k].substring(0, eq), fields[k].substring(eq + 1).replace("\\n", "\n"));
            }
            if (fields[0].equals("config")) {
                config.add(a);
            } else if (fields[0].equals("folder")) {
                folders.put(a.getOrDefault("d", ""), folder = new Folder());
                folder.attrs = a;
            } else if (fields[0].equals("dir")) {
                a.put("t", "0");
                folder.rows.add(a);
            } else if (fields[0].equals("item")) {
                // id=A..B gives items A to B, "#" in their values counting 1, 2, ...; a row with an
                // id given before repeats that item, with any fields given here on top.
                String[] range = (a.get("id") + ".." + a.get("id")).split("\\.\\.");
                int from = Integer.parseInt(range[0]);
                for (int id = from; id <= Integer.parseInt(range[1]); id++) {
                    Map<String, String> row = new LinkedHashMap<>(items.getOrDefault("" + id, a));
                    for (Map.Entry<String, String> e : a.entrySet()) {
                        row.put(e.getKey(), e.getValue().replace("#", "" + (id - from + 1)));
                    }
                    row.put("id", last = "" + id);
                    items.putIfAbsent(last, row);
                    folder.rows.add(row);
                }
            } else if (fields[0].equals("offer")) {
                offers.computeIfAbsent(last, k -> new ArrayList<>()).add(a);
            } else {
                throw new IllegalStateException("catalogue: what is " + line);
            }
        }
        loaded = stamp;
    }

    private static Map<String, String> params(String query) {
        Map<String, String> p = new HashMap<>();
        for (String kv : (query == null ? "" : query).split("&")) {
            int eq = kv.indexOf('=');
            try {
                if (eq > 0) {
                    p.put(kv.substring(0, eq), URLDecoder.decode(kv.substring(eq + 1), "UTF-8"));
                }
            } catch (Exception e) {
                throw new Status(400);
            }
        }
        return p;
    }

    private static void check(boolean ok, int code) {
        if (!ok) {
            throw new Status(code);
        }
    }

    private static byte[] md5(byte[] data) {
        try {
            return MessageDigest.getInstance("MD5").digest(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Set<String> set(String names) { return new HashSet<>(Arrays.asList(names.split(" "))); }

    /**
     * A VMessage being written: each entry a type byte (0 int, 1 string, 2 bytes), a name-length
     * byte, the name, then the int as a 7-bit big-endian varint, or a varint length and the data.
     */
    static final class Msg {
        final Map<String, Object> entries = new LinkedHashMap<>();

        Msg i(String name, int v) { entries.put(name, v); return this; }
        Msg s(String name, String v) { entries.put(name, v); return this; }
        Msg b(String name, byte[] v) { entries.put(name, v); return this; }

        byte[] bytes() {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (Map.Entry<String, Object> e : entries.entrySet()) {
                Object v = e.getValue();
                byte[] name = e.getKey().getBytes(UTF_8);
                byte[] data = v instanceof String ? ((String) v).getBytes(UTF_8) : v instanceof byte[] ? (byte[]) v : null;
                out.write(data == null ? 0 : v instanceof String ? 1 : 2);
                out.write(name.length);
                out.write(name, 0, name.length);
                int n = data == null ? (Integer) v : data.length;
                for (int shift = 28; shift > 0; shift -= 7) {
                    if (n >>> shift != 0) {
                        out.write(0x80 | (n >>> shift) & 0x7f);
                    }
                }
                out.write(n & 0x7f);
                if (data != null) {
                    out.write(data, 0, data.length);
                }
            }
            return out.toByteArray();
        }
    }

    /** ContentServer 001|002 [port]: serves stubs/catalogue.txt (or ./catalogue.txt) as that part's server. */
    public static void main(String[] args) throws IOException {
        if (args.length == 0 || !PARTS.containsKey(args[0])) {
            System.err.println("usage: ContentServer 001|002 [port]");
            System.exit(2);
        }
        File cat = new File("stubs/catalogue.txt").exists() ? new File("stubs/catalogue.txt") : new File("catalogue.txt");
        boolean one = args[0].equals("001");
        ContentServer s = new ContentServer(PARTS.get(args[0]), one ? 10 : 20, cat);
        s.verbose = true;
        int port = s.start(args.length > 1 ? Integer.parseInt(args[1]) : one ? 8001 : 8002);
        System.out.println("Content server stand-in for part " + args[0] + " at http://localhost:" + port + s.prefix
                + "prog, " + s.pageSize + " rows a page, catalogue " + cat.getAbsolutePath());
    }
}
