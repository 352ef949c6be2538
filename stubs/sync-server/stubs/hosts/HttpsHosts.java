/*
 * Stand-in for the fixed HTTPS hosts the app calls (the real ones can't be reached here), on this machine:
 *   www.cnb.cz   GET  /cs/financni_trhy/devizovy_trh/kurzy_devizoveho_trhu/denni_kurz.xml: the CNB daily
 *                     exchange-rate list, served from its data file (denni_kurz.xml beside this file);
 *   prod.eet.cz, pg.eet.cz  POST /eet/services/EETServiceSOAP/v3: the EET registration of a sale (SOAP Trzba):
 *                     checks the WS-Security signature (body digest, SignedInfo signed with the certificate
 *                     the request carries), the PKP (RSA-SHA256 of the sale's fields) and BKP (SHA-1 of the
 *                     PKP) and the DIC's structure; answers a FIK, or a refusal (eet:Chyba with its code).
 * The app keeps its URLs: the JVM's host-name file (-Djdk.net.hosts.file=stubs/sync-server/stubs/hosts/hosts)
 * points those names at 127.0.0.1, and the caller trusts the stand-in's self-signed certificate
 * (clientContext()), made with the JDK's keytool for those names. It listens on port 443 (root).
 *
 * Run: java -cp target/test-classes stubs.hosts.HttpsHosts [port] [dataDir]
 */
package stubs.hosts;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.xml.parsers.DocumentBuilderFactory;
import java.io.*;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.*;

public class HttpsHosts {
    public static final String RATES_PATH = "/cs/financni_trhy/devizovy_trh/kurzy_devizoveho_trhu/denni_kurz.xml";
    public static final String EET_PATH = "/eet/services/EETServiceSOAP/v3";
    public static final String PASSWORD = "changeit";

    private final HttpsServer https;
    private final File rates;
    private final KeyStore keys;
    /** The EET requests received, in order. */
    public final List<String> eetRequests = Collections.synchronizedList(new ArrayList<>());

    public HttpsHosts(int port, File dir, File rates) throws Exception {
        this.rates = rates;
        keys = keyStore(new File(dir, "hosts.p12"), "hosts", "CN=www.cnb.cz", "dns:www.cnb.cz,dns:prod.eet.cz,dns:pg.eet.cz");
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext(RATES_PATH, this::rates);
        https.createContext(EET_PATH, this::eet);
        https.start();
    }

    public void stop() { https.stop(0); }

