/*
 * STAND-IN HOST, not a real one: a storage system, a DataFabric Manager server and the update
 * server can't be had here, so this small server plays all three on this machine for GalreRel.
 * It answers the XML API's POSTs over HTTP and HTTPS (with a self-signed certificate it makes
 * itself with the JDK's keytool) on the storage system's path and the DFM server's path, and the
 * update check on the HTTP port. Its answers are built from its settings and the request.
 *
 * Start it with: java stubs/StandInHost.java [key=value ...]
 *   mode=7mode|cluster|vserver   what kind of storage system it is (7mode)
 *   ontapi=1.20                  the ONTAPI version it reports
 *   user=root password=netapp    the only credentials it accepts
 *   name=stand-in model=FAS-STANDIN release=...   system name, model and release text
 *   dfm-version=5.2.0            the version dfm-about reports
 *   records=5                    how many records an ...-iter-start iteration holds
 *   latest=1.0                   the latest GalreRel version it announces
 *   http=8080 https=8443         its ports; 0 takes free ones
 * It prints "listening http PORT https PORT" once both ports are open.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class StandInHost {

    static final String NAMESPACE = "http://www.netapp.com/filer/admin";
    static final Map<String, String> settings = new HashMap<>();
    static final Map<String, Integer> iterations = new ConcurrentHashMap<>();
    static final AtomicInteger nextTag = new AtomicInteger(1);

    public static void main(String[] args) throws Exception {
        String[] defaults = { "mode=7mode", "ontapi=1.20", "user=root", "password=netapp", "name=stand-in",
                "model=FAS-STANDIN", "dfm-version=5.2.0", "records=5", "latest=1.0", "http=8080", "https=8443" };
        for (String arg : defaults) settings.put(arg.split("=", 2)[0], arg.split("=", 2)[1]);
        for (String arg : args) settings.put(arg.split("=", 2)[0], arg.split("=", 2)[1]);
        settings.putIfAbsent("release", "NetApp Release 8.1 " + ("7mode".equals(settings.get("mode")) ? "7-Mode" : "Cluster-Mode"));

        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(settings.get("http"))), 0);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(settings.get("https"))), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(selfSignedContext()));
        for (HttpServer server : new HttpServer[] { http, https }) {
            server.createContext("/servlets/netapp.servlets.admin.XMLrequest_filer", exchange -> answer(exchange, false));
            server.createContext("/apis/XMLrequest", exchange -> answer(exchange, true));
            server.start();
        }
        http.createContext("/galrerel/latest-version", exchange -> {
            System.out.println("update check: " + exchange.getRequestURI().getQuery());
            send(exchange, 200, settings.get("latest") + "\n", "text/plain");
        });
        System.out.println("listening http " + http.getAddress().getPort() + " https " + https.getAddress().getPort());
    }

    static SSLContext selfSignedContext() throws Exception {
        File dir = Files.createTempDirectory("stand-in").toFile();
        File store = new File(dir, "host.p12");
        String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "host", "-keyalg", "RSA", "-keysize", "2048",
                "-validity", "365", "-dname", "CN=localhost", "-storetype", "PKCS12", "-keystore", store.getPath(),
                "-storepass", "stand-in", "-keypass", "stand-in").inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("keytool could not make a certificate");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, "stand-in".toCharArray());
        }
        store.delete();
        dir.delete();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "stand-in".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    static void answer(HttpExchange exchange, boolean dfm) throws java.io.IOException {
        String expected = "Basic " + Base64.getEncoder().encodeToString(
                (settings.get("user") + ":" + settings.get("password")).getBytes(StandardCharsets.UTF_8));
        // This stub accepts only the one user and password from its settings, where a real storage
        // system checks against its own user accounts.
        if (!expected.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"Administrator\"");
            send(exchange, 401, "", "text/html");
            return;
        }
        String results;
        try (InputStream body = exchange.getRequestBody()) {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Element netapp = factory.newDocumentBuilder().parse(new ByteArrayInputStream(body.readAllBytes())).getDocumentElement();
            Element api = firstElement(netapp);
            results = api == null ? failed("No API in the request") : results(api, dfm);
        } catch (Exception e) {
            results = failed("Malformed request: " + e.getMessage());
        }
        send(exchange, 200, "<?xml version='1.0' encoding='UTF-8' ?>\n<netapp version='" + settings.get("ontapi")
                + "' xmlns='" + NAMESPACE + "'>" + results + "</netapp>\n", "text/xml");
    }

    static String results(Element api, boolean dfm) throws Exception {
        String name = api.getLocalName();
        String mode = settings.get("mode");
        String[] ontapi = settings.get("ontapi").split("\\.");
        if (dfm && name.equals("dfm-about"))
            return passed("<version>" + settings.get("dfm-version") + "</version><host-name>" + settings.get("name") + "</host-name>");
        if (!dfm && name.equals("system-get-ontapi-version"))
            return passed("<major-version>" + ontapi[0] + "</major-version><minor-version>" + ontapi[1] + "</minor-version>");
        if (!dfm && name.equals("system-get-version"))
            return passed("<version>" + settings.get("release") + "</version><is-clustered>" + !mode.equals("7mode") + "</is-clustered>");
        if (!dfm && name.equals("system-get-info"))
            return passed("<system-info><system-name>" + settings.get("name") + "</system-name><system-model>"
                    + settings.get("model") + "</system-model></system-info>");
        if (!dfm && name.equals("net-interface-get"))
            return mode.equals("vserver") ? passed("<attributes><net-interface-info><interface-name>lif1</interface-name>"
                    + "</net-interface-info></attributes>") : failed("Unable to find API: net-interface-get");
        // Any API ending in -iter-start opens an iteration over the same fixed number of made-up
        // records, whatever the API or its query, where a real system returns the records it
        // holds.
        if (name.endsWith("-iter-start")) {
            String tag = "tag-" + nextTag.getAndIncrement();
            iterations.put(tag, Integer.parseInt(settings.get("records")));
            return passed("<records>" + settings.get("records") + "</records><tag>" + tag + "</tag>");
        }
        if (name.endsWith("-iter-next") || name.endsWith("-iter-end")) {
            String tag = childText(api, "tag");
            Integer left = iterations.get(tag);
            if (left == null) return failed("Invalid tag: " + tag);
            if (name.endsWith("-iter-end")) {
                iterations.remove(tag);
                return passed("");
            }
            // volume-list-info-iter-next gives <volumes> of <volume-info> records, named volume1, ...
            String word = name.split("-")[0];
            int count = Math.min(left, Integer.parseInt(childText(api, "maximum")));
            int total = Integer.parseInt(settings.get("records"));
            StringBuilder records = new StringBuilder();
            for (int i = total - left + 1; i <= total - left + count; i++)
                records.append("<" + word + "-info><name>" + word + i + "</name></" + word + "-info>");
            iterations.put(tag, left - count);
            return passed("<records>" + count + "</records><" + word + "s>" + records + "</" + word + "s>");
        }
        // Any API not handled above passes here and echoes back its own inputs, where a real
        // storage system runs the API or fails it as unknown.
        StringWriter echo = new StringWriter();
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        for (Node child = api.getFirstChild(); child != null; child = child.getNextSibling())
            transformer.transform(new DOMSource(child), new StreamResult(echo));
        return passed(echo.toString().replace(" xmlns=\"" + NAMESPACE + "\"", ""));
    }

    static Element firstElement(Element parent) {
        for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling())
            if (child.getNodeType() == Node.ELEMENT_NODE) return (Element) child;
        return null;
    }

    static String childText(Element parent, String name) {
        for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling())
            if (name.equals(child.getLocalName())) return child.getTextContent().trim();
        return "0";
    }

    static String passed(String content) {
        return "<results status='passed'>" + content + "</results>";
    }

    static String failed(String reason) {
        return "<results status='failed' errno='13005' reason='" + reason.replace("'", "&apos;").replace("<", "&lt;") + "'/>";
    }

    static void send(HttpExchange exchange, int status, String body, String type) throws java.io.IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
