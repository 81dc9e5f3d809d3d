/*
 * RedisGraphStandIn: a stand-in for a RedisGraph server (a Redis server with the graph module), for this
 * project's tests and runs only. No registry serves the graph module here, so this small replacement does the
 * real work for exactly what the project sends: RESP2 on 127.0.0.1, a thread per connection, one in-memory
 * keyspace behind one lock, a few plain Redis commands, and GRAPH.QUERY / GRAPH.DELETE running the Cypher
 * forms that the project's query builders emit, answered in the compact result set that jredisgraph reads.
 * Nothing is written to disk.
 *
 * Start: java stubs/RedisGraphStandIn.java [port]   (port 6379 when none is given)
 */

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

public class RedisGraphStandIn {

    private static final Object LOCK = new Object();
    private static final Map<String, Object> keyspace = new LinkedHashMap<>();
    private static final long startMillis = System.currentTimeMillis();
    private static int port;

    public static void main(String[] args) throws IOException {
        port = args.length > 0 ? Integer.parseInt(args[0]) : 6379;
        try (ServerSocket server = new ServerSocket(port, 128, InetAddress.getByName("127.0.0.1"))) {
            System.out.println("RedisGraphStandIn listening on 127.0.0.1:" + port);
            while (true) {
                Socket socket = server.accept();
                Thread thread = new Thread(() -> serve(socket));
                thread.setDaemon(true);
                thread.start();
            }
        }
    }

    // ------------------------------------------------------------------ RESP

    /** An error reply. */
    static final class Err extends RuntimeException {
        Err(String message) {
            super(message);
        }
    }

    /** A status reply such as +OK. */
    record Status(String text) {
    }

