/*
 * Stand-in for the remote Discuz! forum (DiscuzSite.ORIGIN), written from the app's callers
 * (DiscuzApi, DiscuzParser, DiscuzProfileParser, DiscuzAnnouncementParser, the notice parser,
 * DiscuzReplyQuote) for tests and the start command. Its state (users, boards, threads, posts,
 * attachments, 点评 comments, favourites, notices, PMs, announcements) is seeded from
 * stubs/forum-seed.txt, changed by the requests, and every answer is computed from it.
 *
 * Sessions: cookie "saltkey" (every visitor) and "auth" (set by login). formhash = 8 hex chars
 * from saltkey and uid (so it changes at login); POSTs and the GET actions carrying formhash check
 * it. Mobile API: {"Version","Charset","Variables":{formhash, member_uid, member_username,
 * member_avatar, member_credits, …}, "Message":{messageval, messagestr}}; Message only on errors
 * and write results; a guest on a member-only module gets messageval "to_login//1".
 *
 * Endpoints; "api X" = /api/mobile/index.php?version=4&module=X:
 *  api forumindex; api forumdisplay (orderby=dateline sorts by creation, else sticky+lastpost);
 *  api viewthread (ordertype=1 reverses; guests get the attachment count but no attachments;
 *     an edited post starts with <i class="pstatus"> 本帖最后由 NAME 于 yyyy-MM-dd HH:mm 编辑 </i>);
 *  api myfavthread; api mypm&filter=privatepm; POST api sendpm (Message do_success);
 *  POST api newthread&fid (subject, message, attachnew[AID][…]) -> post_newthread_succeed, Variables{tid,pid};
 *  POST api sendreply&tid (message, noticetrimstr… prepended as the quote) -> post_reply_succeed;
 *  POST api sendreply&tid&pid&comment=yes -> comment_add_succeed; api profile -> space{threads,posts}.
 *  api mypm&subop=view&touid=U[&page=P] ->
 *     Variables{list:[{pmid, plid, msgfromid, msgfrom, msgtoid, message, dateline (unix s)}] oldest
 *     first, count, perpage "10", page}. Pages count back from the newest message: the last page
 *     (the default when page is absent) holds the newest 10, page 1 the oldest rest. Reading marks
 *     the conversation read.
 *  /forum.php (#an li) · /forum.php?mod=announcement&id=N · /forum.php?mod=viewthread&…&mobile=no
 *  /member.php?mod=logging&action=login (form#loginform, span#seccode_<idhash>, select questionid)
 *  /misc.php?mod=seccode&action=update&idhash=H -> JS with update=N (a new code each call)
 *  /misc.php?mod=seccode&update=N&idhash=H -> PNG of the code's digits (tests: captcha(idhash))
 *  POST member.php?…loginsubmit=yes -> #messagetext 欢迎… + window.location script + auth cookie,
 *     or .alert_error text (bad formhash, 验证码填写错误, wrong password, wrong security answer)
 *  POST /search.php?mod=forum&searchsubmit=yes (members; cooldown when searchIntervalSeconds > 0)
 *  /home.php?mod=space&uid=U&do=thread&type=thread|reply · /home.php?mod=space&do=notice
 *     (viewing marks notices read) · /home.php?mod=space&uid=U&do=profile
 *  /home.php?mod=spacecp&ac=favorite[&op=delete] -> XML CDATA 信息收藏成功 / 删除收藏成功 / reason
 *  /home.php?mod=spacecp&ac=usergroup&inajax=1 -> XML CDATA #g_upmine_menu
 *  /forum.php?mod=post&action=reply|newthread|edit -> form#postform + post_params {"uid","hash"}
 *  POST /forum.php?mod=post&action=edit&tid&pid&editsubmit=yes&inajax=1&handlekey=qbyedit ->
 *     <root><![CDATA[<script …>if(typeof succeedhandle_qbyedit=='function') {succeedhandle_qbyedit(
 *     'forum.php?mod=viewthread&tid=T&pid=P&page=1#pidP', '非常感谢，帖子编辑成功', {'tid':'T','pid':'P'});}</script>]]></root>
 *     or errorhandle_qbyedit('reason', {});
 *  POST multipart /misc.php?mod=swfupload&operation=upload -> aid, -10 (bad uid/hash), -2 (empty)
 *  /forum.php?mod=ajax&action=deleteattach&aids[]=A -> <root>deleted count, or -1</root>
 *  /forum.php?mod=attachment&aid=N and /data/attachment/forum/<AID>.<ext> (members) · /uc_server/avatar.php
 * Logout is local to the app (it drops its cookies); no endpoint.
 * Test hooks (Java only): captcha(idhash), lastCaptcha(), reply(uid, tid, text), sendPm(from, to, text),
 * posts(tid), messages(), searchIntervalSeconds.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import static stubs.StubHttp.*;

/**
 * An in-process HTTP server that plays a forum for tests. The constructor reads seed lines into
 * in-memory users, boards, threads, posts, attachments, favourites, notices, PMs and
 * announcements, then starts listening. Each request goes through the synchronized handle, which
 * builds a Req from the saltkey and auth cookies (current user plus formhash). It then dispatches
 * on path and on the mod, module, do or ac parameter to a handler that reads or changes the shared
 * state and answers as JSON, HTML, XML or bytes through StubHttp helpers. Every new id (post,
 * thread, PM, notice, favourite, attachment, comment) comes from one counter, nextId, which is
 * first raised past the largest seeded post and attachment id.
 */
public final class ForumStub {
    public static final class User {
        public final String uid, name, password, questionId, answer;
        final int credits;
        User(String[] f) {
            uid = f[1]; name = f[2]; password = f[3]; credits = Integer.parseInt(f[4]);
            questionId = f.length > 5 ? f[5] : "0"; answer = f.length > 6 ? f[6] : "";
        }
    }
    static final class Board { String fid, cat, name, desc; }
    public static final class Topic { public String tid, fid, authorId, subject; boolean sticky; long dateline, lastpost; int views; }
    public static final class Post {
        public String pid, tid, authorId, message;
        long dateline;
        final List<String[]> comments = new ArrayList<>(); // id, uid, text, dateline
    }
    static final class Attach { String aid, uid, pid, name; byte[] data; boolean image; }
    static final class Fav { String favid, uid, tid; long dateline; }
    static final class Notice { String id, uid, from, tid, pid, verb; long dateline; boolean isNew; }
    public static final class Pm { public String pmid, from, to, message; long dateline; boolean isNew; }
    static final class Announce { String id, uid, title, body; long dateline; }

    static final String[] QUESTIONS = {"安全提问(未设置请忽略)", "母亲的名字", "爷爷的名字", "父亲出生的城市",
        "您其中一位老师的名字", "您个人计算机的型号", "您最喜欢的餐馆名称", "驾驶执照最后四位数字"};
    static final String[] GROUPS = {"新手上路", "注册会员", "中级会员", "高级会员", "金牌会员", "论坛元老"};
    static final int[] GROUP_FLOOR = {0, 50, 200, 500, 1000, 3000, Integer.MAX_VALUE};

    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, String[]> cats = new LinkedHashMap<>(); // fid -> {fid, name}
    private final Map<String, Board> boards = new LinkedHashMap<>();
    private final Map<String, Topic> threads = new LinkedHashMap<>();
    private final List<Post> posts = new ArrayList<>();
    private final Map<String, Attach> attachments = new LinkedHashMap<>();
    private final List<Fav> favs = new ArrayList<>();
    private final List<Notice> notices = new ArrayList<>();
    private final List<Pm> pms = new ArrayList<>();
    private final List<Announce> announces = new ArrayList<>();
    private final Map<String, String> auth = new HashMap<>(), captchas = new HashMap<>();
    private final Map<String, Long> lastSearch = new HashMap<>();
    private int nextId = 1000;
    private String lastCaptcha;
    private final HttpServer server;
    /** Seconds a member must wait between two searches; 0 = no limit. */
    public volatile int searchIntervalSeconds = 0;

