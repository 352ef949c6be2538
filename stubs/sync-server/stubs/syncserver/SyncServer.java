/*
 * Stand-in for the company's sync server (the real one can't be had): a small HTTP server that speaks the
 * protocol of the app's sync client (sync/SyncClient.kt, sync/SyncService.kt, sql/SQLiteSync.kt,
 * sync/XmlDirectoryParser.kt) and does the real work on this machine:
 *   <url>/login.aspx, logout, getMessage, getData (+ closeData as getData?success=1), putData, getDirectory,
 *   getFile, putFile, delFile, getUpdate.
 * It checks the company, device id and password it is configured with, keeps its data in its own SQLite
 * database (created from schema.sql + seed.sql beside this folder), builds the download zip (data.sqlite +
 * DataID.xml) from it, stores what putData uploads (changed rows by ROWID, deletions listed in tblObjects),
 * serves and updates a folder tree for file sync, and answers getUpdate from whether files/update.apk exists.
 *
 * Run: java -cp <classes>:<sqlite-jdbc.jar> stubs.syncserver.SyncServer [port] [dataDir] [company] [devid] [password]
 */
package stubs.syncserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.MessageDigest;
import java.sql.*;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

public class SyncServer {
    public static final String COMPANY = "DEMO", DEVID = "DEV001", PASSWORD = "sync";
    /** The day seed.sql's dates are written as of: the database gets them moved to the day it is built. */
    public static final LocalDate SEED_DAY = LocalDate.of(2026, 12, 17);

    private final HttpServer http;
    private final File dir, files;
    private final String company, devid, password;
    private final Map<String, Boolean> tokens = Collections.synchronizedMap(new HashMap<>());
    private final Connection db;

    public SyncServer(int port, File dir, String company, String devid, String password) throws Exception {
        this.dir = dir;
        this.files = new File(dir, "files");
        this.company = company;
        this.devid = devid;
        this.password = password;
        files.mkdirs();
        File dbFile = new File(dir, "server.sqlite");
        boolean fresh = !dbFile.exists();
        Class.forName("org.sqlite.JDBC");  // registers the driver in this class loader (a second Robolectric sandbox has its own)
        db = DriverManager.getConnection("jdbc:sqlite:" + dbFile.getAbsolutePath());
        if (fresh) {
            runScript(resource("schema.sql"));
            runScript(seedDates(resource("seed.sql")));
        }
        exec("create table if not exists srvDevice (DEVID text primary key, LastSync text, PendingSync text)");
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public int port() { return http.getAddress().getPort(); }

    public String url() { return "http://127.0.0.1:" + port(); }

    public Connection database() { return db; }

    public File filesDir() { return files; }

    public void stop() {
        http.stop(0);
        try { db.close(); } catch (SQLException ignored) { }
    }

    public static void main(String[] args) throws Exception {
        SyncServer s = new SyncServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
                new File(args.length > 1 ? args[1] : "target/sync-server"),
                args.length > 2 ? args[2] : COMPANY, args.length > 3 ? args[3] : DEVID, args.length > 4 ? args[4] : PASSWORD);
        System.out.println("sync server stand-in at " + s.url() + ", data in " + s.dir);
    }

