/*
 * Builds and sends one EET sale as a signed SOAP message. The Builder collects the sale fields and
 * a KeyChain alias, and build() runs the constructor. The constructor fetches the private key and
 * the first certificate of the chain, then signs the PKP text at once, so every instance carries a
 * PKP made at construction. generateSoapRequest derives the BKP from that PKP, writes the Body,
 * digests it, signs a SignedInfo holding that digest, and wraps all of it with the certificate in
 * a WS-Security header. sendRequest posts the text. The uuid is fixed per instance, so building
 * the envelope twice reuses the message id but gives a new dat_odesl.
 */
package cz.zalnevia.magent.eet;

import android.content.Context;
import android.security.KeyChain;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

/**
 * One EET sale ("Trzba") signed with the taxpayer's key: the key and certificate of the PKCS12
 * certificate installed in the Android KeyChain under the configured alias (the PKCS12 password is
 * asked for when the certificate is installed). Computes PKP and BKP, builds the WS-Security
 * signed SOAP request and posts it.
 */
public class EetRequest {
    /**
     * The namespace URIs used by the Body, SignedInfo and security header. The same strings go
     * into the digested and signed bytes, so changing one changes what is signed.
     */
    private static final String NS_SOAP = "http://schemas.xmlsoap.org/soap/envelope/";
    private static final String NS_WSU = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd";
    private static final String NS_WSSE = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";
    private static final String NS_DS = "http://www.w3.org/2000/09/xmldsig#";
    private static final String EXC_C14N = "http://www.w3.org/2001/10/xml-exc-c14n#";
    /**
     * The ValueType of the BinarySecurityToken and of the Reference that points at it. Both use
     * this one constant, so they always match.
     */
    private static final String X509V3 = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-x509-token-profile-1.0#X509v3";

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Holds raw field values; nothing is checked until build() and generateSoapRequest use them.
     * prvni_zaslani starts as true, overeni as false and rezim as 0. The amounts are boxed
     * Doubles, so one left unset stays null and is omitted from the Data element.
     */
    public static class Builder {
        private Context context;
        private String pkcs12alias, pkcs12password;
        private String dic_popl, id_provoz, id_pokl, porad_cis, dat_trzby;
        private Double celk_trzba, zakl_nepodl_dph, zakl_dan1, dan1, zakl_dan2, dan2, zakl_dan3, dan3;
        private boolean overeni, prvni_zaslani = true;
        private int rezim;

        public Builder context(Context v) { context = v; return this; }
        public Builder pkcs12alias(String v) { pkcs12alias = v; return this; }
        public Builder pkcs12password(String v) { pkcs12password = v; return this; }
        public Builder dic_popl(String v) { dic_popl = v; return this; }
        public Builder id_provoz(String v) { id_provoz = v; return this; }
        public Builder id_pokl(String v) { id_pokl = v; return this; }
        public Builder overeni(boolean v) { overeni = v; return this; }
        public Builder porad_cis(String v) { porad_cis = v; return this; }
        public Builder dat_trzby(String v) { dat_trzby = v; return this; }
        public Builder celk_trzba(Double v) { celk_trzba = v; return this; }
        public Builder zakl_nepodl_dph(Double v) { zakl_nepodl_dph = v; return this; }
        public Builder zakl_dan1(Double v) { zakl_dan1 = v; return this; }
        public Builder zakl_dan2(Double v) { zakl_dan2 = v; return this; }
        public Builder zakl_dan3(Double v) { zakl_dan3 = v; return this; }
        public Builder dan1(Double v) { dan1 = v; return this; }
        public Builder dan2(Double v) { dan2 = v; return this; }
        public Builder dan3(Double v) { dan3 = v; return this; }
        public Builder prvni_zaslani(boolean v) { prvni_zaslani = v; return this; }
        public Builder rezim(int v) { rezim = v; return this; }

        /** Reads the key from the KeyChain and signs the sale (PKP); blocks, so not on the main thread. */
        public EetRequest build() throws Exception {
            return new EetRequest(this);
        }
    }

    /**
     * The builder object itself is kept. Setter calls made on it after build() show up in
     * generateSoapRequest, but not in the PKP already computed.
     */
    private final Builder b;
    private final PrivateKey key;
    private final X509Certificate certificate;
    private final byte[] pkp;
    /**
     * One message id per instance, used as uuid_zpravy.
     */
    private final String uuid = UUID.randomUUID().toString();