    private ForumStub(int port, Path seed) {
        for (String[] f : seed(seed)) {
            switch (f[0]) {
                case "user" -> users.put(f[1], new User(f));
                case "cat" -> cats.put(f[1], f);
                case "board" -> { Board b = new Board(); b.fid = f[1]; b.cat = f[2]; b.name = f[3]; b.desc = f[4]; boards.put(b.fid, b); }
                case "thread" -> {
                    Topic t = new Topic(); t.tid = f[1]; t.fid = f[2]; t.authorId = f[3]; t.subject = f[4];
                    t.sticky = f[5].equals("1"); t.dateline = t.lastpost = parseDate(f[6]); t.views = Integer.parseInt(f[7]);
                    threads.put(t.tid, t);
                }
                case "post" -> addPost(f[1], f[2], f[3], parseDate(f[4]), f[5]);
                case "attach" -> {
                    Attach a = new Attach(); a.aid = f[1]; a.pid = f[2]; a.uid = f[3]; a.name = f[4];
                    a.image = isImage(a.name);
                    a.data = a.image ? png(32, 32, 0x80a0c0, a.aid) : ("stand-in attachment " + a.name + "\n").getBytes(StandardCharsets.UTF_8);
                    attachments.put(a.aid, a);
                    nextId = Math.max(nextId, Integer.parseInt(a.aid));
                }
                case "comment" -> post(f[1]).comments.add(new String[]{String.valueOf(++nextId), f[2], f[4], String.valueOf(parseDate(f[3]))});
                case "fav" -> { Fav v = new Fav(); v.favid = String.valueOf(++nextId); v.uid = f[1]; v.tid = f[2]; v.dateline = parseDate(f[3]); favs.add(v); }
                case "notice" -> notice(f[1], f[2], f[3], f[4], f[6], parseDate(f[5])).isNew = f[7].equals("1");
                case "pm" -> sendPm(f[1], f[2], f[4], parseDate(f[3])).isNew = f[5].equals("1");
                case "announce" -> { Announce a = new Announce(); a.id = f[1]; a.uid = f[2]; a.title = f[3]; a.dateline = parseDate(f[4]); a.body = f[5]; announces.add(a); }
                default -> throw new IllegalArgumentException("seed line " + f[0]);
            }
        }
        server = serve(port, this::handle);
    }

    public static ForumStub start(int port) { return start(port, Path.of("stubs/forum-seed.txt")); }

    public static ForumStub start(int port, Path seed) { return new ForumStub(port, seed); }

    public int port() { return server.getAddress().getPort(); }

    public String origin() { return "http://127.0.0.1:" + port(); }

    public void stop() { StubHttp.stop(server); }

    /** The code the captcha image of [idhash] currently shows (null if unknown). */
    public synchronized String captcha(String idhash) { return captchas.get(idhash); }

    /** The most recently generated captcha code. */
    public synchronized String lastCaptcha() { return lastCaptcha; }

    public synchronized List<Post> posts(String tid) {
        List<Post> out = new ArrayList<>();
        for (Post p : posts) if (p.tid.equals(tid)) out.add(p);
        return out;
    }

    public synchronized List<Pm> messages() { return new ArrayList<>(pms); }

    /** Another member replies to a thread (as a POST to sendreply would); returns the new pid. */
    public synchronized String reply(String uid, String tid, String message) {
        Topic t = threads.get(tid);
        Post p = addPost(String.valueOf(++nextId), tid, uid, now(), message);
        t.lastpost = p.dateline;
        if (!t.authorId.equals(uid)) notice(t.authorId, uid, tid, p.pid, "回复了您的帖子", p.dateline);
        return p.pid;
    }

    /** A member sends a PM; the recipient sees it as new in the PM list. */
    public synchronized Pm sendPm(String fromUid, String toUid, String message) { return sendPm(fromUid, toUid, message, now()); }

    private Pm sendPm(String from, String to, String message, long dateline) {
        Pm m = new Pm(); m.pmid = String.valueOf(++nextId); m.from = from; m.to = to; m.message = message;
        m.dateline = dateline; m.isNew = true; pms.add(m);
        return m;
    }

    private Post addPost(String pid, String tid, String uid, long dateline, String message) {
        Post p = new Post(); p.pid = pid; p.tid = tid; p.authorId = uid; p.dateline = dateline; p.message = message;
        posts.add(p);
        nextId = Math.max(nextId, Integer.parseInt(pid));
        return p;
    }

    private Notice notice(String uid, String from, String tid, String pid, String verb, long dateline) {
        Notice n = new Notice(); n.id = String.valueOf(++nextId); n.uid = uid; n.from = from; n.tid = tid; n.pid = pid;
        n.verb = verb; n.dateline = dateline; n.isNew = true; notices.add(n);
        return n;
    }

    private Post post(String pid) {
        for (Post p : posts) if (p.pid.equals(pid)) return p;
        return null;
    }

    private boolean isFirst(Post p) { return posts(p.tid).get(0) == p; }

    private static boolean isImage(String name) { return name.toLowerCase(Locale.ROOT).matches(".*\\.(jpg|jpeg|png|gif|webp|bmp)$"); }

    private List<Attach> attachOf(String pid) {
        List<Attach> out = new ArrayList<>();
        for (Attach a : attachments.values()) if (pid.equals(a.pid)) out.add(a);
        return out;
    }

    private int group(User u) {
        int g = 0;
        while (u.credits >= GROUP_FLOOR[g + 1] && g < GROUPS.length - 1) g++;
        return g;
    }

    private String avatar(String uid, String size) { return origin() + "/uc_server/avatar.php?uid=" + uid + "&size=" + size; }

    private String name(String uid) { User u = users.get(uid); return u == null ? "" : u.name; }

    // ───────────────────────── requests ─────────────────────────

    private final class Req {
        final HttpExchange ex;
        final Map<String, String> q;
        Map<String, String> f = new LinkedHashMap<>();
        final String salt;
        User user;

        Req(HttpExchange ex) throws Exception {
            this.ex = ex;
            q = query(ex);
            Map<String, String> cookies = new HashMap<>();
            for (String h : ex.getRequestHeaders().getOrDefault("Cookie", List.of()))
                for (String c : h.split(";")) if (c.contains("=")) cookies.put(c.substring(0, c.indexOf('=')).trim(), c.substring(c.indexOf('=') + 1).replace("\"", "").trim());
            String s = cookies.get("saltkey");
            if (s == null) {
                s = hex(UUID.randomUUID().toString(), 16);
                ex.getResponseHeaders().add("Set-Cookie", "saltkey=" + s + "; Path=/; HttpOnly");
            }
            salt = s;
            user = users.get(auth.getOrDefault(cookies.getOrDefault("auth", ""), ""));
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (post() && (type == null || !type.startsWith("multipart/"))) f = params(new String(body(ex), StandardCharsets.UTF_8));
        }

        boolean post() { return "POST".equals(ex.getRequestMethod()); }
        String uid() { return user == null ? "0" : user.uid; }
        /**
         * The formhash here depends only on the saltkey cookie and the uid, so it stays valid as
         * long as those two do; Discuz's formhash also mixes in the time, the username and the
         * site key.
         */
        String formhash() { return hex(salt + "|" + uid(), 8); }
        boolean hashOk() { return formhash().equals(f.containsKey("formhash") ? f.get("formhash") : q.get("formhash")); }
        String p(String name) { return f.containsKey(name) ? f.get(name) : q.getOrDefault(name, ""); }
    }

