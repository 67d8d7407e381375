/*
 * Requests come through handle, which collapses repeated slashes, lowercases the path and drops a
 * trailing slash. It serves images and pages directly, and sends everything else through route
 * under the server's lock, with query and body merged into one form. A Refusal or runtime error
 * still gets status 200, with the message only in the errmsg header and no body. Its WeChat part,
 * wxAccessToken and wxUserInfo, plays WeChat's two sign-in calls but is thinner than WeChat's, as
 * noted at those methods.
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.*;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A small stand-in for the news app's backend server, for tests and the start program only.
 * It keeps its state in memory (users, tokens, SMS codes, favourites, comments, feedback and
 * contributions), serves the seed articles of /standin/seed.json, small generated PNG images,
 * tiny article pages, and a plain stand-in of WeChat's sign-in API.
 */
public class AppServer {

    /** A refusal: answered with an URL-encoded errmsg header and an empty body. */
    static class Refusal extends Exception {
        Refusal(String msg) {
            super(msg);
        }
    }

    static class Article {
        int id, vol, type;
        String title, time;
        List<String> photos = new ArrayList<>();
    }

    /** The seed file's shape. */
    static class Seed {
        List<Category> categories;
    }

    static class Category {
        String classtype;
        List<Integer> banners;
        List<Article> articles;
    }

    static class User {
        String openid, phone, password, token, thirdParty;
        String nickname = "", faceIcon = "";
        final List<int[]> favs = new ArrayList<>(); // {favId, articleId}
    }

    private static final String JSON = "application/json; charset=utf-8";
    private static final String P = "/app/";

    private final SecureRandom random = new SecureRandom();
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final Map<String, List<Article>> categories = new LinkedHashMap<>();
    private final Map<String, List<Integer>> banners = new HashMap<>();
    private final Map<Integer, Article> articles = new HashMap<>();
    private final Map<String, User> users = new LinkedHashMap<>();     // by openid
    private final Map<String, String> tokens = new HashMap<>();        // token -> openid
    private final Map<String, String> thirdParty = new HashMap<>();    // "thtype:openid" -> openid
    private final Map<String, String> smsCodes = new HashMap<>();      // mobile -> last code
    private final Map<String, String[]> taskTokens = new HashMap<>();  // token -> {mobile, code}
    private final Map<String, String> repairTokens = new HashMap<>();  // token -> mobile
    private final Map<String, String[]> wxCodes = new HashMap<>();     // code -> {openid, nick, head}
    private final Map<String, String[]> wxTokens = new HashMap<>();    // access token -> same
    private final List<Map<String, String>> comments = new ArrayList<>();
    private final List<Map<String, String>> feedbacks = new ArrayList<>();
    private final List<Map<String, String>> contributions = new ArrayList<>();
    private final Map<String, byte[]> userImages = new HashMap<>();
    private final Map<String, byte[]> imageCache = new ConcurrentHashMap<>();
    private int nextFavId = 1, nextCommentId = 1;
    private HttpServer server;
    private ExecutorService executor;

    /** Loads the seed, binds 127.0.0.1 on a free port and starts serving. */
    public static AppServer start() {
        System.setProperty("java.awt.headless", "true");
        AppServer s = new AppServer();
        s.loadSeed();
        try {
            s.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        } catch (IOException e) {
            throw new IllegalStateException("cannot bind the stand-in server", e);
        }
        s.executor = Executors.newFixedThreadPool(4);
        s.server.setExecutor(s.executor);
        s.server.createContext("/", s::handle);
        s.server.start();
        return s;
    }

    public String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** The last SMS code made for that mobile, or null. */
    public synchronized String codeFor(String mobile) {
        return smsCodes.get(mobile);
    }

    /** Creates (or resets the password of) a local user; returns the login answer JSON. */
    public synchronized String addUser(String phone, String pwd) {
        User u = findByPhone(phone);
        if (u == null) {
            u = newUser(phone, pwd);
        }
        u.password = pwd;
        return gson.toJson(login(u));
    }