    // --- HTTP -----------------------------------------------------------------------------------

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String cmd = path.substring(path.lastIndexOf('/') + 1).replace(".aspx", "");
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            Multipart form = "POST".equals(ex.getRequestMethod()) ? new Multipart(ex) : null;
            if (form != null) q.putAll(form.values);
            if (!cmd.equals("login") && !tokens.getOrDefault(q.get("token"), false)) {
                xml(ex, "<" + cmd + " state=\"bad token\"/>");
                return;
            }
            switch (cmd) {
                case "login": login(ex, q); break;
                case "logout": tokens.remove(q.get("token")); xml(ex, "<logout state=\"bye\"/>"); break;
                case "getMessage": xml(ex, "<getMessage></getMessage>"); break;
                case "getData":
                    if (q.containsKey("success")) closeData(ex, "1".equals(q.get("success")));
                    else getData(ex, "1".equals(q.get("full")));
                    break;
                case "putData": putData(ex, form); break;
                case "getDirectory": xml(ex, directory()); break;
                case "getFile": getFile(ex, q.get("path")); break;
                case "putFile": putFile(ex, q.get("path"), q.get("dm"), form); break;
                case "delFile": delFile(ex, q.get("path")); break;
                case "getUpdate": getUpdate(ex); break;
                default: send(ex, 404, "text/plain", "unknown command".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private void login(HttpExchange ex, Map<String, String> q) throws Exception {
        String token = q.get("token");
        if (token == null) {
            if (!company.equals(q.get("login"))) { xml(ex, "<login state=\"bad login\"/>"); return; }
            if (!devid.equals(q.get("DEVID"))) { xml(ex, "<login state=\"invalid DEVID\"/>"); return; }
            token = UUID.randomUUID().toString();
            tokens.put(token, false);
            xml(ex, "<login state=\"continue\"><token>" + token + "</token></login>");
        } else if (tokens.containsKey(token) && md5(token + password).equalsIgnoreCase(q.get("hash"))) {
            tokens.put(token, true);
            xml(ex, "<login state=\"success\"><licence application=\"mAgent\" signature=\"\"><device id=\"" + devid
                    + "\"/><duration></duration><owner><name>" + company + "</name><street/><city/><zip/><contactperson/>"
                    + "<email/><phone/></owner></licence></login>");
        } else {
            xml(ex, "<login state=\"bad hash\"/>");
        }
    }

    // --- data -----------------------------------------------------------------------------------

    /** The download: data.sqlite with every table (full) or the rows changed since the last closed sync. */
    private void getData(HttpExchange ex, boolean full) throws Exception {
        String now = now();
        String last = queryString("select LastSync from srvDevice where DEVID=?", devid);
        full = full || last == null;
        Path work = Files.createTempDirectory(dir.toPath(), "get");
        File data = work.resolve("data.sqlite").toFile();
        exec("attach database ? as out", data.getAbsolutePath());
        try {
            for (String table : tables()) {
                exec(createSql(table).replaceFirst("(?i)create\\s+table\\s+\"?(\\w+)\"?", "create table out.$1"));
                boolean whole = full || table.equals("tblTables") || !hasColumn(table, "DM");
                if (whole) exec("insert into out." + table + " select * from main." + table);
                else exec("insert into out." + table + " select * from main." + table + " where DM>?", last);
            }
        } finally {
            exec("detach database out");
        }
        Files.writeString(work.resolve("DataID.xml"), "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<dataID><full value=\""
                + (full ? 1 : 0) + "\"/><date value=\"" + now + "\"/></dataID>\n");
        File zip = work.resolve("data.zip").toFile();
        zip(zip, data, work.resolve("DataID.xml").toFile());
        exec("insert or replace into srvDevice (DEVID, LastSync, PendingSync) values (?, ?, ?)", devid, last, now);
        sendFile(ex, zip, "application/zip");
    }

    private void closeData(HttpExchange ex, boolean success) throws Exception {
        if (success) exec("update srvDevice set LastSync=PendingSync where DEVID=?", devid);
        xml(ex, "<getData state=\"success\"/>");
    }

    /** The upload: rows replace the server's rows of the same ROWID; tblObjects lists deleted rows. */
    private void putData(HttpExchange ex, Multipart form) throws Exception {
        Path work = Files.createTempDirectory(dir.toPath(), "put");
        unzip(form.file, work.toFile());
        File data = work.resolve("data.sqlite").toFile();
        List<String> known = tables();
        String now = now();
        exec("attach database ? as up", data.getAbsolutePath());
        try {
            db.setAutoCommit(false);
            for (String table : queryList("select name from up.sqlite_master where type='table'")) {
                if (!known.contains(table) || !hasColumn(table, "ROWID")) continue;
                List<String> cols = columns("up", table);
                cols.retainAll(columns("main", table));
                cols.remove("sqlite_rowid");
                String list = String.join(",", cols);
                exec("delete from main." + table + " where ROWID in (select ROWID from up." + table + ")");
                exec("insert into main." + table + " (" + list + ") select " + list + " from up." + table);
                if (hasColumn(table, "DM"))
                    exec("update main." + table + " set SYNCSTAT='S', DM=? where ROWID in (select ROWID from up." + table + ")", now);
            }
            if (!queryList("select name from up.sqlite_master where name='tblObjects'").isEmpty())
                try (PreparedStatement st = db.prepareStatement("select ROWID, Name from up.tblObjects");
                     ResultSet rs = st.executeQuery()) {
                    while (rs.next())
                        if (known.contains(rs.getString(2)))
                            exec("delete from main." + rs.getString(2) + " where ROWID=?", rs.getString(1));
                }
            db.commit();
        } catch (Exception e) {
            db.rollback();
            throw e;
        } finally {
            db.setAutoCommit(true);
            exec("detach database up");
        }
        xml(ex, "<putData state=\"success\"/>");
    }

    /** The tables the server keeps: those listed in tblTables, and tblTables itself. */
    private List<String> tables() throws SQLException {
        List<String> list = queryList("select Name from tblTables where Name in (select name from sqlite_master where type='table')");
        if (!list.contains("tblTables")) list.add(0, "tblTables");
        return list;
    }

    // --- files ----------------------------------------------------------------------------------

    private File file(String path) throws IOException {
        File f = new File(files, path.replace('\\', '/')).getCanonicalFile();
        if (!f.toPath().startsWith(files.getCanonicalFile().toPath())) throw new IOException("path outside the folder: " + path);
        return f;
    }

    private String directory() {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<directory Name=\".\">");
        listDirectory(files, sb);
        return sb.append("</directory>").toString();
    }

    private void listDirectory(File folder, StringBuilder sb) {
        File[] children = folder.listFiles();
        if (children == null) return;
        Arrays.sort(children);
        for (File f : children) {
            if (f.isDirectory()) {
                sb.append("<directory Name=\"").append(attr(f.getName())).append("\">");
                listDirectory(f, sb);
                sb.append("</directory>");
            } else {
                sb.append("<file Name=\"").append(attr(f.getName())).append("\" Size=\"").append(f.length())
                  .append("\" DM=\"").append(utc(f.lastModified())).append("\"/>");
            }
        }
    }

    private void getFile(HttpExchange ex, String path) throws Exception {
        File f = file(path);
        if (f.isFile()) sendFile(ex, f, "application/octet-stream");
        else xml(ex, "<getFile state=\"not found\"/>");
    }

    private void putFile(HttpExchange ex, String path, String dm, Multipart form) throws Exception {
        File f = file(path);
        f.getParentFile().mkdirs();
        Files.copy(form.file.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
        if (dm != null) f.setLastModified(parseUtc(dm));
        xml(ex, "<putFile state=\"success\"/>");
    }

    private void delFile(HttpExchange ex, String path) throws Exception {
        File f = file(path);
        xml(ex, "<delFile state=\"" + (!f.exists() || f.delete() ? "deleted" : "locked") + "\"/>");
    }

    private void getUpdate(HttpExchange ex) throws Exception {
        File apk = new File(files, "update.apk");
        if (apk.isFile()) sendFile(ex, apk, "application/vnd.android.package-archive");
        else xml(ex, "<getUpdate state=\"up-to-date\"/>");
    }

    // --- helpers --------------------------------------------------------------------------------

    private static String resource(String name) throws IOException {
        try (InputStream in = SyncServer.class.getResourceAsStream(name)) {
            if (in != null) return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        return Files.readString(Paths.get("stubs/sync-server/stubs/syncserver", name));
    }

    /** Every date (yyyy-MM-dd) in [text] moved by the days from SEED_DAY to today, as the seed's rows are moved. */
    public static String seedDates(String text) {
        long days = ChronoUnit.DAYS.between(SEED_DAY, LocalDate.now());
        Matcher m = Pattern.compile("\\b\\d{4}-\\d{2}-\\d{2}\\b").matcher(text);
        StringBuilder out = new StringBuilder();
        while (m.find()) m.appendReplacement(out, LocalDate.parse(m.group()).plusDays(days).toString());
        return m.appendTail(out).toString();
    }

    private void runScript(String script) throws SQLException {
        try (Statement st = db.createStatement()) {
            st.executeUpdate("begin");
            for (String sql : script.split(";\\s*\\n")) if (!sql.isBlank()) st.executeUpdate(sql);
            st.executeUpdate("commit");
        }
    }

    private void exec(String sql, String... args) throws SQLException {
        try (PreparedStatement st = db.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) st.setString(i + 1, args[i]);
            st.execute();
        }
    }

    private String queryString(String sql, String... args) throws SQLException {
        try (PreparedStatement st = db.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) st.setString(i + 1, args[i]);
            try (ResultSet rs = st.executeQuery()) { return rs.next() ? rs.getString(1) : null; }
        }
    }

    private List<String> queryList(String sql) throws SQLException {
        List<String> list = new ArrayList<>();
        try (Statement st = db.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            while (rs.next()) list.add(rs.getString(1));
        }
        return list;
    }

    private String createSql(String table) throws SQLException {
        return queryString("select sql from sqlite_master where type='table' and name=?", table);
    }

    private List<String> columns(String schema, String table) throws SQLException {
        return queryList("select name from pragma_table_info('" + table + "','" + schema + "')");
    }

    private boolean hasColumn(String table, String column) throws SQLException {
        return columns("main", table).stream().anyMatch(column::equalsIgnoreCase);
    }

    private static String now() { return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date()); }