    /** A TLS context that trusts this stand-in's certificate (what a caller installs as its trust store). */
    public SSLContext clientContext() throws Exception {
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("hosts", keys.getCertificate("hosts"));
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trust);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, tmf.getTrustManagers(), null);
        return ssl;
    }

    /** A PKCS12 key store (password PASSWORD) with one RSA key and its self-signed certificate, made by keytool once. */
    public static KeyStore keyStore(File file, String alias, String dname, String san) throws Exception {
        if (!file.exists()) {
            file.getParentFile().mkdirs();
            List<String> cmd = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/keytool",
                    "-genkeypair", "-alias", alias, "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", dname, "-keystore", file.getPath(), "-storetype", "PKCS12",
                    "-storepass", PASSWORD, "-keypass", PASSWORD));
            if (san != null) cmd.addAll(Arrays.asList("-ext", "SAN=" + san));
            Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (p.waitFor() != 0) throw new IOException("keytool: " + out);
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) { ks.load(in, PASSWORD.toCharArray()); }
        return ks;
    }

    public static void main(String[] args) throws Exception {
        HttpsHosts h = new HttpsHosts(args.length > 0 ? Integer.parseInt(args[0]) : 443,
                new File(args.length > 1 ? args[1] : "target/https-hosts"), new File("stubs/sync-server/stubs/hosts/denni_kurz.xml"));
        System.out.println("www.cnb.cz / prod.eet.cz / pg.eet.cz stand-in at 127.0.0.1:" + h.https.getAddress().getPort());
    }

    // --- CNB ------------------------------------------------------------------------------------

    private void rates(HttpExchange ex) throws IOException {
        // The same data file is sent on every request, while the real list changes each working
        // day.
        send(ex, 200, "text/xml; charset=UTF-8", Files.readAllBytes(rates.toPath()));
    }

    // --- EET ------------------------------------------------------------------------------------

    private void eet(HttpExchange ex) throws IOException {
        try {
            String request = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            eetRequests.add(request);
            send(ex, 200, "text/xml; charset=UTF-8", answer(request, String.valueOf(ex.getRequestHeaders().getFirst("Host")).startsWith("pg.")).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String between(String s, String from, String to) {
        int a = s.indexOf(from), b = s.indexOf(to, a);
        return a < 0 || b < 0 ? "" : s.substring(a, b + to.length());
    }

    private static String now() {
        String t = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).format(new Date());
        return t.substring(0, t.length() - 2) + ":" + t.substring(t.length() - 2);
    }

    /** The Odpoved to a Trzba: test="true" from the playground host; a FIK when the request holds up, else eet:Chyba with the code of the first fault. */
    String answer(String request, boolean test) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        Document doc = f.newDocumentBuilder().parse(new ByteArrayInputStream(request.getBytes(StandardCharsets.UTF_8)));
        Element head = (Element) doc.getElementsByTagNameNS("*", "Hlavicka").item(0);
        Element data = (Element) doc.getElementsByTagNameNS("*", "Data").item(0);
        String token = doc.getElementsByTagNameNS("*", "BinarySecurityToken").item(0).getTextContent();
        // The signature checks use whatever certificate the request carries in
        // BinarySecurityToken, whereas the real EET service takes only certificates that the tax
        // administration issued to the taxpayer.
        X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(token)));
        byte[] pkp = Base64.getDecoder().decode(doc.getElementsByTagNameNS("*", "pkp").item(0).getTextContent());
        String bkp = doc.getElementsByTagNameNS("*", "bkp").item(0).getTextContent();

        // The digest and the signed text come from the raw request between these markers, so the
        // stub needs the soap and ds prefixes and the exact bytes the client signed. XML
        // Signature, as the real service applies it, canonicalizes these elements (exclusive C14N)
        // first, so attribute order or namespace declarations there would not change the result.
        String body = between(request, "<soap:Body", "</soap:Body>");
        String signedInfo = between(request, "<ds:SignedInfo", "</ds:SignedInfo>");
        String digest = doc.getElementsByTagNameNS("*", "DigestValue").item(0).getTextContent();
        Signature sig = Signature.getInstance("SHA256withRSA");
        sig.initVerify(cert.getPublicKey());
        sig.update(signedInfo.getBytes(StandardCharsets.UTF_8));
        boolean signed = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256")
                .digest(body.getBytes(StandardCharsets.UTF_8))).equals(digest)
                && sig.verify(Base64.getDecoder().decode(doc.getElementsByTagNameNS("*", "SignatureValue").item(0).getTextContent()));

        String plain = String.join("|", data.getAttribute("dic_popl"), data.getAttribute("id_provoz"), data.getAttribute("id_pokl"),
                data.getAttribute("porad_cis"), data.getAttribute("dat_trzby"), data.getAttribute("celk_trzba"));
        sig.initVerify(cert.getPublicKey());
        sig.update(plain.getBytes(StandardCharsets.UTF_8));
        boolean pkpOk = sig.verify(pkp);
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(pkp)) hex.append(String.format("%02X", b));
        String expectedBkp = String.join("-", hex.substring(0, 8), hex.substring(8, 16), hex.substring(16, 24), hex.substring(24, 32), hex.substring(32, 40));

        String error = null, code = null;
        // At most one eet:Chyba is answered and no eet:Varovani, which the real service can add to
        // a confirmed sale, for example when the DIC does not match the certificate.
        if (!signed) { code = "4"; error = "Neplatny podpis SOAP zpravy"; }
        else if (!pkpOk || !expectedBkp.equalsIgnoreCase(bkp)) { code = "5"; error = "Neplatny kontrolni bezpecnostni kod poplatnika (BKP)"; }
        else if (!data.getAttribute("dic_popl").matches("CZ[0-9]{8,10}")) { code = "6"; error = "DIC poplatnika ma chybnou strukturu"; }

        String uuid = head.getAttribute("uuid_zpravy");
        // The answer has an empty SOAP header, whereas the real service signs its responses with
        // WS-Security.
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Header/><soapenv:Body>"
                + "<eet:Odpoved xmlns:eet=\"http://fs.mfcr.cz/eet/schema/v3\">");
        if (error == null) {
            String fik = UUID.randomUUID() + "-" + String.format("%02x", new Random().nextInt(256));
            sb.append("<eet:Hlavicka uuid_zpravy=\"").append(uuid).append("\" bkp=\"").append(bkp)
              .append("\" dat_prij=\"").append(now()).append("\"/><eet:Potvrzeni fik=\"").append(fik)
              .append("\" test=\"").append(test).append("\"/>");
        } else {
            sb.append("<eet:Hlavicka uuid_zpravy=\"").append(uuid).append("\" dat_odmit=\"").append(now())
              .append("\"/><eet:Chyba kod=\"").append(code).append("\" test=\"").append(test).append("\">")
              .append(error).append("</eet:Chyba>");
        }
        return sb.append("</eet:Odpoved></soapenv:Body></soapenv:Envelope>").toString();
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }
}
