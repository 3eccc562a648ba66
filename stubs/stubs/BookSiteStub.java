/*
 * Stand-in for the remote book site (JieqiSite.BASE, a Jieqi-style novel site), written from the
 * app's callers (JieqiSite, JieqiParser, ReaderProtocol, FetchDetailPage, FetchDetailScope) for
 * tests and the start command. Every answer is computed from the books loaded from
 * stubs/books-seed.txt. All text is UTF-8 and says so in Content-Type.
 *
 * Paths (the ones marked * are not named anywhere in the app; the book-site API uses these):
 *   GET ""(= /) and the JieqiSite.CATEGORIES paths (/xuanhuanxiaoshuo/ … /paihangbang/, /xiaoshuodaquan/)
 *       HTML; each section is <div class="section"><h2>title</h2> + one of:
 *       div.item cards (JieqiParser.parseItemCard) = Cards, <ul><li> rows (parseLiWithAuthor) = Compact,
 *       <ol><li> rows = Ranked (ranking by visits).
 *   * GET /modules/article/search.php?searchkey=KW   same page shape, one <ul> section "搜索结果"
 *       (title or author contains KW).
 *   GET /<dir>_<book>/                 HTML book page (#info h1, #info p, #intro, #fmimg img, #list dl/dt/dd).
 *   GET /<dir>_<book>/?qby_reader=v1   application/json, reader protocol v1 (ReaderProtocol).
 *   GET /<dir>_<book>/<cid>.html       chapter: .bookname h1, #content (paragraphs split by <br>),
 *       links labelled 上一章 / 下一章 (at the ends they point to the book page, as on real sites).
 *   * GET /modules/article/meta.php?id=<book>&key=lastupdate|img   text/plain value ("" if unknown key).
 *   * GET /modules/article/txtarticle.php?id=<book>   text/plain whole-book TXT with Content-Length:
 *       one title line per chapter ("<volume> <title>" when it has a volume), paragraphs indented with U+3000.
 *   GET /files/article/image/<dir>/<book>/<book>s.jpg   cover (a PNG).
 * Book page catalogue: <dt>《title》最新章节</dt> (the newest 5), then <dt>volume name</dt> per volume
 * (or <dt>《title》正文</dt> without volumes), chapters as <dd><a href="/<dir>_<book>/<cid>.html">.
 * Test hooks (Java only): appendChapter(bookId, title, paragraphs…); readerProtocol = false.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.nio.file.Path;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import static stubs.StubHttp.*;

public final class BookSiteStub {
    public static final class Chapter {
        public final String id, title, volume;
        public final List<String> paragraphs;
        Chapter(String id, String title, String volume, List<String> paragraphs) {
            this.id = id; this.title = title; this.volume = volume; this.paragraphs = paragraphs;
        }
    }

    public static final class Book {
        public final String dir, id, title, author, category, status, intro;
        public final List<Chapter> chapters = new ArrayList<>();
        public long updated;
        public int visits;
        Book(String[] f) {
            dir = f[1]; id = f[2]; title = f[3]; author = f[4]; category = f[5]; status = f[6];
            visits = Integer.parseInt(f[7]); updated = parseDate(f[8]); intro = f[9];
        }
        public String path() { return "/" + dir + "_" + id + "/"; }
        String cover() { return "/files/article/image/" + dir + "/" + id + "/" + id + "s.jpg"; }
        int words() {
            int n = 0;
            for (Chapter c : chapters) for (String p : c.paragraphs) n += p.length();
            return n;
        }
    }

    static final Map<String, String> CATEGORY_NAMES = new LinkedHashMap<>();
    static {
        String[] names = {"/xuanhuanxiaoshuo/", "玄幻", "/xiuzhenxiaoshuo/", "修真", "/dushixiaoshuo/", "都市",
            "/chuanyuexiaoshuo/", "穿越", "/wangyouxiaoshuo/", "网游", "/kehuanxiaoshuo/", "科幻"};
        for (int i = 0; i < names.length; i += 2) CATEGORY_NAMES.put(names[i], names[i + 1]);
    }
    static final Pattern BOOK = Pattern.compile("^/(\\d+)_(\\d+)/?$"), CHAPTER = Pattern.compile("^/(\\d+)_(\\d+)/(\\d+)\\.html$");

    private final Map<String, Book> books = new LinkedHashMap<>();
    private final HttpServer server;
    /** When false, book pages ignore qby_reader=v1 and always answer HTML. */
    public volatile boolean readerProtocol = true;

    private BookSiteStub(int port, Path seed) {
        Book book = null;
        String volume = "";
        for (String[] f : seed(seed)) {
            switch (f[0]) {
                case "book" -> { book = new Book(f); books.put(book.id, book); volume = ""; }
                case "volume" -> volume = f[1];
                case "chapter" -> book.chapters.add(new Chapter(f[1], f[2], volume, List.of(f[3].split("\n"))));
                default -> throw new IllegalArgumentException("seed line " + f[0]);
            }
        }
        server = serve(port, this::handle);
    }

    public static BookSiteStub start(int port) { return start(port, Path.of("stubs/books-seed.txt")); }

    public static BookSiteStub start(int port, Path seed) { return new BookSiteStub(port, seed); }

    public int port() { return server.getAddress().getPort(); }

    public String origin() { return "http://127.0.0.1:" + port(); }

    public void stop() { StubHttp.stop(server); }

    public synchronized Book book(String id) { return books.get(id); }

    /** Test hook: the site publishes a new chapter (in the book's last volume) and bumps the update time. */
    public synchronized Chapter appendChapter(String bookId, String title, String... paragraphs) {
        Book b = books.get(bookId);
        int next = 1;
        for (Chapter c : b.chapters) next = Math.max(next, Integer.parseInt(c.id) + 1);
        String volume = b.chapters.isEmpty() ? "" : b.chapters.get(b.chapters.size() - 1).volume;
        Chapter c = new Chapter(String.valueOf(next), title, volume, List.of(paragraphs));
        b.chapters.add(c);
        b.updated = now();
        return c;
    }

    private synchronized void handle(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = query(ex);
        Matcher m;
        if (path.equals("/") || CATEGORY_NAMES.containsKey(path) || path.equals("/paihangbang/") || path.equals("/xiaoshuodaquan/")) {
            listPage(ex, path);
        } else if (path.equals("/modules/article/search.php")) {
            String kw = q.getOrDefault("searchkey", "").trim();
            List<Book> hits = new ArrayList<>();
            for (Book b : books.values()) if (!kw.isEmpty() && (b.title.contains(kw) || b.author.contains(kw))) hits.add(b);
            html(ex, "搜索结果", section("搜索结果", hits, "ul"));
        } else if ((m = BOOK.matcher(path)).matches() && bookAt(m) != null) {
            Book b = bookAt(m);
            b.visits++;
            if (readerProtocol && "v1".equals(q.get("qby_reader"))) send(ex, 200, "application/json", readerJson(b));
            else bookPage(ex, b);
        } else if ((m = CHAPTER.matcher(path)).matches() && bookAt(m) != null && chapterIndex(bookAt(m), m.group(3)) >= 0) {
            chapterPage(ex, bookAt(m), chapterIndex(bookAt(m), m.group(3)));
        } else if (path.equals("/modules/article/meta.php") && books.containsKey(q.getOrDefault("id", ""))) {
            Book b = books.get(q.get("id"));
            String v = switch (q.getOrDefault("key", "")) {
                case "lastupdate" -> date(b.updated, "yyyy-MM-dd HH:mm:ss");
                case "img" -> origin() + b.cover();
                default -> "";
            };
            send(ex, 200, "text/plain", v);
        } else if (path.equals("/modules/article/txtarticle.php") && books.containsKey(q.getOrDefault("id", ""))) {
            send(ex, 200, "text/plain", txt(books.get(q.get("id"))));
        } else if (path.startsWith("/files/article/image/") && path.endsWith("s.jpg")) {
            send(ex, 200, "image/png", png(60, 80, 0x4070a0 + Math.floorMod(path.hashCode(), 0x3f3f), ""));
        } else {
            send(ex, 404, "text/html", "<html><body><h1>404 Not Found</h1></body></html>");
        }
    }

    private Book bookAt(Matcher m) {
        Book b = books.get(m.group(2));
        return b != null && b.dir.equals(m.group(1)) ? b : null;
    }

    private static int chapterIndex(Book b, String cid) {
        for (int i = 0; i < b.chapters.size(); i++) if (b.chapters.get(i).id.equals(cid)) return i;
        return -1;
    }

    private void listPage(HttpExchange ex, String path) throws Exception {
        List<Book> all = new ArrayList<>(books.values());
        List<Book> byUpdate = new ArrayList<>(all);
        byUpdate.sort((a, b) -> Long.compare(b.updated, a.updated));
        StringBuilder s = new StringBuilder();
        String title;
        if (path.equals("/")) {
            title = "首页";
            List<Book> hot = new ArrayList<>(all);
            hot.sort((a, b) -> b.visits - a.visits);
            s.append(section("热门推荐", hot.subList(0, Math.min(4, hot.size())), "cards"));
            s.append(section("最近更新", byUpdate, "ul"));
        } else if (path.equals("/paihangbang/")) {
            title = "排行榜";
            all.sort((a, b) -> b.visits - a.visits);
            s.append(section("总点击榜", all, "ol"));
        } else if (path.equals("/xiaoshuodaquan/")) {
            title = "小说大全";
            s.append(section("小说大全", all, "ul"));
        } else {
            title = CATEGORY_NAMES.get(path) + "小说";
            byUpdate.removeIf(b -> !b.category.equals(path));
            s.append(section(title + "推荐", byUpdate.subList(0, Math.min(2, byUpdate.size())), "cards"));
            s.append(section(title + "最近更新", byUpdate, "ul"));
        }
        html(ex, title, s.toString());
    }

    private String section(String title, List<Book> list, String style) {
        StringBuilder s = new StringBuilder("<div class=\"section\"><h2>").append(esc(title)).append("</h2>");
        if (!style.equals("cards")) s.append('<').append(style).append('>');
        for (Book b : list) {
            String link = "<a href=\"" + b.path() + "\">" + esc(b.title) + "</a>";
            if (style.equals("cards")) {
                s.append("<div class=\"item\"><div class=\"image\"><a href=\"").append(b.path()).append("\"><img src=\"")
                    .append(b.cover()).append("\" alt=\"").append(esc(b.title)).append("\"></a></div><dl><dt><span>")
                    .append(esc(b.author)).append("</span>").append(link).append("</dt><dd>").append(esc(b.intro).replace("\n", "<br>")).append("</dd></dl></div>");
            } else {
                Chapter last = b.chapters.isEmpty() ? null : b.chapters.get(b.chapters.size() - 1);
                s.append("<li><span class=\"s2\">").append(link).append("</span>");
                if (last != null) s.append("<span class=\"s3\"><a href=\"").append(b.path()).append(last.id).append(".html\">")
                    .append(esc(last.title)).append("</a></span>");
                s.append("<span class=\"s5\">").append(esc(b.author)).append("</span></li>");
            }
        }
        if (!style.equals("cards")) s.append("</").append(style).append('>');
        return s.append("</div>").toString();
    }

    private String readerJson(Book b) {
        List<Object> chapters = new ArrayList<>();
        for (Chapter c : b.chapters) chapters.add(map("id", c.id, "title", c.title, "volume", c.volume));
        return json(map("version", 1, "path", b.path(), "title", b.title, "author", b.author, "intro", b.intro,
            "cover", b.cover(), "updated", date(b.updated, "yyyy-MM-dd HH:mm"), "status", b.status,
            "wordCount", b.words() + "字", "chapters", chapters));
    }

    private void bookPage(HttpExchange ex, Book b) throws Exception {
        StringBuilder s = new StringBuilder("<div id=\"maininfo\"><div id=\"fmimg\"><img src=\"").append(b.cover())
            .append("\" alt=\"").append(esc(b.title)).append("\"></div><div id=\"info\"><h1>").append(esc(b.title))
            .append("</h1><p>作者：").append(esc(b.author)).append("</p><p>状态：").append(esc(b.status))
            .append("</p><p>字数：").append(b.words()).append("字</p><p>最后更新：").append(date(b.updated, "yyyy-MM-dd HH:mm"))
            .append("</p></div><div id=\"intro\"><p>").append(esc(b.intro).replace("\n", "<br>")).append("</p></div></div>");
        s.append("<div id=\"list\"><dl><dt>《").append(esc(b.title)).append("》最新章节</dt>");
        for (int i = b.chapters.size() - 1; i >= Math.max(0, b.chapters.size() - 5); i--) s.append(chapterLink(b, b.chapters.get(i)));
        String volume = null;
        for (Chapter c : b.chapters) {
            if (!c.volume.equals(volume)) {
                volume = c.volume;
                s.append("<dt>").append(volume.isEmpty() ? "《" + esc(b.title) + "》正文" : esc(volume)).append("</dt>");
            }
            s.append(chapterLink(b, c));
        }
        html(ex, b.title, s.append("</dl></div>").toString());
    }

    private static String chapterLink(Book b, Chapter c) {
        return "<dd><a href=\"" + b.path() + c.id + ".html\">" + esc(c.title) + "</a></dd>";
    }

    private void chapterPage(HttpExchange ex, Book b, int i) throws Exception {
        Chapter c = b.chapters.get(i);
        String prev = i > 0 ? b.path() + b.chapters.get(i - 1).id + ".html" : b.path();
        String next = i + 1 < b.chapters.size() ? b.path() + b.chapters.get(i + 1).id + ".html" : b.path();
        StringBuilder s = new StringBuilder("<div class=\"bookname\"><h1>").append(esc(c.title))
            .append("</h1><div class=\"bottem1\"><a href=\"").append(prev).append("\">上一章</a> ← <a href=\"")
            .append(b.path()).append("\">章节目录</a> → <a href=\"").append(next).append("\">下一章</a></div></div><div id=\"content\">");
        for (String p : c.paragraphs) s.append("\u3000\u3000").append(esc(p)).append("<br><br>");
        s.append(watermark()).append("</div>");
        html(ex, c.title + "_" + b.title, s.toString());
    }

    private String watermark() { return "请记住本书首发域名：xiaoxiaoshuo8.com"; }

    private String txt(Book b) {
        StringBuilder s = new StringBuilder("《").append(b.title).append("》\n作者：").append(b.author).append("\n\n");
        for (Chapter c : b.chapters) {
            s.append(c.volume.isEmpty() ? "" : c.volume + " ").append(c.title).append("\n\n");
            for (String p : c.paragraphs) s.append("\u3000\u3000").append(p).append('\n');
            s.append(watermark()).append("\n\n");
        }
        return s.toString();
    }
}