    private synchronized void handle(HttpExchange ex) throws Exception {
        Req r = new Req(ex);
        String path = ex.getRequestURI().getPath(), mod = r.q.getOrDefault("mod", "");
        switch (path) {
            case "/api/mobile/index.php" -> mobile(r);
            case "/forum.php" -> {
                switch (mod) {
                    case "" -> indexPage(r);
                    case "announcement" -> announcePage(r);
                    case "viewthread" -> threadPage(r);
                    case "post" -> { if (r.q.containsKey("editsubmit")) editSubmit(r); else postPage(r); }
                    case "ajax" -> deleteAttach(r);
                    case "attachment" -> download(r, attachments.get(r.q.getOrDefault("aid", "")));
                    default -> notFound(r);
                }
            }
            case "/member.php" -> { if (r.post()) login(r); else loginPage(r); }
            case "/misc.php" -> {
                if (mod.equals("swfupload")) upload(r);
                else if (r.q.containsKey("action")) seccodeUpdate(r);
                else if (captchas.containsKey(r.q.getOrDefault("idhash", "")))
                    send(ex, 200, "image/png", png(80, 28, 0xf0f0e0, captchas.get(r.q.get("idhash"))));
                else notFound(r);
            }
            case "/search.php" -> search(r);
            case "/home.php" -> {
                String action = r.q.getOrDefault("do", r.q.getOrDefault("ac", ""));
                switch (action) {
                    case "thread" -> myThreads(r);
                    case "notice" -> noticePage(r);
                    case "profile" -> profilePage(r);
                    case "favorite" -> favorite(r);
                    case "usergroup" -> usergroup(r);
                    default -> notFound(r);
                }
            }
            case "/uc_server/avatar.php" -> {
                String uid = r.q.getOrDefault("uid", "0");
                // Avatars here are generated squares tinted from the uid's hash, for any uid
                // whether or not a member has it; Discuz's avatar.php gives the member's stored
                // picture or a default image.
                send(ex, 200, "image/png", png(48, 48, 0x3080f0 ^ (Math.floorMod(uid.hashCode(), 97) * 0x020305), uid));
            }
            default -> {
                if (path.startsWith("/data/attachment/forum/")) download(r, attachments.get(path.replaceAll(".*/(\\d+)\\.\\w+$", "$1")));
                else notFound(r);
            }
        }
    }

    private void notFound(Req r) throws Exception { send(r.ex, 404, "text/html", "<html><body><h1>404 Not Found</h1></body></html>"); }

    // ───────────────────────── mobile API ─────────────────────────

    private void api(Req r, Map<String, Object> vars, String code, String text) throws Exception {
        Map<String, Object> v = map("formhash", r.formhash(), "member_uid", r.uid(),
            "member_username", r.user == null ? "" : r.user.name,
            "member_avatar", r.user == null ? "" : avatar(r.uid(), "small"),
            "member_credits", r.user == null ? "0" : String.valueOf(r.user.credits));
        v.putAll(vars);
        Map<String, Object> out = map("Version", "4", "Charset", "UTF-8", "Variables", v);
        if (code != null) out.put("Message", map("messageval", code, "messagestr", text));
        send(r.ex, 200, "application/json", json(out));
    }

    private void mobile(Req r) throws Exception {
        String module = r.q.getOrDefault("module", "");
        Set<String> members = Set.of("myfavthread", "mypm", "sendpm", "newthread", "sendreply", "profile");
        if (members.contains(module) && r.user == null) { api(r, map(), "to_login//1", "请先登录后才能继续浏览"); return; }
        if (r.post() && !r.hashOk()) { api(r, map(), "submit_invalid", "抱歉，您的请求来路不正确或表单验证串不符，无法提交"); return; }
        switch (module) {
            case "forumindex" -> {
                List<Object> list = new ArrayList<>(), catlist = new ArrayList<>();
                for (Board b : boards.values()) {
                    int n = 0;
                    for (Topic t : threads.values()) if (t.fid.equals(b.fid)) n++;
                    list.add(map("fid", b.fid, "name", b.name, "forum_title", b.desc, "threads", String.valueOf(n)));
                }
                for (String[] c : cats.values()) {
                    List<String> fids = new ArrayList<>();
                    for (Board b : boards.values()) if (b.cat.equals(c[1])) fids.add(b.fid);
                    catlist.add(map("fid", c[1], "name", c[2], "forums", fids));
                }
                api(r, map("forumlist", list, "catlist", catlist), null, null);
            }
            case "forumdisplay" -> forumDisplay(r);
            case "viewthread" -> viewThread(r);
            case "myfavthread" -> {
                List<Object> list = new ArrayList<>();
                for (int i = favs.size() - 1; i >= 0; i--) {
                    Fav v = favs.get(i);
                    if (v.uid.equals(r.uid()) && threads.containsKey(v.tid))
                        list.add(map("favid", v.favid, "id", v.tid, "idtype", "tid", "title", threads.get(v.tid).subject, "dateline", String.valueOf(v.dateline)));
                }
                api(r, map("list", page(list, r.q, 20), "count", String.valueOf(list.size()), "perpage", "20"), null, null);
            }
            case "mypm" -> { if (r.q.containsKey("touid")) pmView(r); else pmList(r); }
            case "sendpm" -> {
                String to = r.p("touid"), text = r.p("message").trim();
                if (!users.containsKey(to) || to.equals(r.uid())) api(r, map(), "message_can_not_send_2", "抱歉，您当前不能给该用户发送短消息");
                else if (text.isEmpty()) api(r, map(), "pm_message_empty", "请输入短消息内容");
                else { sendPm(r.uid(), to, text); api(r, map(), "do_success", "操作成功"); }
            }
            case "newthread" -> {
                Board b = boards.get(r.q.getOrDefault("fid", ""));
                String subject = r.p("subject").trim(), text = r.p("message");
                if (b == null) { api(r, map(), "forum_nonexistence", "抱歉，指定的版块不存在"); return; }
                if (subject.isEmpty() || text.isBlank()) { api(r, map(), "post_sm_isnull", "抱歉，您尚未输入标题或内容"); return; }
                Topic t = new Topic(); t.tid = String.valueOf(++nextId); t.fid = b.fid; t.authorId = r.uid(); t.subject = subject;
                t.dateline = t.lastpost = now(); threads.put(t.tid, t);
                Post p = addPost(String.valueOf(++nextId), t.tid, r.uid(), t.dateline, text);
                bind(r, p);
                api(r, map("tid", t.tid, "pid", p.pid, "fid", b.fid), "post_newthread_succeed", "非常感谢，您的主题已发布，现在将转入主题页");
            }
            case "sendreply" -> {
                Topic t = threads.get(r.q.getOrDefault("tid", ""));
                String text = r.p("message");
                if (t == null) { api(r, map(), "thread_nonexistence", "抱歉，指定的主题不存在或已被删除或正在被审核"); return; }
                if (text.isBlank()) { api(r, map(), "post_sm_isnull", "抱歉，您尚未输入标题或内容"); return; }
                if (r.q.containsKey("comment")) {
                    Post p = post(r.q.getOrDefault("pid", ""));
                    if (p == null || !p.tid.equals(t.tid)) { api(r, map(), "post_nonexistence", "抱歉，指定的帖子不存在"); return; }
                    p.comments.add(new String[]{String.valueOf(++nextId), r.uid(), text.trim(), String.valueOf(now())});
                    if (!p.authorId.equals(r.uid())) notice(p.authorId, r.uid(), t.tid, p.pid, "点评了您的帖子", now());
                    api(r, map("tid", t.tid, "pid", p.pid), "comment_add_succeed", "点评成功");
                    return;
                }
                String quote = r.p("noticetrimstr").trim();
                if (!quote.isEmpty() && !text.trim().startsWith(quote)) text = quote + "\n\n" + text;
                String pid = reply(r.uid(), t.tid, text);
                Post quoted = post(r.p("reppid"));
                if (quoted != null && !quoted.authorId.equals(r.uid()) && !quoted.authorId.equals(t.authorId))
                    notice(quoted.authorId, r.uid(), t.tid, pid, "回复了您的帖子", now());
                bind(r, post(pid));
                api(r, map("tid", t.tid, "pid", pid), "post_reply_succeed", "非常感谢，回复发布成功，现在将转入主题页");
            }
            case "profile" -> {
                String uid = r.q.getOrDefault("uid", r.uid());
                api(r, map("space", map("uid", uid, "username", name(uid), "threads", String.valueOf(count(uid, true)),
                    "posts", String.valueOf(count(uid, false)))), null, null);
            }
            default -> api(r, map(), "module_not_exists", "模块不存在");
        }
    }