    private EetRequest(Builder b) throws Exception {
        this.b = b;
        // The KeyChain calls block, which is why build() must not run on the main thread.
        key = KeyChain.getPrivateKey(b.context, b.pkcs12alias);
        X509Certificate[] chain = KeyChain.getCertificateChain(b.context, b.pkcs12alias);
        // A null key or a null or empty chain stops construction with a KeyStoreException naming
        // the alias. chain[0] is taken as the signing certificate.
        if (key == null || chain == null || chain.length == 0)
            throw new KeyStoreException("EET certificate '" + b.pkcs12alias + "' not found");
        certificate = chain[0];
        // PKP: RSA-SHA256 over "dic|provozovna|pokladna|porad_cis|dat_trzby|celk_trzba"
        String plain = b.dic_popl + "|" + b.id_provoz + "|" + b.id_pokl + "|" + b.porad_cis + "|"
                + b.dat_trzby + "|" + amount(b.celk_trzba);
        // The raw RSA signature bytes; both formatPkp and formatBkp read them.
        pkp = sign(plain.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Signs with SHA256withRSA and the KeyChain key; used both for the PKP and for SignedInfo.
     */
    private byte[] sign(byte[] data) throws Exception {
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(key);
        signature.update(data);
        return signature.sign();
    }

    private static String base64(byte[] data) {
        // NO_WRAP keeps the base64 on one line, so no line breaks enter the element text or the
        // digested Body.
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    private static String amount(Double v) {
        // Locale.US fixes '.' as the decimal separator whatever the device locale; for example,
        // 12.5 gives "12.50".
        return String.format(Locale.US, "%.2f", v);
    }

    /** Text for an attribute value in canonical XML. */
    private static String esc(String s) {
        // '&' is replaced first, so the entities added afterwards are not escaped again. '>' stays
        // literal in attribute values.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;")
                .replace("\t", "&#x9;").replace("\n", "&#xA;").replace("\r", "&#xD;");
    }

    private static void attr(StringBuilder sb, String name, String value) {
        // A null value writes no attribute at all, so optional fields simply drop out.
        if (value != null) sb.append(' ').append(name).append("=\"").append(esc(value)).append('"');
    }

    private static void attr(StringBuilder sb, String name, Double value) {
        // Amounts pass through amount(), so they always carry two decimals.
        if (value != null) attr(sb, name, amount(value));
    }

    /** PKP, base64. */
    public String formatPkp() {
        return base64(pkp);
    }

    /** BKP: SHA-1 of the PKP bytes, hex in 5 groups of 8 separated by '-'. */
    public String formatBkp() throws Exception {
        // SHA-1 gives 20 bytes, which is 40 hex digits, exactly five groups of 8.
        byte[] sha1 = MessageDigest.getInstance("SHA-1").digest(pkp);
        StringBuilder hex = new StringBuilder();
        // %02X writes two uppercase digits per byte, so byte -1 becomes "FF".
        for (byte x : sha1) hex.append(String.format("%02X", x));
        StringBuilder bkp = new StringBuilder();
        // i takes the values 0, 8, 16, 24 and 32; a dash comes before every group except the
        // first.
        for (int i = 0; i < hex.length(); i += 8) bkp.append(i == 0 ? "" : "-").append(hex, i, i + 8);
        return bkp.toString();
    }

    /**
     * The SOAP envelope of the Trzba request; Body and SignedInfo are written in their exclusive
     * canonical form, so the digest and signature are computed over exactly the sent text.
     */
    public String generateSoapRequest() throws Exception {
        // The Z pattern yields an offset such as "+0200".
        String now = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).format(new Date());
        // Inserts a colon before the last two characters, so "+0200" becomes "+02:00".
        String datOdesl = now.substring(0, now.length() - 2) + ":" + now.substring(now.length() - 2);

        // attributes in the sorted order of canonical XML
        StringBuilder body = new StringBuilder("<soap:Body xmlns:soap=\"" + NS_SOAP + "\" xmlns:wsu=\"" + NS_WSU
                + "\" wsu:Id=\"TheBody\"><eet:Trzba xmlns:eet=\"http://fs.mfcr.cz/eet/schema/v3\"><eet:Hlavicka");
        // Hlavicka attributes go in alphabetical order.
        attr(body, "dat_odesl", datOdesl);
        attr(body, "overeni", String.valueOf(b.overeni));
        attr(body, "prvni_zaslani", String.valueOf(b.prvni_zaslani));
        attr(body, "uuid_zpravy", uuid);
        body.append("></eet:Hlavicka><eet:Data");
        // Data attributes are alphabetical too; null amounts are skipped.
        attr(body, "celk_trzba", b.celk_trzba);
        attr(body, "dan1", b.dan1);
        attr(body, "dan2", b.dan2);
        attr(body, "dan3", b.dan3);
        attr(body, "dat_trzby", b.dat_trzby);
        attr(body, "dic_popl", b.dic_popl);
        attr(body, "id_pokl", b.id_pokl);
        attr(body, "id_provoz", b.id_provoz);
        attr(body, "porad_cis", b.porad_cis);
        attr(body, "rezim", String.valueOf(b.rezim));
        attr(body, "zakl_dan1", b.zakl_dan1);
        attr(body, "zakl_dan2", b.zakl_dan2);
        attr(body, "zakl_dan3", b.zakl_dan3);
        attr(body, "zakl_nepodl_dph", b.zakl_nepodl_dph);
        // Both codes come from the one PKP made in the constructor.
        body.append("></eet:Data><eet:KontrolniKody><eet:pkp cipher=\"RSA2048\" digest=\"SHA256\" encoding=\"base64\">")
                .append(formatPkp()).append("</eet:pkp><eet:bkp digest=\"SHA1\" encoding=\"base16\">")
                .append(formatBkp()).append("</eet:bkp></eet:KontrolniKody></eet:Trzba></soap:Body>");

        // The digest covers the exact UTF-8 bytes of body. Any change to body after this line
        // would no longer match the DigestValue.
        String digest = base64(MessageDigest.getInstance("SHA-256").digest(body.toString().getBytes(StandardCharsets.UTF_8)));
        // SignedInfo declares the ds and soap namespaces itself, with soap kept through the
        // PrefixList. The bytes signed are therefore the canonical text the receiver recomputes.
        String signedInfo = "<ds:SignedInfo xmlns:ds=\"" + NS_DS + "\" xmlns:soap=\"" + NS_SOAP + "\">"
                + "<ds:CanonicalizationMethod Algorithm=\"" + EXC_C14N + "\"><ec:InclusiveNamespaces xmlns:ec=\"" + EXC_C14N
                + "\" PrefixList=\"soap\"></ec:InclusiveNamespaces></ds:CanonicalizationMethod>"
                + "<ds:SignatureMethod Algorithm=\"http://www.w3.org/2001/04/xmldsig-more#rsa-sha256\"></ds:SignatureMethod>"
                + "<ds:Reference URI=\"#TheBody\"><ds:Transforms><ds:Transform Algorithm=\"" + EXC_C14N + "\"></ds:Transform></ds:Transforms>"
                + "<ds:DigestMethod Algorithm=\"http://www.w3.org/2001/04/xmlenc#sha256\"></ds:DigestMethod>"
                + "<ds:DigestValue>" + digest + "</ds:DigestValue></ds:Reference></ds:SignedInfo>";
        // The signature covers SignedInfo only, so it reaches the Body through the digest.
        String signatureValue = base64(sign(signedInfo.getBytes(StandardCharsets.UTF_8)));

        // The token's wsu:Id TheCert is the target of the KeyInfo reference, and the Body's
        // TheBody is the target of the ds:Reference URI.
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<soap:Envelope xmlns:soap=\"" + NS_SOAP + "\"><SOAP-ENV:Header xmlns:SOAP-ENV=\"" + NS_SOAP + "\">"
                + "<wsse:Security xmlns:wsse=\"" + NS_WSSE + "\" xmlns:wsu=\"" + NS_WSU + "\" soap:mustUnderstand=\"1\">"
                + "<wsse:BinarySecurityToken EncodingType=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-soap-message-security-1.0#Base64Binary\""
                + " ValueType=\"" + X509V3 + "\" wsu:Id=\"TheCert\">" + base64(certificate.getEncoded()) + "</wsse:BinarySecurityToken>"
                + "<ds:Signature xmlns:ds=\"" + NS_DS + "\" Id=\"TheSignature\">" + signedInfo
                + "<ds:SignatureValue>" + signatureValue + "</ds:SignatureValue>"
                + "<ds:KeyInfo Id=\"TheKeyInfo\"><wsse:SecurityTokenReference wsu:Id=\"TheSecurityTokenReference\">"
                + "<wsse:Reference URI=\"#TheCert\" ValueType=\"" + X509V3 + "\"/></wsse:SecurityTokenReference></ds:KeyInfo>"
                + "</ds:Signature></wsse:Security></SOAP-ENV:Header>" + body + "</soap:Envelope>";
    }

    /** Posts the SOAP request to the EET service and returns the response text. */
    public String sendRequest(String request, URL url) throws IOException {
        // The bytes are encoded once, so the fixed length below counts bytes, not characters.
        byte[] bytes = request.getBytes(StandardCharsets.UTF_8);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setUseCaches(false);
        connection.setRequestProperty("Content-Type", "text/xml;charset=UTF-8");
        connection.setRequestProperty("SOAPAction", "http://fs.mfcr.cz/eet/OdeslaniTrzby");
        // Sends a Content-Length and no chunking; the exact byte count must match what is written.
        connection.setFixedLengthStreamingMode(bytes.length);
        try {
            try (OutputStream out = connection.getOutputStream()) {
                out.write(bytes);
            }
            // getInputStream throws IOException on an HTTP error status, so such a response comes
            // out as an exception, not as returned text.
            try (InputStream in = connection.getInputStream()) {
                return new String(loadStream(in), StandardCharsets.UTF_8);
            }
        } finally {
            // Runs whether the write, the read or the status check fails.
            connection.disconnect();
        }
    }

    /** Reads the stream to its end. */
    public static byte[] loadStream(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
        return out.toByteArray();
    }
}