    private static String utc(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new java.util.Date(millis / 1000 * 1000));
    }

    private static long parseUtc(String s) throws Exception {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.parse(s).getTime();
    }

    private static String attr(String s) {
        return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
    }

    private static String md5(String s) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null)
            for (String p : raw.split("&")) {
                int i = p.indexOf('=');
                if (i > 0) q.put(URLDecoder.decode(p.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(p.substring(i + 1), StandardCharsets.UTF_8));
            }
        return q;
    }

    private static void xml(HttpExchange ex, String body) throws IOException {
        send(ex, 200, "text/xml; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }

    private static void sendFile(HttpExchange ex, File f, String type) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, f.length());
        try (OutputStream out = ex.getResponseBody()) { Files.copy(f.toPath(), out); }
    }

    private static void zip(File zip, File... entries) throws IOException {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (File f : entries) {
                out.putNextEntry(new ZipEntry(f.getName()));
                Files.copy(f.toPath(), out);
                out.closeEntry();
            }
        }
    }

    private static void unzip(File zip, File to) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                File f = new File(to, new File(e.getName()).getName());
                if (!e.isDirectory()) Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /** A multipart/form-data body as the app sends it: parts separated by the boundary, no closing one. */
    static class Multipart {
        final Map<String, String> values = new HashMap<>();
        File file;

        Multipart(HttpExchange ex) throws IOException {
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            byte[] boundary = ("--" + type.substring(type.indexOf("boundary=") + 9).trim()).getBytes(StandardCharsets.ISO_8859_1);
            byte[] body = ex.getRequestBody().readAllBytes();
            List<Integer> starts = new ArrayList<>();
            for (int i = indexOf(body, boundary, 0); i >= 0; i = indexOf(body, boundary, i + boundary.length)) starts.add(i);
            starts.add(body.length + 2);
            for (int k = 0; k + 1 < starts.size(); k++) {
                int from = starts.get(k) + boundary.length + 2, to = starts.get(k + 1) - 2; // part lies between CRLFs
                if (to <= from) continue;
                int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), from);
                if (headEnd < 0 || headEnd > to) continue;
                String head = new String(body, from, headEnd - from, StandardCharsets.UTF_8);
                Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(head);
                if (!name.find()) continue;
                int dataFrom = headEnd + 4;
                if (head.contains("filename=")) {
                    file = File.createTempFile("upload", ".bin");
                    file.deleteOnExit();
                    try (OutputStream out = new FileOutputStream(file)) { out.write(body, dataFrom, Math.max(0, to - dataFrom)); }
                } else {
                    values.put(name.group(1), new String(body, dataFrom, Math.max(0, to - dataFrom), StandardCharsets.UTF_8));
                }
            }
        }

        private static int indexOf(byte[] data, byte[] what, int from) {
            outer:
            for (int i = from; i <= data.length - what.length; i++) {
                for (int j = 0; j < what.length; j++) if (data[i + j] != what[j]) continue outer;
                return i;
            }
            return -1;
        }
    }
}