    /** Attaches the uploads named by attachnew[AID][…] fields (the member's own, unused or this post's). */
    private void bind(Req r, Post p) {
        Matcher m = Pattern.compile("attachnew\\[(\\d+)]").matcher(String.join(" ", r.f.keySet()));
        while (m.find()) {
            Attach a = attachments.get(m.group(1));
            if (a != null && a.uid.equals(r.uid()) && (a.pid.isEmpty() || a.pid.equals(p.pid))) a.pid = p.pid;
        }
    }

    private int count(String uid, boolean threadsOnly) {
        int n = 0;
        for (Post p : posts) if (p.authorId.equals(uid) && (!threadsOnly || isFirst(p))) n++;
        return n;
    }

    private static <T> List<T> page(List<T> all, Map<String, String> q, int per) {
        int page = Math.max(1, Integer.parseInt(q.getOrDefault("page", "1")));
        return all.subList(Math.min(all.size(), (page - 1) * per), Math.min(all.size(), page * per));
    }

    private void forumDisplay(Req r) throws Exception {
        Board b = boards.get(r.q.getOrDefault("fid", ""));
        if (b == null) { api(r, map(), "forum_nonexistence", "抱歉，指定的版块不存在"); return; }
        List<Topic> list = new ArrayList<>();
        for (Topic t : threads.values()) if (t.fid.equals(b.fid)) list.add(t);
        boolean byDate = "dateline".equals(r.q.get("orderby"));
        list.sort((x, y) -> !byDate && x.sticky != y.sticky ? (x.sticky ? -1 : 1)
            : Long.compare(byDate ? y.dateline : y.lastpost, byDate ? x.dateline : x.lastpost));
        List<Object> rows = new ArrayList<>();
        for (Topic t : page(list, r.q, Integer.parseInt(r.q.getOrDefault("tpp", "20")))) {
            List<Post> ps = posts(t.tid);
            List<Object> recent = new ArrayList<>();
            for (Post p : ps.subList(Math.max(1, ps.size() - 2), ps.size()))
                recent.add(map("pid", p.pid, "author", name(p.authorId), "authorid", p.authorId, "message", excerpt(p.message, 60)));
            int attach = 0;
            for (Post p : ps) for (Attach a : attachOf(p.pid)) attach = Math.max(attach, a.image ? 2 : 1);
            rows.add(map("tid", t.tid, "subject", t.subject, "author", name(t.authorId), "authorid", t.authorId,
                "replies", String.valueOf(ps.size() - 1), "views", String.valueOf(t.views), "displayorder", t.sticky ? "1" : "0",
                "attachment", String.valueOf(attach), "dateline", date(t.dateline, "yyyy-MM-dd HH:mm"),
                "lastpost", date(t.lastpost, "yyyy-MM-dd HH:mm"), "message", esc(excerpt(ps.get(0).message, 100)), "reply", recent));
        }
        api(r, map("forum", map("fid", b.fid, "name", b.name, "threadcount", String.valueOf(list.size())),
            "forum_threadlist", rows), null, null);
    }

    private List<Post> threadPosts(Req r, Topic t) {
        List<Post> ps = posts(t.tid);
        String author = r.q.getOrDefault("authorid", "");
        if (!author.isEmpty()) ps.removeIf(p -> !p.authorId.equals(author));
        if ("1".equals(r.q.get("ordertype"))) Collections.reverse(ps);
        return page(ps, r.q, Integer.parseInt(r.q.getOrDefault("ppp", "10")));
    }

    private void viewThread(Req r) throws Exception {
        Topic t = threads.get(r.q.getOrDefault("tid", ""));
        if (t == null) { api(r, map(), "thread_nonexistence", "抱歉，指定的主题不存在或已被删除或正在被审核"); return; }
        t.views++;
        List<Post> all = posts(t.tid);
        List<Object> list = new ArrayList<>();
        Map<String, Object> comments = new LinkedHashMap<>();
        for (Post p : threadPosts(r, t)) {
            Map<String, Object> atts = new LinkedHashMap<>();
            List<String> images = new ArrayList<>(), files = new ArrayList<>();
            for (Attach a : attachOf(p.pid)) {
                (a.image ? images : files).add(a.aid);
                atts.put(a.aid, map("aid", a.aid, "filename", a.name, "ext", a.name.replaceAll(".*\\.", ""),
                    "isimage", a.image ? "1" : "0", "attachsize", String.valueOf(a.data.length),
                    "url", origin() + "/data/attachment/forum/", "attachment", a.aid + "." + a.name.replaceAll(".*\\.", "")));
            }
            list.add(map("pid", p.pid, "tid", t.tid, "first", isFirst(p) ? "1" : "0", "author", name(p.authorId),
                "authorid", p.authorId, "dateline", date(p.dateline, "yyyy-MM-dd HH:mm"), "dbdateline", String.valueOf(p.dateline),
                "number", String.valueOf(all.indexOf(p) + 1), "position", String.valueOf(all.indexOf(p) + 1),
                "subject", isFirst(p) ? t.subject : "", "message", render(p.message),
                "attachment", String.valueOf(atts.size()), "attachments", r.user == null ? map() : atts,
                "imagelist", r.user == null ? List.of() : images, "attachlist", r.user == null ? List.of() : files));
            if (!p.comments.isEmpty()) {
                List<Object> cs = new ArrayList<>();
                for (String[] c : p.comments)
                    cs.add(map("id", c[0], "authorid", c[1], "author", name(c[1]), "comment", esc(c[2]), "dateline", c[3], "avatar", avatar(c[1], "small")));
                comments.put(p.pid, cs);
            }
        }
        api(r, map("fid", t.fid, "thread", map("tid", t.tid, "fid", t.fid, "subject", t.subject, "authorid", t.authorId,
            "author", name(t.authorId), "replies", String.valueOf(all.size() - 1), "views", String.valueOf(t.views)),
            "forum", map("fid", t.fid, "name", boards.get(t.fid).name), "postlist", list, "comments", comments,
            "ppp", r.q.getOrDefault("ppp", "10")), null, null);
    }

    private void pmList(Req r) throws Exception {
        Map<String, List<Pm>> byUser = new LinkedHashMap<>();
        for (int i = pms.size() - 1; i >= 0; i--) {
            Pm m = pms.get(i);
            String other = m.from.equals(r.uid()) ? m.to : m.to.equals(r.uid()) ? m.from : null;
            if (other != null) byUser.computeIfAbsent(other, k -> new ArrayList<>()).add(m);
        }
        List<Object> list = new ArrayList<>();
        byUser.forEach((other, ms) -> {
            boolean isNew = false;
            for (Pm m : ms) isNew |= m.isNew && m.to.equals(r.uid());
            Pm last = ms.get(0);
            list.add(map("plid", plid(r.uid(), other), "touid", other, "tousername", name(other), "message", esc(last.message),
                "lastdateline", String.valueOf(last.dateline), "isnew", isNew ? "1" : "0", "pmid", last.pmid, "pmnum", String.valueOf(ms.size())));
        });
        api(r, map("list", page(list, r.q, 20), "count", String.valueOf(list.size()), "perpage", "20"), null, null);
    }

    private static String plid(String a, String b) {
        int x = Integer.parseInt(a), y = Integer.parseInt(b);
        // Conversation ids here are computed from the two uids, smaller first (uids 12 and 3 give
        // 3 * 10000 + 12 = 30012), whereas UCenter assigns plid as the stored id of the
        // conversation row.
        return String.valueOf(Math.min(x, y) * 10000 + Math.max(x, y));
    }