    /** A WeChat authorisation code that the WeChat stand-in accepts once, for that account. */
    public synchronized void registerWeChat(String code, String openid, String nickname, String headimgurl) {
        wxCodes.put(code, new String[] {openid, nickname, headimgurl});
    }

    /** Removes the articles (and banners) of that category. */
    public synchronized void clearCategory(String classtype) {
        for (Article a : categories.getOrDefault(classtype, new ArrayList<>())) {
            articles.remove(a.id);
        }
        categories.put(classtype, new ArrayList<>());
        banners.remove(classtype);
    }

    /** Users by openid, each a map of phone, password, nickname, faceIcon, token, thirdParty ("thtype:openid"). */
    public synchronized Map<String, Map<String, String>> users() {
        Map<String, Map<String, String>> out = new LinkedHashMap<>();
        for (User u : users.values()) {
            Map<String, String> m = new LinkedHashMap<>();
            m.put("phone", u.phone);
            m.put("password", u.password);
            m.put("nickname", u.nickname);
            m.put("faceIcon", u.faceIcon);
            m.put("token", u.token);
            m.put("thirdParty", u.thirdParty);
            out.put(u.openid, Collections.unmodifiableMap(m));
        }
        return Collections.unmodifiableMap(out);
    }

    /** The openid of the local user with that phone, or null. */
    public synchronized String openidOf(String phone) {
        User u = findByPhone(phone);
        return u == null ? null : u.openid;
    }

    /** Each user's favourite article ids, in the order made, by openid. */
    public synchronized Map<String, List<Integer>> favourites() {
        Map<String, List<Integer>> out = new LinkedHashMap<>();
        for (User u : users.values()) {
            List<Integer> ids = new ArrayList<>();
            u.favs.forEach(fav -> ids.add(fav[1]));
            out.put(u.openid, Collections.unmodifiableList(ids));
        }
        return Collections.unmodifiableMap(out);
    }

    /** The kept comments, each the form fields sent (token, articleid, content, ...) and the openid. */
    public synchronized List<Map<String, String>> comments() {
        return copy(comments);
    }

    /** The kept feedback messages (token, contact, content, ...). */
    public synchronized List<Map<String, String>> feedbacks() {
        return copy(feedbacks);
    }

    /** The kept contributions (token, contact, name, title, content, ...). */
    public synchronized List<Map<String, String>> contributions() {
        return copy(contributions);
    }

