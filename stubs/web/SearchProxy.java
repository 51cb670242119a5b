package web;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for the web search service that fc.dessy.mds.GoogleAPI reads
 * (http://www.google.com/search?q=...), and for the web pages its results point to.
 * <p>
 * An HTTP proxy on 127.0.0.1: the MIDlet's JVM is started with -Dhttp.proxyHost=127.0.0.1
 * -Dhttp.proxyPort=PORT, so every http:// URL it opens is asked of this proxy. A request for
 * /search?q=WORDS (on any host) searches the pages of a folder (default stubs/web/pages) and
 * answers with a result page in the markup GoogleAPI reads: the query in the title, then for each
 * page holding every word, most occurrences first, an &lt;h3 class="r"&gt; link to
 * http://pages.example/FILE with the page's title and a &lt;div class="s"&gt; with the start of
 * its text, ended by &lt;br&gt;. A request for any other path serves the page of that file name.
 * <p>
 * Usage: java -cp CLASSES web.SearchProxy PORT [PAGES_FOLDER]
 */
public class SearchProxy {

    /** Host named in the result links; its pages are served from the folder. */
    static final String PAGES_HOST = "pages.example";

    private final File pagesDir;

    public SearchProxy(File pagesDir) {
        this.pagesDir = pagesDir;
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: web.SearchProxy PORT [PAGES_FOLDER]");
            System.exit(2);
        }
        int port = Integer.parseInt(args[0]);
        File pages = new File(args.length > 1 ? args[1] : "stubs/web/pages");
        if (!pages.isDirectory()) {
            System.err.println("No pages folder " + pages);
            System.exit(2);
        }
        final SearchProxy proxy = new SearchProxy(pages);
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        System.out.println("Web search stand-in on 127.0.0.1:" + server.getLocalPort()
                + ", pages from " + pages.getAbsolutePath());
        while (true) {
            final Socket socket = server.accept();
            new Thread(new Runnable() {
                public void run() {
                    proxy.serve(socket);
                }
            }).start();
        }
    }

    /**
     * Answers one request on the socket and closes it.
     */
    void serve(Socket socket) {
        try {
            InputStream in = socket.getInputStream();
            String requestLine = readLine(in);
            // The headers are read and dropped; GET requests have no body.
            String header;
            while ((header = readLine(in)) != null && header.length() > 0)
                ;
            OutputStream out = socket.getOutputStream();
            if (requestLine == null) {
                return;
            }
            String[] parts = requestLine.split(" ");
            if (parts.length < 2 || !parts[0].equals("GET")) {
                respond(out, 405, "Method Not Allowed", "text/plain", bytes("Only GET is served.\n"));
                return;
            }
            String target = parts[1];
            // A proxy is sent the absolute URL; keep its path and query.
            if (target.startsWith("http://")) {
                int slash = target.indexOf('/', "http://".length());
                target = slash < 0 ? "/" : target.substring(slash);
            }
            String path = target;
            String query = null;
            int q = target.indexOf('?');
            if (q >= 0) {
                path = target.substring(0, q);
                query = target.substring(q + 1);
            }
            System.out.println("GET " + parts[1]);
            if (path.equals("/search")) {
                String words = parameter(query, "q");
                respond(out, 200, "OK", "text/html; charset=UTF-8", bytes(resultPage(words == null ? "" : words)));
                return;
            }
            File page = pageFile(path.substring(path.lastIndexOf('/') + 1));
            if (page == null) {
                respond(out, 404, "Not Found", "text/plain", bytes("No such page: " + path + "\n"));
                return;
            }
            respond(out, 200, "OK", page.getName().endsWith(".html") ? "text/html; charset=UTF-8" : "text/plain; charset=UTF-8",
                    readFile(page));
        } catch (IOException e) {
            System.err.println("Request failed: " + e);
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
                // nothing left to do
            }
        }
    }

    /**
     * The file of that name in the pages folder, or null.
     */
    private File pageFile(String name) {
        if (name.length() == 0 || name.startsWith("."))
            return null;
        File f = new File(pagesDir, name);
        return f.isFile() ? f : null;
    }

    /**
     * Builds the result page for a query: every page that holds all of its words, the page with
     * most occurrences first.
     */
    String resultPage(String queryText) throws IOException {
        List<String> words = words(queryText);
        File[] pages = pagesDir.listFiles();
        if (pages == null)
            pages = new File[0];
        Arrays.sort(pages);
        List<Object[]> hits = new ArrayList<Object[]>();
        for (File page : pages) {
            if (!page.isFile() || !page.getName().endsWith(".html"))
                continue;
            String html = new String(readFile(page), "UTF-8");
            List<String> pageWords = words(text(html));
            int score = 0;
            boolean all = !words.isEmpty();
            for (String w : words) {
                int n = 0;
                for (String pw : pageWords)
                    if (pw.equals(w))
                        n++;
                if (n == 0)
                    all = false;
                score += n;
            }
            if (all)
                hits.add(new Object[] {Integer.valueOf(score), page, html});
        }
        // Stable sort: equal scores keep the file name order.
        java.util.Collections.sort(hits, new java.util.Comparator<Object[]>() {
            public int compare(Object[] a, Object[] b) {
                return ((Integer) b[0]).compareTo((Integer) a[0]);
            }
        });
        StringBuilder sb = new StringBuilder();
        sb.append("<html><head><title>").append(escape(queryText)).append(" - Search</title></head>\n<body>\n");
        sb.append("<p>").append(hits.size()).append(" results</p>\n");
        for (Object[] hit : hits) {
            File page = (File) hit[1];
            String html = (String) hit[2];
            sb.append("<h3 class=\"r\"><a href=\"http://").append(PAGES_HOST).append('/').append(page.getName())
              .append("\">").append(escape(title(html, page.getName()))).append("</a></h3>")
              .append("<div class=\"s\">").append(escape(description(html))).append("<br></div>\n");
        }
        sb.append("</body></html>\n");
        return sb.toString();
    }

    /** The text of the page's title element, or the file name. */
    static String title(String html, String fallback) {
        String lower = html.toLowerCase(Locale.ROOT);
        int start = lower.indexOf("<title>");
        int end = lower.indexOf("</title>");
        if (start < 0 || end < start)
            return fallback;
        return html.substring(start + "<title>".length(), end).trim();
    }

    /**
     * The start of the page's text after its heading (or its head), cut at a word near 160
     * characters.
     */
    static String description(String html) {
        String lower = html.toLowerCase(Locale.ROOT);
        int start = Math.max(lower.indexOf("</h1>"), lower.indexOf("</head>"));
        String text = text(start >= 0 ? html.substring(start) : html);
        if (text.length() <= 160)
            return text;
        int cut = text.lastIndexOf(' ', 160);
        return text.substring(0, cut > 0 ? cut : 160) + " ...";
    }

    /** The text of some HTML: tags dropped, white space folded. */
    static String text(String html) {
        StringBuilder sb = new StringBuilder();
        boolean inTag = false;
        for (int i = 0; i < html.length(); i++) {
            char c = html.charAt(i);
            if (c == '<')
                inTag = true;
            else if (c == '>') {
                inTag = false;
                sb.append(' ');
            } else if (!inTag)
                sb.append(c);
        }
        return sb.toString().replaceAll("\\s+", " ").trim();
    }

    /** The lower-case words (letters and digits) of a text. */
    static List<String> words(String text) {
        List<String> out = new ArrayList<String>();
        for (String w : text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+"))
            if (w.length() > 0)
                out.add(w);
        return out;
    }

    /** The decoded value of a parameter in a query string, or null. */
    static String parameter(String query, String name) throws UnsupportedEncodingException {
        if (query == null)
            return null;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(name))
                return URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
        }
        return null;
    }

    /** Escapes the characters that would end GoogleAPI's reading early. */
    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void respond(OutputStream out, int code, String reason, String type, byte[] body)
            throws IOException {
        String head = "HTTP/1.1 " + code + " " + reason + "\r\n"
                + "Content-Type: " + type + "\r\n"
                + "Content-Length: " + body.length + "\r\n"
                + "Connection: close\r\n\r\n";
        out.write(bytes(head));
        out.write(body);
        out.flush();
    }

    /** Reads one CRLF- or LF-ended line, or null at the end of the stream. */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n')
            if (c != '\r')
                line.write(c);
        if (c == -1 && line.size() == 0)
            return null;
        return line.toString("ISO-8859-1");
    }

    private static byte[] readFile(File f) throws IOException {
        InputStream in = new FileInputStream(f);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1)
                out.write(buf, 0, n);
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    private static byte[] bytes(String s) throws UnsupportedEncodingException {
        return s.getBytes("UTF-8");
    }
}