    private void pmView(Req r) throws Exception {
        String other = r.q.get("touid");
        List<Pm> conv = new ArrayList<>();
        for (Pm m : pms) if (m.from.equals(r.uid()) && m.to.equals(other) || m.to.equals(r.uid()) && m.from.equals(other)) conv.add(m);
        int per = 10, total = conv.size(), pages = Math.max(1, (total + per - 1) / per);
        int page = Math.min(pages, Math.max(1, Integer.parseInt(r.q.getOrDefault("page", String.valueOf(pages)))));
        int end = total - (pages - page) * per;
        List<Object> list = new ArrayList<>();
        for (Pm m : conv.subList(Math.max(0, end - per), Math.max(0, end)))
            list.add(map("pmid", m.pmid, "plid", plid(r.uid(), other), "msgfromid", m.from, "msgfrom", name(m.from),
                "msgtoid", m.to, "message", esc(m.message), "dateline", String.valueOf(m.dateline)));
        for (Pm m : conv) if (m.to.equals(r.uid())) m.isNew = false;
        api(r, map("list", list, "count", String.valueOf(total), "perpage", String.valueOf(per), "page", String.valueOf(page)), null, null);
    }

    // ───────────────────────── BBCode ─────────────────────────

    static String render(String bb) {
        // [code] as Discuz shows it: one li per line in div.blockcode.
        Matcher code = Pattern.compile("(?s)\\[code\\](.*?)\\[/code\\]").matcher(esc(bb));
        StringBuilder out = new StringBuilder();
        while (code.find()) code.appendReplacement(out, Matcher.quoteReplacement("<div class=\"blockcode\"><div><ol><li>"
            + String.join("</li><li>", code.group(1).split("\n")) + "</li></ol></div><em>复制代码</em></div>"));
        String h = code.appendTail(out).toString()
            .replaceAll("\\[i=s\\](.*?)\\[/i\\]", "<i class=\"pstatus\">$1</i>")
            .replaceAll("\\[img\\](.*?)\\[/img\\]", "<img src=\"$1\" />")
            .replaceAll("\\[url=([^\\]]*)\\](.*?)\\[/url\\]", "<a href=\"$1\" target=\"_blank\">$2</a>")
            .replaceAll("\\[(/?)(b|i|u)\\]", "<$1$2>")
            .replaceAll("\\[attach(img)?\\]\\d+\\[/attach(img)?\\]|\\[/?(size|color|font)(=[^\\]]*)?\\]", "");
        for (int i = 0; i < 4 && h.contains("[quote]"); i++)
            h = h.replaceAll("(?s)\\[quote\\]((?:(?!\\[quote\\]).)*?)\\[/quote\\]", "<div class=\"quote\"><blockquote>$1</blockquote></div>");
        return h.replace("\n", "<br />\r\n");
    }

    static String stripMark(String bb) { return bb.replaceFirst("^\\[i=s\\][^\\[]*\\[/i\\]\\s*", ""); }

    static String excerpt(String bb, int max) {
        String s = stripMark(bb).replaceAll("(?s)\\[quote\\].*\\[/quote\\]|\\[attach(img)?\\]\\d+\\[/attach(img)?\\]", "").replaceAll("\\[[^\\]]*\\]", "").replaceAll("\\s+", " ").trim();
        return s.length() > max ? s.substring(0, max) + " ..." : s;
    }

    // ───────────────────────── PC pages ─────────────────────────

    private String loginWall() {
        return "<div id=\"messagetext\" class=\"alert_info\"><p>您需要先登录才能继续本操作</p></div>"
            + "<form id=\"loginform\" method=\"post\" action=\"member.php?mod=logging&amp;action=login&amp;loginsubmit=yes\"></form>";
    }

    private void indexPage(Req r) throws Exception {
        StringBuilder s = new StringBuilder("<div id=\"an\"><dl><dt>公告:</dt><dd><div id=\"anc\"><ul id=\"ancl\">");
        for (Announce a : announces)
            s.append("<li><span><a href=\"forum.php?mod=announcement&amp;id=").append(a.id).append("#").append(a.id).append("\" target=\"_blank\">")
                .append(esc(a.title)).append("</a> <em>(").append(date(a.dateline, "yyyy-MM-dd")).append(")</em></span></li>");
        html(r.ex, "论坛", s.append("</ul></div></dd></dl></div>").toString());
    }

    private void announcePage(Req r) throws Exception {
        String id = r.q.get("id");
        StringBuilder s = new StringBuilder("<div id=\"ct\">");
        int n = 0;
        for (Announce a : announces) {
            if (id != null && !id.equals(a.id)) continue;
            n++;
            s.append("<div id=\"announce").append(a.id).append("_c\"><h3>").append(esc(a.title)).append(" <em>(")
                .append(date(a.dateline, "yyyy-MM-dd")).append(")</em></h3></div><div class=\"um\" id=\"announce").append(a.id)
                .append("\"><p class=\"mbn\"><a href=\"home.php?mod=space&amp;uid=").append(a.uid).append("\">").append(esc(name(a.uid)))
                .append("</a></p>").append(esc(a.body).replace("\n", "<br />")).append("</div>");
        }
        if (n == 0) s.append("<div id=\"messagetext\" class=\"alert_error\"><p>抱歉，该公告不存在或已过期</p></div>");
        html(r.ex, "公告", s.append("</div>").toString());
    }

    private String card(String uid) {
        User u = users.get(uid);
        int g = group(u);
        return "<div id=\"favatar" + uid + "\" class=\"pls favatar\"><div class=\"pi\"><div class=\"authi\"><a href=\"home.php?mod=space&amp;uid="
            + uid + "\" class=\"xw1\">" + esc(u.name) + "</a></div></div><div class=\"avatar\"><img src=\"" + avatar(uid, "middle")
            + "\" /></div><div class=\"tns xg2\"><table><tr><th><p><a href=\"#\">" + count(uid, true) + "</a></p>主题</th><th><p><a href=\"#\">"
            + (count(uid, false) - count(uid, true)) + "</a></p>回帖</th><td><p><a href=\"#\">" + u.credits + "</a></p>积分</td></tr></table></div>"
            + "<p><em><a href=\"home.php?mod=spacecp&amp;ac=usergroup&amp;gid=" + (10 + g) + "\">" + GROUPS[g] + "</a></em></p>"
            + "<p><span title=\"Rank: " + (g + 1) + "\"></span></p></div>";
    }

    private void threadPage(Req r) throws Exception {
        Topic t = threads.get(r.q.getOrDefault("tid", ""));
        if (t == null) { html(r.ex, "提示信息", "<div id=\"messagetext\" class=\"alert_error\"><p>抱歉，指定的主题不存在或已被删除或正在被审核</p></div>"); return; }
        List<Post> all = posts(t.tid);
        StringBuilder s = new StringBuilder("<div id=\"wp\"><h1><span id=\"thread_subject\">").append(esc(t.subject)).append("</span></h1><div id=\"postlist\">");
        for (Post p : threadPosts(r, t)) {
            s.append("<div id=\"post_").append(p.pid).append("\"><table id=\"pid").append(p.pid).append("\"><tr><td class=\"pls\">")
                .append(card(p.authorId)).append("</td><td class=\"plc\"><div class=\"pi\"><strong><a href=\"forum.php?mod=redirect&amp;goto=findpost&amp;ptid=")
                .append(t.tid).append("&amp;pid=").append(p.pid).append("\"><em>").append(all.indexOf(p) + 1).append("</em>#</a></strong><em>发表于 ")
                .append(date(p.dateline, "yyyy-MM-dd HH:mm")).append("</em></div><div class=\"pct\"><div class=\"pcb\">")
                .append("<div class=\"t_fsz\"><table><tr><td class=\"t_f\" id=\"postmessage_").append(p.pid).append("\">")
                .append(render(p.message)).append("</td></tr></table>");
            if (r.user != null) {
                s.append("<div class=\"pattl\">");
                for (Attach a : attachOf(p.pid)) {
                    String file = "data/attachment/forum/" + a.aid + "." + a.name.replaceAll(".*\\.", "");
                    if (a.image) s.append("<ignore_js_op><img id=\"aimg").append(a.aid).append("\" aid=\"").append(a.aid)
                        .append("\" src=\"static/image/common/none.gif\" zoomfile=\"").append(file).append("\" file=\"").append(file).append("\" /></ignore_js_op>");
                    else s.append("<dl class=\"tattl\"><dd><a href=\"forum.php?mod=attachment&amp;aid=").append(a.aid).append("\">").append(esc(a.name)).append("</a></dd></dl>");
                }
                s.append("</div>");
            }
            s.append("</div></div></div></td></tr></table></div>");
        }
        html(r.ex, t.subject, s.append("</div></div>").toString());
    }

