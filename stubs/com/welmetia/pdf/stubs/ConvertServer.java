package com.welmetia.pdf.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * STAND-IN for the two conversion servers that DownloadService asks (a web-page-to-PDF renderer is
 * not rebuilt here). An HTTP server on a free loopback port: for a request with url=U it fetches U,
 * writes a small PDF (PDFBox) holding the page's title and text, and answers
 * - under /direct/ as the direct server: the PDF itself, with Content-Length and
 *   Content-Disposition: attachment; filename="NAME.pdf";
 * - under /json/ as the JSON web service: {"code","msg","file_name","link_download"}, where
 *   link_download points at /files/NAME.pdf on this server, which then serves the PDF.
 * A page it can't fetch gets HTTP 502 (direct) or a JSON error without a file (JSON path).
 * Each request line is logged and kept in requests(). pointAppHere() sets the system properties
 * that DownloadService reads for the two server addresses.
 */
public class ConvertServer {

    private final HttpServer server;
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    public ConvertServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void pointAppHere() {
        System.setProperty("webtopdf.direct.server", baseUrl() + "direct/");
        System.setProperty("webtopdf.fallback.server", baseUrl() + "json/");
    }

    public List<String> requests() {
        return requests;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String line = exchange.getRequestMethod() + " " + exchange.getRequestURI();
        System.out.println("[convert server] " + line);
        requests.add(line);
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith("/files/")) {
            byte[] pdf = files.get(path.substring("/files/".length()));
            if (pdf == null) {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8), null);
            } else {
                send(exchange, 200, "application/pdf", pdf, null);
            }
            return;
        }
        // The query is read as a server reads it: split at each '&', then each value decoded.
        String query = exchange.getRequestURI().getRawQuery();
        String page = null;
        for (String parameter : (query == null ? "" : query).split("&")) {
            if (parameter.startsWith("url=")) {
                try {
                    page = fetch(URLDecoder.decode(parameter.substring(4), StandardCharsets.UTF_8));
                } catch (IOException e) {
                    page = null;
                }
            }
        }
        boolean json = path.startsWith("/json/");
        if (page == null) {
            if (json) {
                send(exchange, 200, "application/json",
                        "{\"code\":\"404\",\"msg\":\"Could not reach the webpage.\"}".getBytes(StandardCharsets.UTF_8), null);
            } else {
                send(exchange, 502, "text/plain", "could not reach the webpage".getBytes(StandardCharsets.UTF_8), null);
            }
            return;
        }
        String title = textOf(firstMatch(page, "(?is)<title[^>]*>(.*?)</title>"));
        String body = textOf(firstMatch(page, "(?is)<body[^>]*>(.*)</body>"));
        String name = title.replaceAll("[^A-Za-z0-9]+", "_").replaceAll("^_|_$", "");
        name = (name.isEmpty() ? "page" : name) + ".pdf";
        byte[] pdf = writePdf(title, body);
        if (json) {
            files.put(name, pdf);
            String answer = "{\"code\":\"200\",\"msg\":\"OK\",\"file_name\":\"" + name
                    + "\",\"link_download\":\"" + baseUrl() + "files/" + name + "\"}";
            send(exchange, 200, "application/json", answer.getBytes(StandardCharsets.UTF_8), null);
        } else {
            send(exchange, 200, "application/pdf", pdf, "attachment; filename=\"" + name + "\"");
        }
    }

    private static String fetch(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (connection.getResponseCode() != 200) {
            throw new IOException("HTTP " + connection.getResponseCode());
        }
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static String firstMatch(String text, String regex) {
        Matcher matcher = Pattern.compile(regex).matcher(text);
        return matcher.find() ? matcher.group(1) : text;
    }

    private static String textOf(String html) {
        return html.replaceAll("(?is)<(script|style)[^>]*>.*?</\\1>", " ").replaceAll("<[^>]*>", " ")
                .replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&")
                .replaceAll("[^\\x20-\\x7E]", " ").replaceAll("\\s+", " ").trim();
    }

    /** One page per 45 lines of up to 90 characters, the title first. */
    private static byte[] writePdf(String title, String text) throws IOException {
        List<String> lines = new ArrayList<>();
        lines.add(title);
        lines.add("");
        for (int start = 0; start < text.length(); start += 90) {
            lines.add(text.substring(start, Math.min(text.length(), start + 90)));
        }
        PDType1Font font = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
        try (PDDocument document = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            for (int first = 0; first < lines.size(); first += 45) {
                PDPage pdfPage = new PDPage();
                document.addPage(pdfPage);
                try (PDPageContentStream content = new PDPageContentStream(document, pdfPage)) {
                    content.beginText();
                    content.setFont(font, 10);
                    content.setLeading(15);
                    content.newLineAtOffset(50, 740);
                    for (String line : lines.subList(first, Math.min(lines.size(), first + 45))) {
                        content.showText(line);
                        content.newLine();
                    }
                    content.endText();
                }
            }
            document.save(out);
            return out.toByteArray();
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body, String disposition)
            throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        if (disposition != null) {
            exchange.getResponseHeaders().set("Content-Disposition", disposition);
        }
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