    private static void serve(Socket socket) {
        try (socket; InputStream in = new BufferedInputStream(socket.getInputStream());
             OutputStream out = new BufferedOutputStream(socket.getOutputStream())) {
            List<String> command;
            while ((command = readCommand(in)) != null) {
                if (command.isEmpty()) {
                    continue;
                }
                Object reply;
                try {
                    synchronized (LOCK) {
                        reply = execute(command);
                    }
                } catch (Err e) {
                    reply = e;
                } catch (RuntimeException e) {
                    reply = new Err("ERR " + e);
                }
                write(out, reply);
                out.flush();
                if ("QUIT".equalsIgnoreCase(command.get(0))) {
                    return;
                }
            }
        } catch (IOException ignored) {
            // the client went away
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        int c;
        while ((c = in.read()) != -1) {
            if (c == '\n') {
                int end = line.length();
                return end > 0 && line.charAt(end - 1) == '\r' ? line.substring(0, end - 1) : line.toString();
            }
            line.append((char) c);
        }
        return line.length() == 0 ? null : line.toString();
    }

    /** A RESP array of bulk strings; null at the end of input. */
    private static List<String> readCommand(InputStream in) throws IOException {
        String line = readLine(in);
        if (line == null) {
            return null;
        }
        // Only RESP arrays are read. A real Redis server also accepts inline commands, which are
        // plain text lines such as a hand-typed PING; here such a line ends the connection with no
        // reply.
        if (!line.startsWith("*")) {
            throw new IOException("protocol error");
        }
        List<String> command = new ArrayList<>();
        int count = Integer.parseInt(line.substring(1));
        for (int i = 0; i < count; i++) {
            String header = readLine(in);
            if (header == null || !header.startsWith("$")) {
                throw new IOException("protocol error");
            }
            byte[] data = in.readNBytes(Integer.parseInt(header.substring(1)));
            in.readNBytes(2);
            command.add(new String(data, StandardCharsets.UTF_8));
        }
        return command;
    }

    private static void write(OutputStream out, Object reply) throws IOException {
        if (reply == null) {
            out.write("$-1\r\n".getBytes(StandardCharsets.UTF_8));
        } else if (reply instanceof Err) {
            out.write(("-" + ((Err) reply).getMessage().replace('\r', ' ').replace('\n', ' ') + "\r\n").getBytes(StandardCharsets.UTF_8));
        } else if (reply instanceof Status) {
            out.write(("+" + ((Status) reply).text() + "\r\n").getBytes(StandardCharsets.UTF_8));
        } else if (reply instanceof Long || reply instanceof Integer) {
            out.write((":" + reply + "\r\n").getBytes(StandardCharsets.UTF_8));
        } else if (reply instanceof List) {
            List<?> list = (List<?>) reply;
            out.write(("*" + list.size() + "\r\n").getBytes(StandardCharsets.UTF_8));
            for (Object item : list) {
                write(out, item);
            }
        } else {
            byte[] data = String.valueOf(reply).getBytes(StandardCharsets.UTF_8);
            out.write(("$" + data.length + "\r\n").getBytes(StandardCharsets.UTF_8));
            out.write(data);
            out.write("\r\n".getBytes(StandardCharsets.UTF_8));
        }
    }

    // ------------------------------------------------------------------ plain commands

    private static final Status OK = new Status("OK");

    private static Object execute(List<String> command) {
        String name = command.get(0).toUpperCase(Locale.ROOT);
        List<String> args = command.subList(1, command.size());
        switch (name) {
            case "PING":
                return args.isEmpty() ? new Status("PONG") : args.get(0);
            case "QUIT":
                return OK;
            case "DEL": {
                // DEL with no key answers 0 here, while Redis rejects it with a
                // wrong-number-of-arguments error.
                long removed = args.stream().filter(key -> keyspace.remove(key) != null).count();
                return removed;
            }
            case "KEYS": {
                arity(args, 1, name);
                Pattern pattern = globToRegex(args.get(0));
                List<Object> keys = new ArrayList<>();
                keyspace.keySet().stream().filter(key -> pattern.matcher(key).matches()).forEach(keys::add);
                return keys;
            }
            case "HMSET": {
                if (args.size() < 3 || args.size() % 2 == 0) {
                    throw new Err("ERR wrong number of arguments for 'hmset' command");
                }
                Map<String, String> hash = typed(args.get(0), Map.class, true);
                for (int i = 1; i < args.size(); i += 2) {
                    hash.put(args.get(i), args.get(i + 1));
                }
                return OK;
            }
            case "HGETALL": {
                arity(args, 1, name);
                Map<String, String> hash = typed(args.get(0), Map.class, false);
                List<Object> flat = new ArrayList<>();
                if (hash != null) {
                    hash.forEach((field, value) -> {
                        flat.add(field);
                        flat.add(value);
                    });
                }
                return flat;
            }
            case "SADD": {
                if (args.size() < 2) {
                    throw new Err("ERR wrong number of arguments for 'sadd' command");
                }
                Set<String> set = typed(args.get(0), Set.class, true);
                return args.subList(1, args.size()).stream().filter(set::add).count();
            }
            case "SMEMBERS": {
                arity(args, 1, name);
                Set<String> set = typed(args.get(0), Set.class, false);
                return set == null ? new ArrayList<>() : new ArrayList<Object>(set);
            }
            case "SINTER": {
                if (args.isEmpty()) {
                    throw new Err("ERR wrong number of arguments for 'sinter' command");
                }
                Set<String> result = null;
                for (String key : args) {
                    Set<String> set = typed(key, Set.class, false);
                    if (set == null) {
                        return new ArrayList<>();
                    }
                    if (result == null) {
                        result = new LinkedHashSet<>(set);
                    } else {
                        result.retainAll(set);
                    }
                }
                return new ArrayList<Object>(result);
            }
            case "INFO":
                return info(args.isEmpty() ? "default" : args.get(0).toLowerCase(Locale.ROOT));
            case "SAVE":
                // Nothing is written to disk: SAVE and BGSAVE only move the time reported as
                // rdb_last_save_time, where Redis would write a snapshot.
                lastSave = System.currentTimeMillis() / 1000;
                return OK;
            case "BGSAVE":
                lastSave = System.currentTimeMillis() / 1000;
                return new Status("Background saving started");
            case "GRAPH.QUERY": {
                if (args.size() < 2) {
                    throw new Err("ERR wrong number of arguments for 'graph.query' command");
                }
                return graphQuery(args.get(0), args.get(1));
            }
            case "GRAPH.DELETE": {
                arity(args, 1, name);
                long start = System.nanoTime();
                if (!(keyspace.get(args.get(0)) instanceof Graph)) {
                    throw new Err("ERR Graph was not found in database.");
                }
                keyspace.remove(args.get(0));
                return "Graph removed, internal execution time: " + millisSince(start) + " milliseconds";
            }
            default:
                throw new Err("ERR unknown command '" + command.get(0) + "'");
        }
    }

    private static long lastSave = startMillis / 1000;

    private static void arity(List<String> args, int count, String name) {
        if (args.size() != count) {
            throw new Err("ERR wrong number of arguments for '" + name.toLowerCase(Locale.ROOT) + "' command");
        }
    }

    /** The value at key if it is of the given type; null, or a new value when create is set, if absent. */
    @SuppressWarnings("unchecked")
    private static <T> T typed(String key, Class<?> type, boolean create) {
        Object value = keyspace.get(key);
        if (value == null && create) {
            value = type == Map.class ? new LinkedHashMap<String, String>() : new LinkedHashSet<String>();
            keyspace.put(key, value);
        }
        if (value != null && !type.isInstance(value)) {
            throw new Err("WRONGTYPE Operation against a key holding the wrong kind of value");
        }
        return (T) value;
    }

    /** A KEYS pattern whose only wildcard is '*', the one the project sends. */
    private static Pattern globToRegex(String glob) {
        StringBuilder regex = new StringBuilder();
        for (char c : glob.toCharArray()) {
            // '?' and '[...]' are matched literally here, while Redis KEYS also treats them as
            // glob wildcards.
            regex.append(c == '*' ? ".*" : Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL);
    }

    /** Bytes of what is stored, keys and values, as an estimate of the memory in use. */
    private static long usedMemory() {
        long bytes = 0;
        for (Map.Entry<String, Object> entry : keyspace.entrySet()) {
            bytes += 16 + entry.getKey().length();
            Object value = entry.getValue();
            if (value instanceof Map) {
                for (Map.Entry<?, ?> field : ((Map<?, ?>) value).entrySet()) {
                    bytes += 16 + field.getKey().toString().length() + field.getValue().toString().length();
                }
            } else if (value instanceof Set) {
                for (Object member : (Set<?>) value) {
                    bytes += 16 + member.toString().length();
                }
            } else if (value instanceof Graph) {
                bytes += ((Graph) value).size();
            }
        }
        return bytes;
    }

    private static String info(String section) {
        Map<String, List<String>> sections = new LinkedHashMap<>();
        // The version is fixed and each section holds only a few fields. A real server reports its
        // own version and many more fields and sections, and its used_memory comes from the
        // allocator rather than from an estimate like usedMemory.
        sections.put("server", List.of("redis_version:6.0.0", "redis_mode:standalone", "process_id:" + ProcessHandle.current().pid(),
                "tcp_port:" + port, "uptime_in_seconds:" + (System.currentTimeMillis() - startMillis) / 1000));
        long used = usedMemory();
        sections.put("memory", List.of("used_memory:" + used, "used_memory_human:" + String.format(Locale.ROOT, "%.2fK", used / 1024.0)));
        sections.put("persistence", List.of("loading:0", "rdb_bgsave_in_progress:0", "rdb_last_save_time:" + lastSave));
        sections.put("keyspace", keyspace.isEmpty() ? List.of() : List.of("db0:keys=" + keyspace.size() + ",expires=0,avg_ttl=0"));
        boolean all = "default".equals(section) || "all".equals(section) || "everything".equals(section);
        StringBuilder text = new StringBuilder();
        sections.forEach((name, lines) -> {
            if (all || name.equals(section)) {
                if (text.length() > 0) {
                    text.append("\r\n");
                }
                text.append("# ").append(Character.toUpperCase(name.charAt(0))).append(name.substring(1)).append("\r\n");
                lines.forEach(line -> text.append(line).append("\r\n"));
            }
        });
        return text.toString();
    }

    private static String millisSince(long startNanos) {
        return String.format(Locale.ROOT, "%.6f", (System.nanoTime() - startNanos) / 1_000_000.0);
    }

    // ------------------------------------------------------------------ graph store

    static final class NodeEntity {
        final long id;
        final List<String> labels = new ArrayList<>();
        final Map<String, Object> props = new LinkedHashMap<>();

        NodeEntity(long id) {
            this.id = id;
        }
    }

    static final class EdgeEntity {
        final long id;
        final String type;
        final NodeEntity src;
        final NodeEntity dst;
        final Map<String, Object> props = new LinkedHashMap<>();

        EdgeEntity(long id, String type, NodeEntity src, NodeEntity dst) {
            this.id = id;
            this.type = type;
            this.src = src;
            this.dst = dst;
        }
    }

    static final class Graph {
        final List<String> labels = new ArrayList<>();
        final List<String> propertyKeys = new ArrayList<>();
        final List<String> relationshipTypes = new ArrayList<>();
        final Map<Long, NodeEntity> nodes = new LinkedHashMap<>();
        final Map<Long, EdgeEntity> edges = new LinkedHashMap<>();
        final Set<String> indices = new HashSet<>();
        long nextNodeId;
        long nextEdgeId;

        static int idOf(List<String> names, String name) {
            int id = names.indexOf(name);
            if (id < 0) {
                names.add(name);
                id = names.size() - 1;
            }
            return id;
        }

        long size() {
            long bytes = 0;
            for (NodeEntity node : nodes.values()) {
                bytes += 64 + node.props.toString().length();
            }
            for (EdgeEntity edge : edges.values()) {
                bytes += 64 + edge.props.toString().length();
            }
            return bytes;
        }
    }

    /** Counters of what a query changed. */
    static final class Stats {
        int labelsAdded;
        int nodesCreated;
        int propertiesSet;
        int relationshipsCreated;
        int nodesDeleted;
        int relationshipsDeleted;
        int indicesCreated;
    }

    /** Always answers in the compact form, with or without --compact. */
    private static Object graphQuery(String key, String text) {
        long start = System.nanoTime();
        Object stored = keyspace.get(key);
        if (stored != null && !(stored instanceof Graph)) {
            throw new Err("WRONGTYPE Operation against a key holding the wrong kind of value");
        }
        Cypher query = new Cypher(text);
        List<Clause> clauses = query.parseQuery();
        Graph graph = stored != null ? (Graph) stored : new Graph();
        Stats stats = new Stats();
        Result result = new Executor(graph, stats).run(clauses);
        if (stored == null && query.writes) {
            keyspace.put(key, graph);
        }
        List<Object> statistics = new ArrayList<>();
        addStat(statistics, "Labels added", stats.labelsAdded);
        addStat(statistics, "Nodes created", stats.nodesCreated);
        addStat(statistics, "Properties set", stats.propertiesSet);
        addStat(statistics, "Relationships created", stats.relationshipsCreated);
        addStat(statistics, "Nodes deleted", stats.nodesDeleted);
        addStat(statistics, "Relationships deleted", stats.relationshipsDeleted);
        addStat(statistics, "Indices created", stats.indicesCreated);
        statistics.add("Query internal execution time: " + millisSince(start) + " milliseconds");
        if (result == null) {
            return List.of(statistics);
        }
        return List.of(result.header(), result.rows(graph), statistics);
    }

    private static void addStat(List<Object> statistics, String label, int value) {
        if (value != 0) {
            statistics.add(label + ": " + value);
        }
    }

    // ------------------------------------------------------------------ Cypher: tokens and syntax

    enum T { IDENT, STRING, INT, DOUBLE, SYM, END }

    record Token(T type, String text, int start, int end) {
    }

    /** An expression evaluated against one row of bindings. */
    interface Expr {
        Object eval(Map<String, Object> row);
    }

    /** count(x) or sum(x) in a RETURN item. */
    record Aggregate(String function, Expr argument) implements Expr {
        public Object eval(Map<String, Object> row) {
            throw new Err("Aggregate function " + function + " is not allowed here");
        }
    }

    record PropertyMap(Map<String, Expr> entries) {
        Map<String, Object> eval(Map<String, Object> row) {
            Map<String, Object> values = new LinkedHashMap<>();
            entries.forEach((name, expr) -> values.put(name, expr.eval(row)));
            return values;
        }
    }

    record NodePattern(String alias, List<String> labels, PropertyMap props) {
    }

    /** An outgoing relation, (a)-[]->(b), the only direction the builders write. */
    record RelPattern(String alias, List<String> types, PropertyMap props) {
    }

    record Chain(List<NodePattern> nodes, List<RelPattern> rels) {
    }

    record Item(Expr expr, String name) {
    }

    interface Clause {
    }

    record Match(List<Chain> chains) implements Clause {
    }

    record Merge(Chain chain) implements Clause {
    }

    record Create(List<Chain> chains) implements Clause {
    }

    record CreateIndex(String label, String property) implements Clause {
    }

    record Where(Expr condition) implements Clause {
    }

    record SetItem(String alias, String property, Expr value) {
    }

    record SetClause(List<SetItem> items) implements Clause {
    }

    record Delete(List<String> aliases) implements Clause {
    }

    record Return(List<Item> items, boolean distinct) implements Clause {
    }

    record Call(String procedure) implements Clause {
    }

    static final class Cypher {
        private final String text;
        private final List<Token> tokens = new ArrayList<>();
        private int pos;
        /** alias to 'n' (node) or 'e' (edge), as the patterns declare them */
        final Map<String, Character> kinds = new HashMap<>();
        boolean writes;

        Cypher(String text) {
            this.text = text;
            tokenize();
        }

        private Err error(String message) {
            Token token = tokens.get(Math.min(pos, tokens.size() - 1));
            return new Err("errMsg: Invalid input at position " + token.start() + ": " + message + " (near '" + token.text() + "')");
        }

        private void tokenize() {
            int i = 0;
            int n = text.length();
            while (i < n) {
                char c = text.charAt(i);
                if (Character.isWhitespace(c)) {
                    i++;
                } else if (Character.isLetter(c) || c == '_') {
                    int s = i;
                    while (i < n && (Character.isLetterOrDigit(text.charAt(i)) || text.charAt(i) == '_')) {
                        i++;
                    }
                    tokens.add(new Token(T.IDENT, text.substring(s, i), s, i));
                } else if (Character.isDigit(c)) {
                    int s = i;
                    while (i < n && Character.isDigit(text.charAt(i))) {
                        i++;
                    }
                    boolean decimal = i + 1 < n && text.charAt(i) == '.' && Character.isDigit(text.charAt(i + 1));
                    if (decimal) {
                        i++;
                        while (i < n && Character.isDigit(text.charAt(i))) {
                            i++;
                        }
                    }
                    tokens.add(new Token(decimal ? T.DOUBLE : T.INT, text.substring(s, i), s, i));
                } else if (c == '\'') {
                    int s = i++;
                    StringBuilder value = new StringBuilder();
                    while (i < n && text.charAt(i) != c) {
                        char ch = text.charAt(i++);
                        if (ch == '\\' && i < n) {
                            char escaped = text.charAt(i++);
                            value.append(escaped == 'n' ? '\n' : escaped == 't' ? '\t' : escaped);
                        } else {
                            value.append(ch);
                        }
                    }
                    if (i >= n) {
                        throw new Err("errMsg: unterminated string at position " + s);
                    }
                    i++;
                    tokens.add(new Token(T.STRING, value.toString(), s, i));
                } else {
                    String two = i + 1 < n ? text.substring(i, i + 2) : "";
                    if (two.equals("<>") || two.equals("!=") || two.equals("<=") || two.equals(">=")) {
                        tokens.add(new Token(T.SYM, two, i, i + 2));
                        i += 2;
                    } else if ("()[]{}:,.-<>=+".indexOf(c) >= 0) {
                        tokens.add(new Token(T.SYM, String.valueOf(c), i, i + 1));
                        i++;
                    } else {
                        throw new Err("errMsg: Invalid input '" + c + "' at position " + i);
                    }
                }
            }
            tokens.add(new Token(T.END, "", n, n));
        }

        private Token peek() {
            return tokens.get(pos);
        }

        private Token next() {
            return tokens.get(pos++);
        }

        private boolean isSym(String sym) {
            return peek().type() == T.SYM && peek().text().equals(sym);
        }

        private boolean isWord(String word) {
            return peek().type() == T.IDENT && peek().text().equalsIgnoreCase(word);
        }

        private boolean acceptSym(String sym) {
            if (isSym(sym)) {
                pos++;
                return true;
            }
            return false;
        }

        private boolean acceptWord(String word) {
            if (isWord(word)) {
                pos++;
                return true;
            }
            return false;
        }

        private void expectSym(String sym) {
            if (!acceptSym(sym)) {
                throw error("expected '" + sym + "'");
            }
        }

        private void expectWord(String word) {
            if (!acceptWord(word)) {
                throw error("expected " + word);
            }
        }

        private String ident() {
            if (peek().type() != T.IDENT) {
                throw error("expected a name");
            }
            return next().text();
        }

        List<Clause> parseQuery() {
            List<Clause> clauses = new ArrayList<>();
            while (peek().type() != T.END) {
                clauses.add(parseClause());
            }
            if (clauses.isEmpty()) {
                throw new Err("errMsg: empty query");
            }
            return clauses;
        }

        private Clause parseClause() {
            if (acceptWord("MATCH")) {
                return new Match(parseChains());
            }
            if (acceptWord("MERGE")) {
                writes = true;
                return new Merge(parseChain());
            }
            if (acceptWord("CREATE")) {
                writes = true;
                if (acceptWord("INDEX")) {
                    expectWord("ON");
                    expectSym(":");
                    String label = ident();
                    expectSym("(");
                    String property = ident();
                    expectSym(")");
                    return new CreateIndex(label, property);
                }
                return new Create(parseChains());
            }
            if (acceptWord("WHERE")) {
                return new Where(parseExpr());
            }
            if (acceptWord("SET")) {
                writes = true;
                List<SetItem> items = new ArrayList<>();
                do {
                    String alias = ident();
                    expectSym(".");
                    String property = ident();
                    expectSym("=");
                    items.add(new SetItem(alias, property, parseExpr()));
                } while (acceptSym(","));
                return new SetClause(items);
            }
            if (acceptWord("DELETE")) {
                writes = true;
                List<String> aliases = new ArrayList<>();
                do {
                    aliases.add(ident());
                } while (acceptSym(","));
                return new Delete(aliases);
            }
            if (acceptWord("RETURN")) {
                boolean distinct = acceptWord("DISTINCT");
                List<Item> items = new ArrayList<>();
                do {
                    int start = peek().start();
                    Expr expr = parseExpr();
                    items.add(new Item(expr, text.substring(start, tokens.get(pos - 1).end())));
                } while (acceptSym(","));
                return new Return(items, distinct);
            }
            if (acceptWord("CALL")) {
                StringBuilder procedure = new StringBuilder(ident());
                while (acceptSym(".")) {
                    procedure.append('.').append(ident());
                }
                expectSym("(");
                expectSym(")");
                return new Call(procedure.toString());
            }
            throw error("unknown clause");
        }

        private List<Chain> parseChains() {
            List<Chain> chains = new ArrayList<>();
            do {
                chains.add(parseChain());
            } while (acceptSym(","));
            return chains;
        }

        private Chain parseChain() {
            List<NodePattern> nodes = new ArrayList<>();
            List<RelPattern> rels = new ArrayList<>();
            nodes.add(parseNode());
            while (isSym("-")) {
                rels.add(parseRel());
                nodes.add(parseNode());
            }
            return new Chain(nodes, rels);
        }

        private NodePattern parseNode() {
            expectSym("(");
            String alias = peek().type() == T.IDENT ? ident() : null;
            List<String> labels = new ArrayList<>();
            while (acceptSym(":")) {
                labels.add(ident());
            }
            PropertyMap props = isSym("{") ? parseMap() : null;
            expectSym(")");
            declare(alias, 'n');
            return new NodePattern(alias, labels, props);
        }

        private RelPattern parseRel() {
            expectSym("-");
            String alias = null;
            List<String> types = new ArrayList<>();
            PropertyMap props = null;
            if (acceptSym("[")) {
                alias = peek().type() == T.IDENT ? ident() : null;
                if (acceptSym(":")) {
                    types.add(ident());
                }
                props = isSym("{") ? parseMap() : null;
                expectSym("]");
            }
            expectSym("-");
            expectSym(">");
            declare(alias, 'e');
            return new RelPattern(alias, types, props);
        }

        private void declare(String alias, char kind) {
            if (alias != null) {
                Character known = kinds.putIfAbsent(alias, kind);
                if (known != null && known != kind) {
                    throw error("'" + alias + "' is used as a node and as a relation");
                }
            }
        }

        private PropertyMap parseMap() {
            expectSym("{");
            Map<String, Expr> entries = new LinkedHashMap<>();
            if (!isSym("}")) {
                do {
                    String name = ident();
                    expectSym(":");
                    entries.put(name, parseExpr());
                } while (acceptSym(","));
            }
            expectSym("}");
            return new PropertyMap(entries);
        }

        // expressions: OR < AND < comparison < + < unary < primary

        Expr parseExpr() {
            Expr left = parseAnd();
            while (acceptWord("OR")) {
                Expr l = left;
                Expr r = parseAnd();
                left = row -> truthy(l.eval(row)) || truthy(r.eval(row));
            }
            return left;
        }

        private Expr parseAnd() {
            Expr left = parseComparison();
            while (acceptWord("AND")) {
                Expr l = left;
                Expr r = parseComparison();
                left = row -> truthy(l.eval(row)) && truthy(r.eval(row));
            }
            return left;
        }

        private Expr parseComparison() {
            Expr left = parseAdd();
            for (String op : List.of("=", "<>", "!=", "<=", ">=", "<", ">")) {
                if (acceptSym(op)) {
                    Expr l = left;
                    Expr r = parseAdd();
                    return row -> compare(op, l.eval(row), r.eval(row));
                }
            }
            return left;
        }

        private Expr parseAdd() {
            Expr left = parseUnary();
            while (acceptSym("+")) {
                Expr l = left;
                Expr r = parseUnary();
                left = row -> arithmetic(true, l.eval(row), r.eval(row));
            }
            return left;
        }

        private Expr parseUnary() {
            if (acceptSym("-")) {
                Expr operand = parseUnary();
                return row -> arithmetic(false, 0L, operand.eval(row));
            }
            return parsePrimary();
        }

        private Expr parsePrimary() {
            Token token = next();
            switch (token.type()) {
                case STRING:
                    return row -> token.text();
                case INT: {
                    Long value = Long.valueOf(token.text());
                    return row -> value;
                }
                case DOUBLE: {
                    Double value = Double.valueOf(token.text());
                    return row -> value;
                }
                case SYM:
                    if (token.text().equals("(")) {
                        Expr inner = parseExpr();
                        expectSym(")");
                        return inner;
                    }
                    pos--;
                    throw error("unexpected symbol");
                case IDENT:
                    return parseName(token.text());
                default:
                    pos--;
                    throw error("unexpected end of query");
            }
        }

        private Expr parseName(String name) {
            String lower = name.toLowerCase(Locale.ROOT);
            if (lower.equals("true") || lower.equals("false")) {
                Boolean value = Boolean.valueOf(lower);
                return row -> value;
            }
            if (lower.equals("null")) {
                return row -> null;
            }
            if (acceptSym("(")) {
                Expr argument = parseExpr();
                expectSym(")");
                switch (lower) {
                    case "id":
                        return row -> {
                            Object entity = argument.eval(row);
                            return entity instanceof NodeEntity ? (Object) ((NodeEntity) entity).id
                                    : entity instanceof EdgeEntity ? (Object) ((EdgeEntity) entity).id : null;
                        };
                    case "count":
                    case "sum":
                        return new Aggregate(lower, argument);
                    default:
                        // Only id, count and sum exist here. RedisGraph offers many more
                        // functions, and any of them fails here as unknown.
                        throw new Err("errMsg: Unknown function '" + name + "'");
                }
            }
            if (acceptSym(".")) {
                String property = ident();
                return row -> {
                    Object entity = variable(row, name);
                    if (entity instanceof NodeEntity) {
                        return ((NodeEntity) entity).props.get(property);
                    }
                    return entity instanceof EdgeEntity ? ((EdgeEntity) entity).props.get(property) : null;
                };
            }
            return row -> variable(row, name);
        }

        private static Object variable(Map<String, Object> row, String name) {
            if (!row.containsKey(name)) {
                throw new Err("errMsg: " + name + " not defined");
            }
            return row.get(name);
        }
    }

    static boolean truthy(Object value) {
        return Boolean.TRUE.equals(value);
    }

    static Object arithmetic(boolean plus, Object left, Object right) {
        if (left == null || right == null) {
            return null;
        }
        if (left instanceof Number && right instanceof Number) {
            if (left instanceof Long && right instanceof Long) {
                return plus ? (Long) left + (Long) right : (Long) left - (Long) right;
            }
            double l = ((Number) left).doubleValue();
            double r = ((Number) right).doubleValue();
            return plus ? l + r : l - r;
        }
        if (plus && (left instanceof String || right instanceof String)) {
            return String.valueOf(left) + right;
        }
        throw new Err("errMsg: Type mismatch: can't apply " + (plus ? "+" : "-") + " to " + left + " and " + right);
    }

    /** A comparison with null, or between values of different kinds, is false. */
    static Boolean compare(String op, Object left, Object right) {
        if (left == null || right == null) {
            return false;
        }
        int order;
        if (left instanceof Number && right instanceof Number) {
            order = left instanceof Long && right instanceof Long ? Long.compare((Long) left, (Long) right)
                    : Double.compare(((Number) left).doubleValue(), ((Number) right).doubleValue());
        } else if (left instanceof String && right instanceof String) {
            order = ((String) left).compareTo((String) right);
        } else if (left instanceof Boolean && right instanceof Boolean) {
            order = Boolean.compare((Boolean) left, (Boolean) right);
        } else if (left.getClass() == right.getClass()) {
            order = left == right ? 0 : 1;
            if (!op.equals("=") && !op.equals("<>") && !op.equals("!=")) {
                return false;
            }
        } else {
            return false;
        }
        switch (op) {
            case "=":
                return order == 0;
            case "<>":
            case "!=":
                return order != 0;
            case "<":
                return order < 0;
            case ">":
                return order > 0;
            case "<=":
                return order <= 0;
            default:
                return order >= 0;
        }
    }

    /** Property values match as the = comparison does. */
    static boolean sameValue(Object a, Object b) {
        return a == null ? b == null : truthy(compare("=", a, b));
    }

    // ------------------------------------------------------------------ Cypher: execution

    /** The columns of a RETURN or CALL and their rows. */
    record Result(List<String> names, List<Integer> types, List<List<Object>> values) {

        List<Object> header() {
            List<Object> header = new ArrayList<>();
            for (int i = 0; i < names.size(); i++) {
                header.add(List.of((long) types.get(i), names.get(i)));
            }
            return header;
        }

        List<Object> rows(Graph graph) {
            List<Object> rows = new ArrayList<>();
            for (List<Object> row : values) {
                List<Object> encoded = new ArrayList<>();
                for (int i = 0; i < row.size(); i++) {
                    Object value = row.get(i);
                    if (types.get(i) == 1) {
                        encoded.add(scalar(value));
                    } else {
                        encoded.add(entity(graph, value));
                    }
                }
                rows.add(encoded);
            }
            return rows;
        }

        private static List<Object> scalar(Object value) {
            if (value == null) {
                return Arrays.asList(1L, null);
            }
            if (value instanceof String) {
                return List.of(2L, value);
            }
            if (value instanceof Long) {
                return List.of(3L, value);
            }
            if (value instanceof Boolean) {
                return List.of(4L, value.toString());
            }
            if (value instanceof Double) {
                return List.of(5L, value.toString());
            }
            throw new Err("errMsg: a node or relation can't be returned as a scalar");
        }

        private static List<Object> properties(Graph graph, Map<String, Object> props) {
            List<Object> encoded = new ArrayList<>();
            props.forEach((name, value) -> {
                List<Object> property = new ArrayList<>();
                property.add((long) Graph.idOf(graph.propertyKeys, name));
                property.addAll(scalar(value));
                encoded.add(property);
            });
            return encoded;
        }

        private static List<Object> entity(Graph graph, Object value) {
            if (value instanceof NodeEntity) {
                NodeEntity node = (NodeEntity) value;
                List<Object> labels = new ArrayList<>();
                node.labels.forEach(label -> labels.add((long) Graph.idOf(graph.labels, label)));
                return List.of(node.id, labels, properties(graph, node.props));
            }
            EdgeEntity edge = (EdgeEntity) value;
            return List.of(edge.id, (long) Graph.idOf(graph.relationshipTypes, edge.type), edge.src.id, edge.dst.id,
                    properties(graph, edge.props));
        }

    }

    static final class Executor {
        private final Graph graph;
        private final Stats stats;

        Executor(Graph graph, Stats stats) {
            this.graph = graph;
            this.stats = stats;
        }

        Result run(List<Clause> clauses) {
            List<Map<String, Object>> rows = new ArrayList<>();
            rows.add(new HashMap<>());
            Result result = null;
            for (Clause clause : clauses) {
                if (result != null) {
                    throw new Err("errMsg: RETURN or CALL must be the last clause");
                }
                if (clause instanceof Match) {
                    List<Map<String, Object>> matched = new ArrayList<>();
                    for (Map<String, Object> row : rows) {
                        matchChains(((Match) clause).chains(), 0, row, matched);
                    }
                    rows = matched;
                } else if (clause instanceof Where) {
                    Expr condition = ((Where) clause).condition();
                    rows.removeIf(row -> !truthy(condition.eval(row)));
                } else if (clause instanceof Merge) {
                    Chain chain = ((Merge) clause).chain();
                    List<Map<String, Object>> merged = new ArrayList<>();
                    for (Map<String, Object> row : rows) {
                        List<Map<String, Object>> found = new ArrayList<>();
                        matchChains(List.of(chain), 0, row, found);
                        if (found.isEmpty()) {
                            Map<String, Object> created = new HashMap<>(row);
                            create(chain, created);
                            found.add(created);
                        }
                        merged.addAll(found);
                    }
                    rows = merged;
                } else if (clause instanceof Create) {
                    for (Map<String, Object> row : rows) {
                        for (Chain chain : ((Create) clause).chains()) {
                            create(chain, row);
                        }
                    }
                } else if (clause instanceof CreateIndex) {
                    CreateIndex index = (CreateIndex) clause;
                    Graph.idOf(graph.labels, index.label());
                    Graph.idOf(graph.propertyKeys, index.property());
                    // The index is only recorded, and matching still scans every node. RedisGraph
                    // would use the index for lookups, which changes speed but not results.
                    if (graph.indices.add(index.label() + ":" + index.property())) {
                        stats.indicesCreated++;
                    }
                } else if (clause instanceof SetClause) {
                    for (Map<String, Object> row : rows) {
                        for (SetItem item : ((SetClause) clause).items()) {
                            Object value = item.value().eval(row);
                            Map<String, Object> props = propsOf(Cypher.variable(row, item.alias()));
                            if (value == null) {
                                props.remove(item.property());
                            } else {
                                Graph.idOf(graph.propertyKeys, item.property());
                                props.put(item.property(), value);
                            }
                            stats.propertiesSet++;
                        }
                    }
                } else if (clause instanceof Delete) {
                    for (Map<String, Object> row : rows) {
                        for (String alias : ((Delete) clause).aliases()) {
                            delete(Cypher.variable(row, alias));
                        }
                    }
                } else if (clause instanceof Return) {
                    result = project((Return) clause, rows);
                } else if (clause instanceof Call) {
                    result = call(((Call) clause).procedure());
                }
            }
            return result;
        }

        private Map<String, Object> propsOf(Object entity) {
            if (entity instanceof NodeEntity) {
                return ((NodeEntity) entity).props;
            }
            if (entity instanceof EdgeEntity) {
                return ((EdgeEntity) entity).props;
            }
            throw new Err("errMsg: properties can only be set on a node or a relation");
        }

        private void delete(Object entity) {
            if (entity instanceof NodeEntity) {
                NodeEntity node = (NodeEntity) entity;
                if (graph.nodes.remove(node.id) != null) {
                    stats.nodesDeleted++;
                    Iterator<EdgeEntity> edges = graph.edges.values().iterator();
                    while (edges.hasNext()) {
                        EdgeEntity edge = edges.next();
                        if (edge.src == node || edge.dst == node) {
                            edges.remove();
                            stats.relationshipsDeleted++;
                        }
                    }
                }
            } else if (entity != null) {
                // Relations can't be deleted here, while RedisGraph's DELETE also accepts a bound
                // relation.
                throw new Err("errMsg: only nodes can be deleted");
            }
        }

        private Result call(String procedure) {
            List<String> names;
            String column;
            switch (procedure.toLowerCase(Locale.ROOT)) {
                case "db.labels":
                    names = graph.labels;
                    column = "label";
                    break;
                case "db.propertykeys":
                    names = graph.propertyKeys;
                    column = "propertyKey";
                    break;
                case "db.relationshiptypes":
                    names = graph.relationshipTypes;
                    column = "relationshipType";
                    break;
                default:
                    // Only these three procedures are known here, while RedisGraph registers more.
                    throw new Err("errMsg: Procedure `" + procedure + "` is not registered");
            }
            List<List<Object>> values = new ArrayList<>();
            names.forEach(name -> values.add(List.of(name)));
            return new Result(List.of(column), List.of(1), values);
        }

        // matching

        private void matchChains(List<Chain> chains, int index, Map<String, Object> row, List<Map<String, Object>> out) {
            if (index == chains.size()) {
                out.add(row);
                return;
            }
            Chain chain = chains.get(index);
            List<Map<String, Object>> matched = new ArrayList<>();
            matchNode(chain, 0, row, new HashSet<>(), matched);
            for (Map<String, Object> next : matched) {
                matchChains(chains, index + 1, next, out);
            }
        }

        private boolean nodeFits(NodePattern pattern, NodeEntity node, Map<String, Object> row) {
            if (!node.labels.containsAll(pattern.labels())) {
                return false;
            }
            return pattern.props() == null || propsFit(pattern.props().eval(row), node.props);
        }

        private static boolean propsFit(Map<String, Object> wanted, Map<String, Object> props) {
            for (Map.Entry<String, Object> entry : wanted.entrySet()) {
                if (!props.containsKey(entry.getKey()) || !sameValue(entry.getValue(), props.get(entry.getKey()))) {
                    return false;
                }
            }
            return true;
        }

        private void matchNode(Chain chain, int index, Map<String, Object> row, Set<EdgeEntity> usedEdges, List<Map<String, Object>> out) {
            NodePattern pattern = chain.nodes().get(index);
            Object bound = pattern.alias() == null ? null : row.get(pattern.alias());
            List<NodeEntity> candidates = bound instanceof NodeEntity ? List.of((NodeEntity) bound) : new ArrayList<>(graph.nodes.values());
            for (NodeEntity node : candidates) {
                continueWithNode(chain, index, node, row, usedEdges, out);
            }
        }

        private void continueWithNode(Chain chain, int index, NodeEntity node, Map<String, Object> row, Set<EdgeEntity> usedEdges,
                                      List<Map<String, Object>> out) {
            NodePattern pattern = chain.nodes().get(index);
            Object bound = pattern.alias() == null ? null : row.get(pattern.alias());
            if ((bound != null && bound != node) || !nodeFits(pattern, node, row)) {
                return;
            }
            Map<String, Object> next = row;
            if (pattern.alias() != null && bound == null) {
                next = new HashMap<>(row);
                next.put(pattern.alias(), node);
            }
            if (index == chain.rels().size()) {
                out.add(next);
                return;
            }
            RelPattern rel = chain.rels().get(index);
            Object boundEdge = rel.alias() == null ? null : next.get(rel.alias());
            Map<String, Object> wanted = rel.props() == null ? Map.of() : rel.props().eval(next);
            for (EdgeEntity edge : new ArrayList<>(graph.edges.values())) {
                if (usedEdges.contains(edge) || (boundEdge != null && boundEdge != edge)
                        || edge.src != node || (!rel.types().isEmpty() && !rel.types().contains(edge.type)) || !propsFit(wanted, edge.props)) {
                    continue;
                }
                Map<String, Object> withEdge = next;
                if (rel.alias() != null && boundEdge == null) {
                    withEdge = new HashMap<>(next);
                    withEdge.put(rel.alias(), edge);
                }
                usedEdges.add(edge);
                continueWithNode(chain, index + 1, edge.dst, withEdge, usedEdges, out);
                usedEdges.remove(edge);
            }
        }

        // creating

        private void create(Chain chain, Map<String, Object> row) {
            List<NodeEntity> nodes = new ArrayList<>();
            for (NodePattern pattern : chain.nodes()) {
                Object bound = pattern.alias() == null ? null : row.get(pattern.alias());
                if (bound instanceof NodeEntity) {
                    nodes.add((NodeEntity) bound);
                    continue;
                }
                if (bound != null) {
                    throw new Err("errMsg: '" + pattern.alias() + "' is not a node");
                }
                NodeEntity node = new NodeEntity(graph.nextNodeId++);
                for (String label : pattern.labels()) {
                    if (!graph.labels.contains(label)) {
                        graph.labels.add(label);
                        stats.labelsAdded++;
                    }
                    node.labels.add(label);
                }
                setAll(node.props, pattern.props(), row);
                graph.nodes.put(node.id, node);
                stats.nodesCreated++;
                if (pattern.alias() != null) {
                    row.put(pattern.alias(), node);
                }
                nodes.add(node);
            }
            for (int i = 0; i < chain.rels().size(); i++) {
                RelPattern rel = chain.rels().get(i);
                if (rel.types().size() != 1) {
                    throw new Err("errMsg: a created relation needs one type");
                }
                Graph.idOf(graph.relationshipTypes, rel.types().get(0));
                EdgeEntity edge = new EdgeEntity(graph.nextEdgeId++, rel.types().get(0), nodes.get(i), nodes.get(i + 1));
                setAll(edge.props, rel.props(), row);
                graph.edges.put(edge.id, edge);
                stats.relationshipsCreated++;
                if (rel.alias() != null) {
                    row.put(rel.alias(), edge);
                }
            }
        }

        private void setAll(Map<String, Object> target, PropertyMap props, Map<String, Object> row) {
            if (props == null) {
                return;
            }
            props.eval(row).forEach((name, value) -> {
                if (value != null) {
                    Graph.idOf(graph.propertyKeys, name);
                    target.put(name, value);
                    stats.propertiesSet++;
                }
            });
        }

        // projecting

        private Result project(Return clause, List<Map<String, Object>> rows) {
            List<Item> items = clause.items();
            boolean aggregating = items.stream().anyMatch(item -> item.expr() instanceof Aggregate);
            List<List<Object>> values = new ArrayList<>();
            if (aggregating) {
                Map<List<Object>, List<Map<String, Object>>> groups = new LinkedHashMap<>();
                for (Map<String, Object> row : rows) {
                    List<Object> key = new ArrayList<>();
                    for (Item item : items) {
                        key.add(item.expr() instanceof Aggregate ? null : new Key(item.expr().eval(row)));
                    }
                    groups.computeIfAbsent(key, k -> new ArrayList<>()).add(row);
                }
                if (groups.isEmpty() && items.stream().allMatch(item -> item.expr() instanceof Aggregate)) {
                    groups.put(new ArrayList<>(), new ArrayList<>());
                }
                for (List<Map<String, Object>> group : groups.values()) {
                    List<Object> value = new ArrayList<>();
                    for (Item item : items) {
                        value.add(item.expr() instanceof Aggregate ? aggregate((Aggregate) item.expr(), group)
                                : item.expr().eval(group.get(0)));
                    }
                    values.add(value);
                }
            } else {
                for (Map<String, Object> row : rows) {
                    List<Object> value = new ArrayList<>();
                    for (Item item : items) {
                        value.add(item.expr().eval(row));
                    }
                    values.add(value);
                }
            }
            if (clause.distinct()) {
                Set<List<Key>> seen = new HashSet<>();
                values.removeIf(value -> !seen.add(value.stream().map(Key::new).toList()));
            }
            List<String> names = new ArrayList<>();
            List<Integer> types = new ArrayList<>();
            for (int i = 0; i < items.size(); i++) {
                names.add(items.get(i).name());
                int column = i;
                Object sample = values.stream().map(value -> value.get(column)).filter(Objects::nonNull).findFirst().orElse(null);
                types.add(sample instanceof NodeEntity ? 2 : sample instanceof EdgeEntity ? 3 : 1);
            }
            return new Result(names, types, values);
        }

        private Object aggregate(Aggregate aggregate, List<Map<String, Object>> group) {
            List<Object> inputs = new ArrayList<>();
            for (Map<String, Object> row : group) {
                Object value = aggregate.argument().eval(row);
                if (value != null) {
                    inputs.add(value);
                }
            }
            if (aggregate.function().equals("count")) {
                return (long) inputs.size();
            }
            Object sum = 0L;
            for (Object value : inputs) {
                if (!(value instanceof Number)) {
                    throw new Err("errMsg: Type mismatch: sum expects numbers, got '" + value + "'");
                }
                sum = arithmetic(true, sum, value);
            }
            return sum;
        }
    }

    /** Groups and DISTINCT compare nodes and relations by identity and values as = does. */
    static final class Key {
        private final Object value;

        Key(Object value) {
            this.value = value;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Key && (value instanceof Number && ((Key) o).value instanceof Number
                    ? ((Number) value).doubleValue() == ((Number) ((Key) o).value).doubleValue()
                    : Objects.equals(value, ((Key) o).value));
        }

        @Override
        public int hashCode() {
            return value instanceof Number ? Double.hashCode(((Number) value).doubleValue()) : Objects.hashCode(value);
        }
    }
}