    private void loginPage(Req r) throws Exception {
        String idhash = "cS" + hex(UUID.randomUUID().toString(), 6);
        newCaptcha(idhash);
        StringBuilder s = new StringBuilder("<form id=\"loginform\" method=\"post\" action=\"member.php?mod=logging&amp;action=login&amp;loginsubmit=yes&amp;loginhash=L")
            .append(hex(r.salt, 5)).append("&amp;mobile=2\"><input type=\"hidden\" name=\"formhash\" value=\"").append(r.formhash())
            .append("\" /><input type=\"text\" name=\"username\" /><input type=\"password\" name=\"password\" /><select name=\"questionid\">");
        for (int i = 0; i < QUESTIONS.length; i++) s.append("<option value=\"").append(i).append("\">").append(QUESTIONS[i]).append("</option>");
        s.append("</select><input type=\"text\" name=\"answer\" /><span id=\"seccode_").append(idhash).append("\"></span>")
            .append("<input type=\"text\" name=\"seccodeverify\" /><button type=\"submit\" name=\"submit\">登录</button></form>");
        html(r.ex, "登录", s.toString());
    }

    private void newCaptcha(String idhash) {
        // Codes here are always four digits from 1000 to 9999, while Discuz's default captcha
        // shows letters.
        lastCaptcha = String.valueOf(1000 + new Random().nextInt(9000));
        captchas.put(idhash, lastCaptcha);
    }

    private void seccodeUpdate(Req r) throws Exception {
        String idhash = r.q.getOrDefault("idhash", "");
        newCaptcha(idhash);
        send(r.ex, 200, "text/javascript", "if($('seccode_" + idhash + "')) { $('seccode_" + idhash + "').innerHTML = '<img src=\"misc.php?mod=seccode&update="
            + (10000 + new Random().nextInt(90000)) + "&idhash=" + idhash + "\" class=\"vm\" alt=\"\" />'; }");
    }

    private void login(Req r) throws Exception {
        User u = null;
        for (User x : users.values()) if (x.name.equals(r.p("username"))) u = x;
        String code = captchas.get(r.p("seccodehash"));
        // The remaining-tries text is fixed at 4 and failures are not counted, unlike Discuz,
        // which counts failed logins and refuses further attempts for a while once too many have
        // failed.
        String fail = !r.hashOk() ? "抱歉，您的请求来路不正确或表单验证串不符，无法提交"
            : code == null || !code.equalsIgnoreCase(r.p("seccodeverify").trim()) ? "抱歉，验证码填写错误"
            : u == null || !u.password.equals(r.p("password")) ? "登录失败，您还可以尝试 4 次"
            : !u.questionId.equals(r.p("questionid").isEmpty() ? "0" : r.p("questionid")) || !u.answer.equals(r.p("answer")) ? "请选择安全提问以及填写正确的答案"
            : null;
        if (fail != null) { html(r.ex, "提示信息", "<div id=\"messagetext\" class=\"alert_error\"><p>" + fail + "</p></div>"); return; }
        String token = hex(UUID.randomUUID().toString(), 32);
        auth.put(token, u.uid);
        r.ex.getResponseHeaders().add("Set-Cookie", "auth=" + token + "; Path=/; Max-Age=2592000; HttpOnly");
        html(r.ex, "提示信息", "<div id=\"messagetext\" class=\"alert_right\"><p>欢迎您回来，" + esc(u.name)
            + "，现在将转入登录前页面</p></div><script type=\"text/javascript\">setTimeout(\"window.location.href='forum.php';\", 1000);</script>");
    }

    private void search(Req r) throws Exception {
        if (r.user == null) { html(r.ex, "提示信息", loginWall()); return; }
        if (!r.hashOk()) { html(r.ex, "提示信息", "<div id=\"messagetext\" class=\"alert_error\"><p>抱歉，您的请求来路不正确或表单验证串不符，无法提交</p></div>"); return; }
        Long last = lastSearch.get(r.uid());
        if (searchIntervalSeconds > 0 && last != null && now() - last < searchIntervalSeconds) {
            html(r.ex, "提示信息", "<div id=\"messagetext\" class=\"alert_error\"><p>抱歉，您在 " + searchIntervalSeconds + " 秒内只能进行一次搜索</p></div>");
            return;
        }
        // Results come back directly in this response; Discuz instead stores the search and
        // redirects to search.php with a searchid, which then shows the result list.
        lastSearch.put(r.uid(), now());
        String kw = r.p("srchtxt").trim(), fid = r.p("srchfid[]");
        StringBuilder s = new StringBuilder();
        for (Topic t : threads.values()) {
            if (kw.isEmpty() || !t.subject.contains(kw) || !fid.isEmpty() && !fid.equals(t.fid)) continue;
            s.append("<li class=\"pbw\" id=\"").append(t.tid).append("\"><h3 class=\"xs3\"><a href=\"forum.php?mod=viewthread&amp;tid=").append(t.tid)
                .append("&amp;highlight=\" target=\"_blank\">").append(esc(t.subject)).append("</a></h3><p class=\"xg1\">")
                .append(posts(t.tid).size() - 1).append(" 个回复 - ").append(t.views).append(" 次查看</p><p><span><a href=\"forum.php?mod=forumdisplay&amp;fid=")
                .append(t.fid).append("\">").append(esc(boards.get(t.fid).name)).append("</a></span> - <span><a href=\"home.php?mod=space&amp;uid=")
                .append(t.authorId).append("\">").append(esc(name(t.authorId))).append("</a></span> <span>").append(date(t.dateline, "yyyy-MM-dd HH:mm")).append("</span></p></li>");
        }
        html(r.ex, "搜索", s.length() == 0 ? "<div class=\"tl\"><p class=\"emp\">对不起，没有找到匹配结果。</p></div>"
            : "<div class=\"tl\"><div id=\"threadlist\" class=\"slst mtw\"><ul>" + s + "</ul></div></div>");
    }