    private void loadSeed() {
        InputStream in = AppServer.class.getResourceAsStream("/standin/seed.json");
        if (in == null) {
            throw new IllegalStateException("missing /standin/seed.json");
        }
        Seed seed = gson.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), Seed.class);
        for (Category c : seed.categories) {
            c.articles.sort((x, y) -> Integer.compare(x.vol, y.vol));
            categories.put(c.classtype, new ArrayList<>(c.articles));
            banners.put(c.classtype, c.banners == null ? new ArrayList<>() : c.banners);
            for (Article a : c.articles) {
                articles.put(a.id, a);
            }
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            // the raw target, since "//app/..." would otherwise be read as an authority
            String target = ex.getRequestURI().toString().replaceFirst("^[a-zA-Z]+://[^/]*", "");
            int qi = target.indexOf('?');
            String query = qi < 0 ? null : target.substring(qi + 1);
            String path = (qi < 0 ? target : target.substring(0, qi)).replaceAll("/+", "/").toLowerCase(Locale.ROOT);
            if (path.length() > 1 && path.endsWith("/")) {
                path = path.substring(0, path.length() - 1);
            }
            byte[] body = readAll(ex.getRequestBody());
            if (path.startsWith("/img/")) {
                serveImage(ex, path);
                return;
            }
            if (path.matches("/home/(article|articlecomments|mycomments|myrepairmessage)")) {
                servePage(ex, path, form(query));
                return;
            }
            Object answer;
            synchronized (this) {
                if (path.equals(P + "userauthorprovider/updateuserimage")) {
                    answer = updateUserImage(ex.getRequestHeaders().getFirst("Content-Type"), body);
                } else {
                    Map<String, String> f = form(query);
                    f.putAll(form(new String(body, StandardCharsets.UTF_8)));
                    answer = route(path, f);
                }
            }
            String json = gson.toJson(answer);
            if (path.equals(P + "articleprovider/sendonecomments")) {
                ex.getResponseHeaders().set("sign", sign(json));
            }
            send(ex, JSON, json.getBytes(StandardCharsets.UTF_8));
        } catch (Refusal | RuntimeException e) {
            if (e instanceof RuntimeException) {
                e.printStackTrace();
            }
            String msg = e instanceof Refusal ? e.getMessage() : "服务器错误";
            ex.getResponseHeaders().set("errmsg", URLEncoder.encode(msg, "UTF-8"));
            send(ex, JSON, new byte[0]);
        } finally {
            ex.close();
        }
    }

    private Object route(String path, Map<String, String> f) throws Refusal {
        switch (path.startsWith(P) ? path.substring(P.length()) : path) {
            case "userauthorprovider/sendonemobile": return sendOneMobile(f);
            case "userauthorprovider/registorlocal": return registorLocal(f);
            case "userauthorprovider/loginbylocal": return loginByLocal(f);
            case "userauthorprovider/creatrepairtoken": return creatRepairToken(f);
            case "userauthorprovider/repairpassword": return repairPassword(f);
            case "userauthorprovider/qqlogin": return qqLogin(f);
            case "userauthorprovider/savenickname": return saveNickName(f, false);
            case "userauthorprovider/syncqqsettings": return saveNickName(f, true);
            case "articleprovider/getarticleheader": return articleHeader(f);
            case "articleprovider/getarticlebyvol": return articleByVol(f);
            case "articleprovider/getmulitsimagearticlebyid": return galleryArticle(f);
            case "articleprovider/favonearticle": return favOne(f);
            case "articleprovider/getmyfavbyvolapp": return myFavs(f);
            case "articleprovider/removefavonearticle": return removeFav(f);
            case "articleprovider/sendonecomments": return sendComment(f);
            case "articleprovider/sendonecallmessage": return keepMessage(f, feedbacks, false);
            case "articleprovider/sendonemessagerepair": return keepMessage(f, contributions, true);
            case "/sns/oauth2/access_token": return wxAccessToken(f);
            case "/sns/userinfo": return wxUserInfo(f);
            default: throw new Refusal("未知请求");
        }
    }

    private Object sendOneMobile(Map<String, String> f) throws Refusal {
        String mobile = f.getOrDefault("sendmobile", "");
        String type = f.getOrDefault("sendtype", "");
        need(mobile.matches("\\d{11}"), "手机号码格式不正确");
        need("0".equals(type) || "1".equals(type), "参数错误");
        boolean known = findByPhone(mobile) != null;
        need(!("1".equals(type) && known), "该手机号已注册");
        need(!("0".equals(type) && !known), "该手机号未注册");
        String code = String.format("%06d", random.nextInt(1000000));
        smsCodes.put(mobile, code);
        System.out.println("[stand-in server] SMS code for " + mobile + ": " + code);
        String task = newToken();
        taskTokens.put(task, new String[] {mobile, code});
        return obj("TaskToken", task);
    }

    private void checkTask(String mobile, String task, String code) throws Refusal {
        String[] t = taskTokens.get(task == null ? "" : task);
        need(t != null && t[0].equals(mobile), "验证信息无效，请重新获取验证码");
        need(t[1].equals(code), "验证码错误");
    }

    private Object registorLocal(Map<String, String> f) throws Refusal {
        String phone = f.getOrDefault("phone", "");
        String pwd = f.getOrDefault("pwd", "");
        checkTask(phone, f.get("tasktoken"), f.get("virfycode"));
        need(!pwd.isEmpty(), "密码不能为空");
        need(findByPhone(phone) == null, "该手机号已注册");
        taskTokens.remove(f.get("tasktoken"));
        return login(newUser(phone, pwd));
    }

    private Object loginByLocal(Map<String, String> f) throws Refusal {
        User u = findByPhone(f.getOrDefault("loginN", ""));
        need(u != null && u.password != null && u.password.equals(f.get("pwd")), "账号或密码错误");
        return login(u);
    }

    private Object creatRepairToken(Map<String, String> f) throws Refusal {
        String mobile = f.getOrDefault("sendmobile", "");
        checkTask(mobile, f.get("token"), f.get("vierycode"));
        need(findByPhone(mobile) != null, "该手机号未注册");
        taskTokens.remove(f.get("token"));
        String repair = newToken();
        repairTokens.put(repair, mobile);
        return obj("TaskToken", repair);
    }

    private Object repairPassword(Map<String, String> f) throws Refusal {
        String mobile = f.getOrDefault("sendmobile", "");
        String pwd = f.getOrDefault("newpassword", "");
        String token = f.getOrDefault("token", "");
        need(!pwd.isEmpty() && pwd.equals(f.get("confirmpwd")), "两次输入的密码不一致");
        User u = findByPhone(mobile);
        need(u != null && mobile.equals(repairTokens.get(token)), "修改密码凭证无效");
        repairTokens.remove(token);
        u.password = pwd;
        return login(u);
    }

    private Object qqLogin(Map<String, String> f) throws Refusal {
        String openid = f.getOrDefault("openid", "");
        String type = f.getOrDefault("thtype", "");
        need(!openid.isEmpty() && ("0".equals(type) || "1".equals(type)), "参数错误");
        User u = users.get(thirdParty.get(type + ":" + openid));
        if (u == null) {
            u = newUser(null, null);
            u.thirdParty = type + ":" + openid;
            thirdParty.put(u.thirdParty, u.openid);
        }
        return login(u);
    }

    private Object saveNickName(Map<String, String> f, boolean withIcon) throws Refusal {
        User u = userOf(f.get("token"));
        String nick = f.getOrDefault("nickname", "").trim();
        need(!nick.isEmpty(), "昵称不能为空");
        u.nickname = nick;
        if (withIcon) {
            u.faceIcon = f.getOrDefault("uri", "");
        }
        return obj("NickName", u.nickname, "FaceIcon", u.faceIcon);
    }

    private Object updateUserImage(String contentType, byte[] body) throws Refusal {
        Map<String, String> fields = new HashMap<>();
        Map<String, byte[]> files = new HashMap<>();
        parseMultipart(contentType, body, fields, files);
        User u = userOf(fields.get("token"));
        byte[] img = files.get("Img");
        need(img != null && img.length > 0, "请选择图片");
        String path = "/img/user/" + (userImages.size() + 1) + ".png";
        userImages.put(path, img);
        u.faceIcon = base() + path;
        return obj("FaceIcon", u.faceIcon);
    }

    private User newUser(String phone, String pwd) {
        User u = new User();
        u.openid = newToken().substring(0, 28);
        u.phone = phone;
        u.password = pwd;
        users.put(u.openid, u);
        return u;
    }

    /** The login answer; a fresh token replaces the user's previous one. */
    private Map<String, Object> login(User u) {
        tokens.remove(u.token);
        u.token = newToken();
        tokens.put(u.token, u.openid);
        String now = String.valueOf(System.currentTimeMillis() / 1000);
        return obj("Openid", u.openid, "Token", u.token, "RefrshToken", newToken(), "LastSync", now,
                "NickName", u.nickname, "FaceIcon", u.faceIcon, "TimeSpan", now);
    }

    private User findByPhone(String phone) {
        for (User u : users.values()) {
            if (u.phone != null && u.phone.equals(phone)) {
                return u;
            }
        }
        return null;
    }

    private User userOf(String token) throws Refusal {
        User u = token == null ? null : users.get(tokens.get(token));
        need(u != null, "请先登录");
        return u;
    }

    private Object articleHeader(Map<String, String> f) {
        List<Object> arr = new ArrayList<>();
        for (Integer id : banners.getOrDefault(f.getOrDefault("classtype", ""), new ArrayList<>())) {
            Article a = articles.get(id);
            if (a != null) {
                Map<String, Object> o = item(a, a.vol);
                o.put("Thumbnail", base() + "/img/banner/" + a.id + ".png");
                arr.add(o);
            }
        }
        return obj("InvokeResult", true, "Value", arr);
    }

    private Object articleByVol(Map<String, String> f) {
        int vol = toInt(f.get("vol"), 0);
        List<Object> arr = new ArrayList<>();
        for (Article a : categories.getOrDefault(f.getOrDefault("classtype", ""), new ArrayList<>())) {
            if (a.vol > vol && arr.size() < 10) {
                arr.add(item(a, a.vol));
            }
        }
        return page(arr);
    }

    private Object galleryArticle(Map<String, String> f) throws Refusal {
        Article a = articles.get(toInt(f.get("articleid"), -1));
        need(a != null, "文章不存在");
        User u = users.get(tokens.get(f.getOrDefault("token", "")));
        int count = 0;
        for (Map<String, String> c : comments) {
            count += String.valueOf(a.id).equals(c.get("articleid")) ? 1 : 0;
        }
        List<Object> source = new ArrayList<>();
        List<String> imgs = images(a);
        for (int i = 0; i < imgs.size(); i++) {
            source.add(obj("Key", String.valueOf(i + 1), "URI", imgs.get(i),
                    "Description", i < a.photos.size() ? a.photos.get(i) : a.title));
        }
        Map<String, Object> v = obj("CommentCount", count, "Title", a.title,
                "IsFav", u != null && favOf(u, a.id) != null, "RootUri", base(), "ShareImg", imgs.get(0),
                "ShareUrl", sharedUri(a), "ArticleId", a.id, "Source", source);
        return obj("InvokeResult", true, "Value", v);
    }

    private Object favOne(Map<String, String> f) throws Refusal {
        User u = userOf(f.get("token"));
        Article a = articles.get(toInt(f.get("articleid"), -1));
        need(a != null, "文章不存在");
        int[] fav = favOf(u, a.id);
        if (fav != null) {
            u.favs.remove(fav);
            return obj("IsFav", 0);
        }
        u.favs.add(new int[] {nextFavId++, a.id});
        return obj("IsFav", 1);
    }

    private Object myFavs(Map<String, String> f) throws Refusal {
        User u = userOf(f.get("token"));
        int vol = toInt(f.get("vol"), 0);
        List<Object> arr = new ArrayList<>();
        for (int[] fav : u.favs) {
            Article a = articles.get(fav[1]);
            if (a != null && fav[0] > vol && arr.size() < 5) {
                arr.add(item(a, fav[0]));
            }
        }
        return page(arr);
    }

    private Object removeFav(Map<String, String> f) throws Refusal {
        User u = userOf(f.get("token"));
        int favId = toInt(f.get("favid"), -1);
        for (int[] fav : u.favs) {
            if (fav[0] == favId) {
                u.favs.remove(fav);
                return obj("Result", true);
            }
        }
        throw new Refusal("该收藏不存在");
    }

    private Object sendComment(Map<String, String> f) throws Refusal {
        User u = userOf(f.get("token"));
        need(articles.containsKey(toInt(f.get("articleid"), -1)), "文章不存在");
        need(!f.getOrDefault("content", "").trim().isEmpty(), "评论内容不能为空");
        comments.add(keep(f, u));
        return obj("Result", true, "CommentId", nextCommentId++);
    }

    private Object keepMessage(Map<String, String> f, List<Map<String, String>> into, boolean needTitle)
            throws Refusal {
        User u = userOf(f.get("token"));
        need(!f.getOrDefault("content", "").trim().isEmpty(), "内容不能为空");
        need(!needTitle || !f.getOrDefault("title", "").trim().isEmpty(), "标题不能为空");
        into.add(keep(f, u));
        return obj("Result", true);
    }

    /** The fields sent, with the sender's openid, since a token changes with each login. */
    private static Map<String, String> keep(Map<String, String> f, User u) {
        Map<String, String> m = new LinkedHashMap<>(f);
        m.put("openid", u.openid);
        return m;
    }

    private int[] favOf(User u, int articleId) {
        for (int[] fav : u.favs) {
            if (fav[1] == articleId) {
                return fav;
            }
        }
        return null;
    }

    /** A list item; type 2 (gallery) shows its images, type 4 (text) none, others one. */
    private Map<String, Object> item(Article a, int vol) {
        List<String> thumbs = new ArrayList<>();
        for (String p : images(a)) {
            if (a.type != 4 && (a.type == 2 || thumbs.isEmpty())) {
                thumbs.add(base() + p);
            }
        }
        return obj("Title", a.title, "Vol", vol, "Thumbnail", String.join("|", thumbs),
                "Extimgs", a.type == 2 ? String.valueOf(thumbs.size()) : "", "SharedUri", sharedUri(a),
                "ArticleType", String.valueOf(a.type), "ArticleId", a.id, "JoinTime", a.time);
    }

    /** Image paths (relative to base()) of an article: its gallery, else one picture. */
    private static List<String> images(Article a) {
        List<String> out = new ArrayList<>();
        for (int i = 1; i <= Math.max(1, a.photos.size()); i++) {
            out.add("/img/a/" + a.id + "/" + i + ".png");
        }
        return out;
    }

    private String sharedUri(Article a) {
        return base() + "/home/article?id=" + a.id;
    }

    private static Object page(List<Object> arr) {
        return arr.isEmpty() ? obj("InvokeResult", false) : obj("InvokeResult", true, "Value", arr);
    }

    /**
     * Only the code parameter is read; WeChat's endpoint also requires appid, secret and
     * grant_type=authorization_code, and those are ignored here. The access token stored in
     * wxTokens never lapses, though expires_in says 7200 as WeChat's does. The refresh_token is
     * not stored, and route has no refresh endpoint, so that token can never be redeemed.
     */
    private Object wxAccessToken(Map<String, String> f) {
        String[] acc = wxCodes.remove(f.getOrDefault("code", ""));
        if (acc == null) {
            return obj("errcode", 40029, "errmsg", "invalid code");
        }
        String access = newToken();
        wxTokens.put(access, acc);
        return obj("access_token", access, "expires_in", 7200, "refresh_token", newToken(),
                "openid", acc[0], "scope", "snsapi_userinfo");
    }

    /**
     * The answer holds only openid, nickname and headimgurl, while WeChat's userinfo also carries
     * fields such as sex, province, city, country and privilege. A lang parameter, which WeChat
     * accepts, is ignored here.
     */
    private Object wxUserInfo(Map<String, String> f) {
        String[] acc = wxTokens.get(f.getOrDefault("access_token", ""));
        if (acc == null || !acc[0].equals(f.get("openid"))) {
            return obj("errcode", 40029, "errmsg", "invalid code");
        }
        return obj("openid", acc[0], "nickname", acc[1], "headimgurl", acc[2]);
    }

    private void serveImage(HttpExchange ex, String path) throws IOException, Refusal {
        byte[] bytes;
        synchronized (this) {
            bytes = userImages.get(path);
        }
        if (bytes == null) {
            need(!path.startsWith("/img/user/") && path.endsWith(".png"), "图片不存在");
            bytes = imageCache.computeIfAbsent(path, AppServer::makePng);
        }
        send(ex, "image/png", bytes);
    }

    /** A small PNG: a solid colour (from the path) with a lighter oval. */
    private static byte[] makePng(String path) {
        boolean banner = path.startsWith("/img/banner/");
        int w = banner ? 320 : 160, h = banner ? 160 : 120;
        int hash = path.hashCode();
        Color base = new Color(60 + (hash & 0x7f), 60 + ((hash >> 8) & 0x7f), 60 + ((hash >> 16) & 0x7f));
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(base);
        g.fillRect(0, 0, w, h);
        g.setColor(base.brighter().brighter());
        g.fillOval(w / 4, h / 4, w / 2, h / 2);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    /**
     * A plain HTML page: an article, the comments of article "detils", or the comments
     * ("mycomments") or contributions ("myrepairmessage") of the user with that "openid".
     */
    private void servePage(HttpExchange ex, String path, Map<String, String> q) throws IOException, Refusal {
        String t, body;
        synchronized (this) {
            if (path.equals("/home/article")) {
                Article a = articles.get(toInt(q.get("id"), -1));
                need(a != null, "文章不存在");
                t = esc(a.title);
                body = "<p>" + a.time + "</p>";
            } else {
                boolean byArticle = path.equals("/home/articlecomments");
                boolean repair = path.equals("/home/myrepairmessage");
                String key = byArticle ? "articleid" : "openid";
                String value = q.get(byArticle ? "detils" : "openid");
                StringBuilder list = new StringBuilder("<ul>");
                for (Map<String, String> m : repair ? contributions : comments) {
                    if (m.get(key).equals(value)) {
                        Article a = articles.get(toInt(m.get("articleid"), -1));
                        String head = repair ? m.get("title") : byArticle || a == null ? null : a.title;
                        list.append("<li>").append(head == null ? "" : "<h2>" + esc(head) + "</h2>")
                                .append("<p>").append(esc(m.get("content"))).append("</p></li>");
                    }
                }
                t = byArticle ? "评论" : repair ? "我的投稿" : "我的评论";
                body = list.append("</ul>").toString();
            }
        }
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + t + "</title></head>"
                + "<body><h1>" + t + "</h1>" + body + "</body></html>";
        send(ex, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** Lowercase hex MD5 of "k1=v1&k2=v2..." over the body's top-level entries in key order. */
    static String sign(String json) {
        TreeMap<String, String> sorted = new TreeMap<>();
        for (Map.Entry<String, JsonElement> e : JsonParser.parseString(json).getAsJsonObject().entrySet()) {
            JsonElement v = e.getValue();
            sorted.put(e.getKey(), v.isJsonNull() ? "" : v.isJsonPrimitive() ? v.getAsString() : v.toString());
        }
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : sorted.entrySet()) {
            sb.append(sb.length() == 0 ? "" : "&").append(e.getKey()).append('=').append(e.getValue());
        }
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(sb.toString().getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, d));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Reads the text fields and the file parts of a multipart/form-data body. */
    private static void parseMultipart(String contentType, byte[] body, Map<String, String> fields,
                                       Map<String, byte[]> files) throws Refusal {
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType == null ? "" : contentType);
        need(bm.find(), "参数错误");
        String delim = "--" + bm.group(1).trim();
        String raw = new String(body, StandardCharsets.ISO_8859_1); // one char per byte
        int pos = raw.indexOf(delim);
        while (pos >= 0) {
            int start = pos + delim.length();
            int headEnd = raw.indexOf("\r\n\r\n", start);
            int next = raw.indexOf(delim, start);
            if (headEnd < 0 || next < 0 || headEnd > next) {
                break;
            }
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            byte[] data = Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, next - 2));
            Matcher name = Pattern.compile("(?i)[; ]name=\"([^\"]*)\"").matcher(head);
            if (name.find() && head.toLowerCase(Locale.ROOT).contains("filename=")) {
                files.put(name.group(1), data);
            } else if (name.find(0)) {
                fields.put(name.group(1), new String(data, StandardCharsets.UTF_8));
            }
            pos = next;
        }
    }

    private static Map<String, String> form(String raw) {
        Map<String, String> m = new LinkedHashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            try {
                if (!pair.isEmpty()) {
                    m.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                            eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            } catch (IOException | IllegalArgumentException e) {
                // a malformed pair is skipped
            }
        }
        return m;
    }

    /** The stream's bytes to its end; tests read the pages with it too. */
    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        }
    }

    private static void need(boolean ok, String msg) throws Refusal {
        if (!ok) {
            throw new Refusal(msg);
        }
    }

    private String newToken() {
        return String.format("%032x", new BigInteger(128, random));
    }

    private static int toInt(String s, int dflt) {
        try {
            return Integer.parseInt(s == null ? "" : s.trim());
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    /** A JSON object, in order, from key, value, key, value... */
    private static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    private static List<Map<String, String>> copy(List<Map<String, String>> list) {
        List<Map<String, String>> out = new ArrayList<>();
        for (Map<String, String> m : list) {
            out.add(Collections.unmodifiableMap(new LinkedHashMap<>(m)));
        }
        return Collections.unmodifiableList(out);
    }
}