    private void myThreads(Req r) throws Exception {
        if (r.user == null) { html(r.ex, "提示信息", loginWall()); return; }
        String uid = r.q.getOrDefault("uid", r.uid());
        boolean replies = "reply".equals(r.q.get("type"));
        List<Topic> list = new ArrayList<>();
        Map<String, List<Post>> mine = new HashMap<>();
        for (int i = posts.size() - 1; i >= 0; i--) {
            Post p = posts.get(i);
            if (!p.authorId.equals(uid) || isFirst(p) == replies) continue;
            if (!mine.containsKey(p.tid)) list.add(threads.get(p.tid));
            mine.computeIfAbsent(p.tid, k -> new ArrayList<>()).add(p);
        }
        StringBuilder s = new StringBuilder("<div id=\"ct\"><div class=\"tl\"><table>");
        for (Topic t : page(list, r.q, 20)) {
            s.append("<tr><th><a href=\"forum.php?mod=viewthread&amp;tid=").append(t.tid).append("\" target=\"_blank\">").append(esc(t.subject))
                .append("</a></th><td><a href=\"forum.php?mod=forumdisplay&amp;fid=").append(t.fid).append("\" class=\"xg1\">").append(esc(boards.get(t.fid).name))
                .append("</a></td><td class=\"num\"><a class=\"xi2\">").append(posts(t.tid).size() - 1).append("</a><em>").append(t.views)
                .append("</em></td><td class=\"by\"><em><span>").append(date(t.lastpost, "yyyy-MM-dd HH:mm")).append("</span></em></td></tr>");
            if (replies) for (Post p : mine.get(t.tid))
                s.append("<tr><td colspan=\"4\" class=\"xg1\"><a href=\"forum.php?mod=redirect&amp;goto=findpost&amp;ptid=").append(t.tid)
                    .append("&amp;pid=").append(p.pid).append("\" target=\"_blank\">").append(esc(excerpt(p.message, 60))).append("</a></td></tr>");
        }
        html(r.ex, "我的帖子", s.append("</table></div></div>").toString());
    }

    private void noticePage(Req r) throws Exception {
        if (r.user == null) { html(r.ex, "提示信息", loginWall()); return; }
        List<Notice> list = new ArrayList<>();
        for (int i = notices.size() - 1; i >= 0; i--) if (notices.get(i).uid.equals(r.uid())) list.add(notices.get(i));
        list.sort((x, y) -> Long.compare(y.dateline, x.dateline));
        StringBuilder s = new StringBuilder("<div id=\"ct\"><div class=\"nts\">");
        for (Notice n : page(list, r.q, 10)) {
            Topic t = threads.get(n.tid);
            String link = "forum.php?mod=redirect&amp;goto=findpost&amp;ptid=" + n.tid + "&amp;pid=" + n.pid;
            s.append("<dl class=\"cl").append(n.isNew ? " new" : "").append("\" id=\"notice_").append(n.id).append("\" notice=\"").append(n.id)
                .append("\"><dd class=\"m avt mbn\"><a href=\"home.php?mod=space&amp;uid=").append(n.from).append("\"><img src=\"").append(avatar(n.from, "small"))
                .append("\" /></a></dd><dt><span class=\"xg1 xw0\">").append(date(n.dateline, "yyyy-MM-dd HH:mm")).append("</span></dt><dd class=\"ntc_body\">")
                .append("<a href=\"home.php?mod=space&amp;uid=").append(n.from).append("\">").append(esc(name(n.from))).append("</a> ").append(n.verb)
                .append(" <a href=\"").append(link).append("\" target=\"_blank\">").append(t == null ? "" : esc(t.subject)).append("</a> &nbsp; <a href=\"")
                .append(link).append("\" target=\"_blank\" class=\"lit\">查看</a></dd></dl>");
            n.isNew = false;
        }
        html(r.ex, "提醒", s.append("</div></div>").toString());
    }

    private String progress(User u) {
        int g = group(u), lo = GROUP_FLOOR[g], hi = GROUP_FLOOR[g + 1];
        return hi == Integer.MAX_VALUE ? "" : "<li>升级还需 " + (hi - u.credits) + " 积分</li><li><span class=\"pbr2\" style=\"width:"
            + (100 * (u.credits - lo) / (hi - lo)) + "%\"></span></li>";
    }

    private void profilePage(Req r) throws Exception {
        User u = users.get(r.q.getOrDefault("uid", ""));
        if (u == null) { html(r.ex, "提示信息", "<div id=\"messagetext\" class=\"alert_error\"><p>抱歉，您指定的用户空间不存在</p></div>"); return; }
        int g = group(u);
        html(r.ex, u.name + "的个人资料", "<div id=\"ct\"><h2 class=\"mt\">" + esc(u.name) + "</h2><div class=\"avt\"><img src=\"" + avatar(u.uid, "middle")
            + "\" /></div><ul class=\"pf_l cl\"><li>用户组 <a href=\"home.php?mod=spacecp&amp;ac=usergroup&amp;gid=" + (10 + g) + "\">" + GROUPS[g]
            + "</a> <span title=\"Rank: " + (g + 1) + "\"></span></li><li>积分 " + u.credits + "</li><li>主题数 " + count(u.uid, true) + "</li><li>回帖数 "
            + (count(u.uid, false) - count(u.uid, true)) + "</li>" + progress(u) + "</ul></div>");
    }

    private void usergroup(Req r) throws Exception {
        if (r.user == null) { xml(r.ex, "<div id=\"messagetext\"><p>请先登录后才能继续浏览</p></div>"); return; }
        int g = group(r.user);
        xml(r.ex, "<div id=\"g_upmine_menu\"><ul class=\"extg cl\"><li><a href=\"home.php?mod=spacecp&amp;ac=usergroup&amp;gid=" + (10 + g) + "\">"
            + GROUPS[g] + "</a></li></ul><ul class=\"mbn\"><li class=\"hm\">" + esc(r.user.name) + "</li><li>积分: " + r.user.credits + "</li>"
            + progress(r.user) + "<li><span title=\"Rank: " + (g + 1) + "\"></span></li></ul></div>");
    }

    private void favorite(Req r) throws Exception {
        String fail = r.user == null ? "请先登录后才能继续浏览" : !r.hashOk() ? "抱歉，您的请求来路不正确或表单验证串不符，无法提交" : null;
        if (fail == null && "delete".equals(r.q.get("op"))) {
            fail = favs.removeIf(v -> v.favid.equals(r.q.get("favid")) && v.uid.equals(r.uid())) ? null : "指定的收藏不存在";
            xml(r.ex, fail == null ? "删除收藏成功" : fail);
            return;
        }
        String tid = r.q.getOrDefault("id", "");
        if (fail == null && !threads.containsKey(tid)) fail = "抱歉，指定的主题不存在";
        for (Fav v : favs) if (fail == null && v.uid.equals(r.uid()) && v.tid.equals(tid)) fail = "抱歉，您已收藏，请勿重复收藏";
        if (fail == null) {
            Fav v = new Fav(); v.favid = String.valueOf(++nextId); v.uid = r.uid(); v.tid = tid; v.dateline = now(); favs.add(v);
        }
        xml(r.ex, fail == null ? "信息收藏成功" : fail);
    }

    /** New-thread, reply and edit pages: the editor form with the upload credential. */
    private void postPage(Req r) throws Exception {
        if (r.user == null) { html(r.ex, "提示信息", loginWall()); return; }
        String action = r.q.getOrDefault("action", "");
        Topic t = threads.get(r.q.getOrDefault("tid", ""));
        Post p = post(r.q.getOrDefault("pid", ""));
        String fid = action.equals("newthread") ? r.q.getOrDefault("fid", "") : t == null ? "" : t.fid;
        String error = action.equals("newthread") ? (boards.containsKey(fid) ? null : "抱歉，指定的版块不存在")
            : t == null ? "抱歉，指定的主题不存在或已被删除或正在被审核"
            : action.equals("edit") && (p == null || !p.tid.equals(t.tid)) ? "抱歉，指定的帖子不存在"
            : action.equals("edit") && !p.authorId.equals(r.uid()) ? "抱歉，您没有权限编辑此帖" : null;
        if (error != null) { html(r.ex, "提示信息", "<div id=\"messagetext\" class=\"alert_error\"><p>" + error + "</p></div>"); return; }
        String tid = t == null ? "" : t.tid;
        StringBuilder s = new StringBuilder("<form id=\"postform\" method=\"post\" action=\"forum.php?mod=post&amp;action=").append(action)
            .append("&amp;fid=").append(fid).append(tid.isEmpty() ? "" : "&amp;tid=" + tid).append("&amp;extra=&amp;")
            .append(action.equals("edit") ? "editsubmit" : action.equals("reply") ? "replysubmit" : "topicsubmit").append("=yes\">")
            .append("<input type=\"hidden\" name=\"formhash\" value=\"").append(r.formhash()).append("\" /><input type=\"hidden\" name=\"posttime\" value=\"")
            .append(now()).append("\" /><input type=\"hidden\" name=\"wysiwyg\" value=\"0\" />");
        String message = "";
        if (action.equals("edit")) {
            boolean first = isFirst(p);
            s.append("<input type=\"hidden\" name=\"fid\" value=\"").append(fid).append("\" /><input type=\"hidden\" name=\"tid\" value=\"").append(tid)
                .append("\" /><input type=\"hidden\" name=\"pid\" value=\"").append(p.pid).append("\" /><input type=\"hidden\" name=\"page\" value=\"1\" />");
            if (first) s.append("<input type=\"text\" name=\"subject\" value=\"").append(esc(t.subject)).append("\" />");
            message = stripMark(p.message);
            int images = 0, files = 0;
            for (Attach a : attachOf(p.pid)) {
                s.append("<input type=\"hidden\" name=\"attachupdate[").append(a.aid).append("]\" value=\"\" /><input type=\"hidden\" name=\"attachnew[")
                    .append(a.aid).append("][description]\" value=\"\" />");
                if (a.image) { images++; s.append("<span id=\"imageattach").append(a.aid).append("\" title=\"").append(esc(a.name))
                    .append("\"><img src=\"forum.php?mod=attachment&amp;aid=").append(a.aid).append("\" /></span>"); }
                else { files++; s.append("<span id=\"attachname").append(a.aid).append("\">").append(esc(a.name)).append("</span>"); }
            }
            s.append("<script type=\"text/javascript\">ATTACHNUM['imageused'] = ").append(images).append(";ATTACHNUM['attachused'] = ").append(files)
                .append(";").append(first ? "var isfirstpost = 1;" : "").append("</script>");
        } else if (r.q.containsKey("repquote") && post(r.q.get("repquote")) != null && post(r.q.get("repquote")).tid.equals(tid)) {
            Post q = post(r.q.get("repquote"));
            String who = name(q.authorId), when = date(q.dateline, "yyyy-MM-dd HH:mm"), text = excerpt(q.message, 100);
            String trim = "[quote][size=2][url=forum.php?mod=redirect&goto=findpost&pid=" + q.pid + "&ptid=" + tid + "][color=#999999]" + who
                + " 发表于 " + when + "[/color][/url][/size]\n" + text + "[/quote]";
            String[][] fields = {{"noticetrimstr", trim}, {"noticeauthor", hex(q.authorId + "|" + who, 32)}, {"noticeauthormsg", text},
                {"reppid", q.pid}, {"reppost", q.pid}};
            for (String[] f : fields) s.append("<input type=\"hidden\" name=\"").append(f[0]).append("\" value=\"").append(esc(f[1])).append("\" />");
        }
        if (action.equals("newthread")) s.append("<input type=\"text\" name=\"subject\" value=\"\" />");
        s.append("<textarea name=\"message\" id=\"e_textarea\">").append(esc(message)).append("</textarea></form><script type=\"text/javascript\">")
            .append("var upload = new SWFUpload({upload_url: \"misc.php?mod=swfupload&action=swfupload&operation=upload&fid=").append(fid)
            .append("\", post_params: {\"uid\" : \"").append(r.uid()).append("\", \"hash\":\"").append(uploadHash(r.uid())).append("\"}});</script>");
        html(r.ex, "发表帖子", s.toString());
    }

    private static String uploadHash(String uid) { return hex("upload|" + uid, 32); }

    private void editSubmit(Req r) throws Exception {
        Post p = post(r.q.getOrDefault("pid", ""));
        String tid = r.q.getOrDefault("tid", "");
        String fail = r.user == null ? "请先登录后才能继续浏览" : !r.hashOk() ? "抱歉，您的请求来路不正确或表单验证串不符，无法提交"
            : p == null || !p.tid.equals(tid) ? "抱歉，指定的帖子不存在" : !p.authorId.equals(r.uid()) ? "抱歉，您没有权限编辑此帖"
            : r.p("message").isBlank() ? "抱歉，您尚未输入标题或内容" : null;
        if (fail != null) {
            xml(r.ex, "<script type=\"text/javascript\" reload=\"1\">if(typeof errorhandle_qbyedit=='function') {errorhandle_qbyedit('" + fail + "', {});}</script>");
            return;
        }
        p.message = "[i=s] 本帖最后由 " + r.user.name + " 于 " + date(now(), "yyyy-MM-dd HH:mm") + " 编辑 [/i]\n\n" + stripMark(r.p("message"));
        if (isFirst(p) && !r.p("subject").isBlank()) threads.get(tid).subject = r.p("subject").trim();
        bind(r, p);
        xml(r.ex, "<script type=\"text/javascript\" reload=\"1\">if(typeof succeedhandle_qbyedit=='function') {succeedhandle_qbyedit('forum.php?mod=viewthread&tid="
            + tid + "&pid=" + p.pid + "&page=1#pid" + p.pid + "', '非常感谢，帖子编辑成功', {'tid':'" + tid + "','pid':'" + p.pid + "'});}</script>");
    }

    private void upload(Req r) throws Exception {
        Map<String, Object> parts = multipart(r.ex);
        String uid = String.valueOf(parts.get("uid"));
        Object[] file = (Object[]) parts.get("Filedata");
        if (!users.containsKey(uid) || !uploadHash(uid).equals(parts.get("hash"))) { send(r.ex, 200, "text/plain", "-10"); return; }
        if (file == null || ((byte[]) file[1]).length == 0) { send(r.ex, 200, "text/plain", "-2"); return; }
        Attach a = new Attach(); a.aid = String.valueOf(++nextId); a.uid = uid; a.pid = ""; a.name = (String) file[0];
        a.data = (byte[]) file[1]; a.image = isImage(a.name); attachments.put(a.aid, a);
        send(r.ex, 200, "text/plain", a.aid);
    }

    /** multipart/form-data: text parts as String, file parts as {filename, bytes}. */
    private static Map<String, Object> multipart(HttpExchange ex) throws Exception {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        String boundary = "--" + type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
        String body = new String(body(ex), StandardCharsets.ISO_8859_1);
        Map<String, Object> out = new HashMap<>();
        for (String part : body.split(Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) continue;
            String head = new String(part.substring(0, split).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
            byte[] data = part.substring(split + 4, Math.max(split + 4, part.length() - 2)).getBytes(StandardCharsets.ISO_8859_1);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(head), file = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
            if (!name.find()) continue;
            out.put(name.group(1), file.find() ? new Object[]{file.group(1), data} : new String(data, StandardCharsets.UTF_8));
        }
        return out;
    }

    private void deleteAttach(Req r) throws Exception {
        if (r.user == null || !r.hashOk() || !"deleteattach".equals(r.q.get("action"))) { xml(r.ex, "-1"); return; }
        Attach a = attachments.get(r.q.getOrDefault("aids[]", ""));
        String pid = r.q.getOrDefault("pid", "0");
        boolean ok = a != null && a.uid.equals(r.uid()) && (a.pid.isEmpty() || a.pid.equals(pid));
        if (ok) attachments.remove(a.aid);
        xml(r.ex, ok ? "1" : "0");
    }

    private void download(Req r, Attach a) throws Exception {
        if (a == null) { notFound(r); return; }
        if (r.user == null) { html(r.ex, "提示信息", loginWall()); return; }
        String ext = a.name.replaceAll(".*\\.", "").toLowerCase(Locale.ROOT);
        r.ex.getResponseHeaders().set("Content-Disposition", "attachment; filename*=UTF-8''" + java.net.URLEncoder.encode(a.name, StandardCharsets.UTF_8));
        send(r.ex, 200, a.image ? "image/" + (ext.equals("jpg") ? "jpeg" : ext) : "application/octet-stream", a.data);
    }
}
