// Stand-in for the app's remote web API, for tests and the start command: serves the data of
// stubs/server/data.json and the images beside it over https on port 443 of 127.0.0.1 (or
// stub.address) for all API hosts.
package com.evvirio.stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Tests use start(), reset() and the read methods. Each Robolectric sandbox loads this class anew,
 * so the class that started the server is kept in a system property and the others call into it.
 */
@SuppressWarnings("unchecked")
public class ApiStandIn {
    private static final String OWNER = "stub.api.owner";
    private static final Object HOME = new Object();
    private static final Object LOCK = ApiStandIn.class;
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final int PAGE = 10;
    private static final double NEAR_MILES = 15;

    private static Data data;
    private static Map<String, String> tokens = new HashMap<>();
    private static Map<String, byte[]> uploads = new HashMap<>();
    private static Map<String, Integer> checkins = new HashMap<>();
    private static int seq;
    private static boolean down;

    /** Starts the server once per JVM; later calls, from any sandbox, leave it running as it is. */
    public static synchronized void start() {
        if (System.getProperties().get(OWNER) != null)
            return;
        try {
            load();
            char[] pass = System.getProperty("stub.storepass").toCharArray();
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(System.getProperty("stub.keystore"))) {
                keys.load(in, pass);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
            kmf.init(keys, pass);
            // Inside Robolectric Conscrypt is the first provider, and a JDK TLS server resets its clients.
            Provider conscrypt = Security.getProvider("Conscrypt");
            SSLContext tls = conscrypt == null ? SSLContext.getInstance("TLS") : SSLContext.getInstance("TLS", conscrypt);
            tls.init(kmf.getKeyManagers(), null, null);
            HttpsServer server = HttpsServer.create(new InetSocketAddress(System.getProperty("stub.address", "127.0.0.1"), 443), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(tls));
            server.createContext("/", ApiStandIn::handle);
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r);
                t.setDaemon(true);
                return t;
            }));
            // The server's dispatcher thread inherits daemon from the thread that starts it.
            Thread starter = new Thread(server::start);
            starter.setDaemon(true);
            starter.start();
            starter.join();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        System.getProperties().put(OWNER, ApiStandIn.class);
    }

    /** Reloads data.json, dropping every change, upload, check-in and issued token. */
    public static void reset() {
        if (away("reset") == HOME)
            synchronized (LOCK) { load(); }
    }

    /** While down, every request is answered 503, as by a server out of reach; reset() brings it back. */
    public static void down(boolean on) {
        if (away("down", on) == HOME)
            synchronized (LOCK) { down = on; }
    }

    /** Logs a user (id, user name or nickname) in as authenticate does and returns the token. */
    public static String token(String user) {
        Object r = away("token", user);
        if (r != HOME)
            return (String) r;
        synchronized (LOCK) { return issue(find(user)); }
    }

    /** The ids of the user's favorite vehicles. */
    public static List<Integer> favorites(String user) {
        Object r = away("favorites", user);
        if (r != HOME)
            return (List<Integer>) r;
        synchronized (LOCK) { return new ArrayList<>(favs(find(user))); }
    }

    /** The bodies of the messages between user and other that user still sees, oldest first. */
    public static List<String> messages(String user, String other) {
        Object r = away("messages", user, other);
        if (r != HOME)
            return (List<String>) r;
        synchronized (LOCK) {
            User u = find(user), o = find(other);
            List<String> l = new ArrayList<>();
            for (Chat c : data.threads)
                if (c.Users.contains(u.Id) && c.Users.contains(o.Id) && !c.Hidden.contains(u.Id))
                    for (Message m : c.Messages)
                        l.add(m.Body);
            return l;
        }
    }

    /** The bodies of a vehicle's comments, oldest first. */
    public static List<String> comments(int vehicleId) {
        Object r = away("comments", vehicleId);
        if (r != HOME)
            return (List<String>) r;
        synchronized (LOCK) {
            List<String> l = new ArrayList<>();
            for (Comment c : data.comments)
                if (c.Vehicle == vehicleId)
                    l.add(c.Body);
            return l;
        }
    }

    /** The MobileId that the user's last login sent, or null. */
    public static String mobileId(String user) {
        Object r = away("mobileId", user);
        if (r != HOME)
            return (String) r;
        synchronized (LOCK) { return find(user).MobileId; }
    }

    /** The id of the yard the user is checked in at, or null. */
    public static Integer checkedIn(String user) {
        Object r = away("checkedIn", user);
        if (r != HOME)
            return (Integer) r;
        synchronized (LOCK) { return checkins.get(find(user).Id); }
    }

    /** HOME when this class runs the server, else what the same method of the class that does returns. */
    private static Object away(String method, Object... args) {
        start();
        Class<?> owner = (Class<?>) System.getProperties().get(OWNER);
        if (owner == ApiStandIn.class)
            return HOME;
        try {
            for (Method m : owner.getMethods())
                if (m.getName().equals(method))
                    return m.invoke(null, args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        throw new IllegalArgumentException(method);
    }

    private static void load() {
        try {
            data = GSON.fromJson(Files.readString(dir().resolve("data.json")), Data.class);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        tokens.clear();
        uploads.clear();
        checkins.clear();
        seq = 1000;
        down = false;
    }

    /** A full-size attachment as an absolute URL: the app shows it in a web page of its own. */
    private static String full(String image) { return image == null ? null : "https://junkyard.example" + image; }

    private static Path dir() { return Path.of(System.getProperty("stub.data")); }

    private static void handle(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath();
        Object r;
        try {
            byte[] in = x.getRequestBody().readAllBytes();
            synchronized (LOCK) { r = down ? 503 : route(x, path, in); }
        } catch (Exception e) {
            e.printStackTrace();
            r = 500;
        }
        // Every body is one line: the app reads only the first.
        byte[] out = r instanceof Integer ? null : r instanceof byte[] ? (byte[]) r : GSON.toJson(r).getBytes(UTF_8);
        x.getResponseHeaders().set("Content-Type", r instanceof byte[] ? "image/" + path.substring(path.lastIndexOf('.') + 1) : "application/json; charset=utf-8");
        x.sendResponseHeaders(out == null ? (Integer) r : 200, out == null ? -1 : out.length);
        if (out != null)
            x.getResponseBody().write(out);
        x.close();
    }

    /** The answer: an Integer is a status code with no body, a byte[] an image, anything else JSON. */
    private static Object route(HttpExchange x, String path, byte[] in) {
        String method = x.getRequestMethod(), p = path.toLowerCase(), a;
        String type = x.getRequestHeaders().getFirst("Content-Type"), auth = x.getRequestHeaders().getFirst("Authorization");
        Map<String, String> q = form(x.getRequestURI().getRawQuery());
        byte[] image = null;
        if (type != null && type.startsWith("multipart/"))
            image = part(in, type);
        else if (type == null || type.startsWith("application/x-www-form-urlencoded"))
            q.putAll(form(new String(in, UTF_8)));
        User me = auth == null || !auth.startsWith("Spider ") ? null : user(tokens.get(auth.substring(7)));

        if (p.startsWith("/images/") || p.startsWith("/uploads/"))
            return image(path);
        if (p.equals("/api/v1/account/authenticate/")) {
            if (!method.equals("POST"))
                return 405;
            for (User u : data.users)
                if (u.UserName.equalsIgnoreCase(q.get("username")) && q.get("password").equals(u.Password)) {
                    u.MobileId = q.get("mobileid");
                    return issue(u);
                }
            return 401;
        }
        if (p.equals("/api/v2/facebook/")) {
            if (!method.equals("POST"))
                return 405;
            Map<String, String> fb = GSON.fromJson(new String(in, UTF_8), Map.class);
            User u = null;
            for (User each : data.users)
                if (each.UserName.equalsIgnoreCase(fb.get("Email")))
                    u = each;
            if (u == null) {
                u = new User();
                u.Id = "u" + ++seq;
                u.UserName = fb.get("Email");
                u.Nickname = fb.get("Name");
                data.users.add(u);
            }
            u.MobileId = fb.get("MobileId");
            return issue(u);
        }
        if (p.equals("/api/v1/reference/getyardandvehicledata/"))
            return map("vehiclesCount", "" + data.vehicles.size(), "yardCount", "" + data.yards.size());
        if (p.equals("/api/v1/location/get/")) {
            List<Object> l = new ArrayList<>();
            for (Yard y : data.yards)
                l.add(map("LocationId", y.Id, "Name", y.Name));
            return l;
        }
        if ((a = after(path, "/api/v1/reference/modelsbymake/")) != null) {
            List<Object> l = new ArrayList<>();
            Make make = make(Integer.parseInt(a));
            if (make != null)
                for (Model m : make.Models)
                    l.add(map("ModelId", m.Id, "Name", m.Name));
            return l;
        }
        if (p.equals("/api/v1/vehicle/getvehicles/")) {
            List<Vehicle> found = new ArrayList<>();
            for (Vehicle v : data.vehicles)
                if (hit(v, q))
                    found.add(v);
            found.sort((u, v) -> v.Added.compareTo(u.Added));
            int page = Integer.parseInt(q.getOrDefault("page", "1")), n = found.size();
            List<Object> l = new ArrayList<>();
            for (Vehicle v : found.subList(Math.min(n, (page - 1) * PAGE), Math.min(n, page * PAGE)))
                l.add(car(v));
            return map("ResultCount", n, "CurrentPage", page, "PageCount", (n + PAGE - 1) / PAGE, "Vehicles", l);
        }
        if ((a = after(path, "/api/v1/vehicle/getvehicledetails/")) != null) {
            Vehicle v = byVin(a);
            return v == null ? 404 : car(v);
        }
        if ((a = after(path, "/api/v1/vehicle/getvindetails/")) != null) {
            String[][] items = data.vin.get(a);
            if (items == null)
                return map("Status", "FAILED", "Message", map("Key", "Error", "Value", "No VIN details were found for this vehicle."));
            List<Object> l = new ArrayList<>();
            for (String[] i : items)
                l.add(map("Key", i[0], "Value", i[1]));
            return map("Status", "SUCCESS", "Vehicle", map("Items", l));
        }
        if ((a = after(path, "/api/mobile/vehicle/getvinsfrombarcode/")) != null) {
            List<Object> l = new ArrayList<>();
            for (Vehicle v : data.vehicles)
                if (a.equalsIgnoreCase(v.BarCode))
                    l.add(map("VIN", v.VIN, "YardName", yard(v.Yard).Name));
            return l;
        }
        if ((a = after(path, "/api/mobile/comment/getforvehicle/")) != null) {
            List<Object> l = new ArrayList<>();
            for (Comment c : data.comments)
                if (c.Vehicle == Integer.parseInt(a)) {
                    User u = user(c.User);
                    l.add(map("CommentId", c.Id, "Nickname", u.Nickname, "Body", c.Body, "Image", u.Picture, "CreationDate", c.Date,
                            "ParentId", c.ParentId, "IsFromCurrentUser", flag(u == me), "UserId", u.Id, "HasAttachment", flag(c.Image != null),
                            "AttachedThumbnailUrl", c.Thumb, "AttachedImageUrl", full(c.Image)));
                }
            return l;
        }
        if ((a = after(path, "/api/mobile/partspullers/byvin/")) != null) {
            Vehicle v = byVin(a);
            if (v == null)
                return 404;
            List<Object> l = new ArrayList<>();
            for (User u : data.users)
                if (u.Puller && u.Yard == v.Yard)
                    l.add(map("UserId", u.Id, "UserName", u.Nickname, "Bio", u.Bio, "AvatarPath", u.Picture, "Rating", u.Rating, "ReviewCount", u.Reviews));
            return l;
        }

        // Every call below acts for the user of the token.
        if (me == null)
            return 401;
        if (p.equals("/api/v1/account/tokenisvalid/"))
            return true;
        if (p.equals("/api/mobile/account/getbasicinfo/"))
            return map("FavoriteCount", favs(me).size(), "MessageCount", unread(me, null));
        if (p.equals("/api/v1/favorite/")) {
            List<Object> l = new ArrayList<>();
            for (int id : favs(me))
                l.add(car(vehicle(id)));
            return map("ResultCount", l.size(), "Vehicles", l);
        }
        if ((a = after(path, "/api/v1/favorite/exists/")) != null)
            return favs(me).contains(Integer.valueOf(a));
        if ((a = after(path, "/api/v1/favorite/post/")) != null) {
            if (!method.equals("POST"))
                return 405;
            if (vehicle(Integer.parseInt(a)) == null)
                return 404;
            if (!favs(me).contains(Integer.valueOf(a)))
                favs(me).add(Integer.valueOf(a));
            return "Added to your favorites.";
        }
        if ((a = after(path, "/api/v1/favorite/delete/")) != null) {
            if (!method.equals("POST"))
                return 405;
            favs(me).remove(Integer.valueOf(a));
            return "Removed from your favorites.";
        }
        if (p.equals("/api/mobile/comment/")) {
            if (!method.equals("POST"))
                return 405;
            Comment c = new Comment();
            c.Id = ++seq;
            c.Vehicle = Integer.parseInt(q.get("vehicleid"));
            c.ParentId = Integer.parseInt(q.getOrDefault("parentid", "0"));
            c.User = me.Id;
            c.Body = q.get("body");
            c.Date = now();
            if (vehicle(c.Vehicle) == null)
                return 404;
            attach(c, image);
            data.comments.add(c);
            return "Your comment was posted.";
        }
        if (p.equals("/api/mobile/message/getmostrecentmessages/")) {
            List<Chat> chats = new ArrayList<>();
            for (Chat c : data.threads)
                if (c.Users.contains(me.Id) && !c.Hidden.contains(me.Id))
                    chats.add(c);
            chats.sort((c, d) -> last(d).Date.compareTo(last(c).Date));
            List<Object> l = new ArrayList<>();
            for (Chat c : chats) {
                User o = user(c.Users.get(c.Users.get(0).equals(me.Id) ? 1 : 0));
                Message m = last(c);
                l.add(map("ThreadId", c.Id, "IsRead", unread(me, c) == 0, "UserId", o.Id, "Username", o.Nickname, "ProfileImage", o.Picture,
                        "CreationDate", m.Date, "MessageClip", m.Body.length() > 60 ? m.Body.substring(0, 60) + "..." : m.Body));
            }
            return l;
        }
        if ((a = after(path, "/api/mobile/message/getentirethread/")) != null) {
            Chat c = chat(a, me);
            if (c == null)
                return 404;
            List<Object> l = new ArrayList<>();
            for (Message m : c.Messages) {
                User u = user(m.From);
                m.Read |= u != me;
                l.add(map("Id", m.Id, "Username", u.Nickname, "Body", m.Body, "ProfileImage", u.Picture, "CreationDate", m.Date,
                        "HasAttachment", flag(m.Image != null), "AttachedThumbnailUrl", m.Thumb, "AttachedImageUrl", full(m.Image)));
            }
            return l;
        }
        if (p.equals("/api/mobile/message/")) {
            if (!method.equals("POST"))
                return 405;
            User to = find(q.get("recipientid"));
            if (to == null)
                return 400;
            if (to == me)
                return 409;
            Chat c = null;
            for (Chat d : data.threads)
                if (d.Users.contains(me.Id) && d.Users.contains(to.Id))
                    c = d;
            if (c == null) {
                c = new Chat();
                c.Id = "" + ++seq;
                c.Users = new ArrayList<>(List.of(me.Id, to.Id));
                data.threads.add(c);
            }
            Message m = new Message();
            m.Id = "" + ++seq;
            m.From = me.Id;
            m.Date = now();
            String referral = q.get("referral");
            m.Body = q.get("body") + (referral == null ? "" : "<br/><a href=\"" + URI.create(referral).getPath() + "\">" + referral + "</a>");
            attach(m, image);
            c.Messages.add(m);
            c.Hidden.clear();
            return c.Id;
        }
        if ((a = after(path, "/api/v2/message/delete/")) != null) {
            if (!method.equals("DELETE"))
                return 405;
            Chat c = chat(a, me);
            if (c == null)
                return 404;
            c.Hidden.add(me.Id);
            return true;
        }
        if (p.equals("/api/mobile/location/getnearlocation/")) {
            double lat = Double.parseDouble(q.get("latitude")), lon = Double.parseDouble(q.get("longitude"));
            List<Yard> near = new ArrayList<>();
            for (Yard y : data.yards)
                if (miles(lat, lon, y.Lat, y.Lon) <= NEAR_MILES)
                    near.add(y);
            near.sort(Comparator.comparingDouble(y -> miles(lat, lon, y.Lat, y.Lon)));
            List<Object> l = new ArrayList<>();
            for (Yard y : near)
                l.add(map("Address", y.Address, "City", y.City, "Latitude", y.Lat, "LocationId", y.Id, "LocationName", y.Name, "Longitude", y.Lon, "ZipCode", y.Zip));
            return l;
        }
        if (p.equals("/api/mobile/location/getcheckinlocation/")) {
            Yard y = yard(Integer.parseInt(q.get("locationid")));
            if (y != null)
                checkins.put(me.Id, y.Id);
            return y != null;
        }
        if (p.equals("/api/mobile/location/getcheckout/")) {
            checkins.remove(me.Id);
            return true;
        }
        if (p.equals("/api/mobile/location/getuserdata/"))
            return map("UserName", me.Nickname, "IsPuller", "" + me.Puller);
        return 404;
    }

    /** The rest of the path after prefix (matched in any case), without its trailing slash; null when it does not start so. */
    private static String after(String path, String prefix) {
        return path.toLowerCase().startsWith(prefix) ? path.substring(prefix.length()).replaceAll("/+$", "") : null;
    }

    /** Keys in lower case, as the app writes some of them in either case. */
    private static Map<String, String> form(String s) {
        Map<String, String> m = new HashMap<>();
        if (s != null && !s.isEmpty())
            for (String pair : s.split("&")) {
                int i = pair.indexOf('=');
                m.put(URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), UTF_8).toLowerCase(), i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), UTF_8));
            }
        return m;
    }

    /** The bytes of the multipart body's "image" part, or null. */
    private static byte[] part(byte[] in, String type) {
        String s = new String(in, ISO_8859_1), boundary = "\r\n--" + type.replaceAll(".*boundary=\"?([^\";]+).*", "$1");
        int header = s.indexOf("name=\"image\"");
        if (header < 0)
            return null;
        int start = s.indexOf("\r\n\r\n", header) + 4;
        return Arrays.copyOfRange(in, start, s.indexOf(boundary, start));
    }

    /** Keeps an uploaded image and its thumbnail in memory and gives their paths to the post. */
    private static void attach(Post post, byte[] image) {
        if (image == null)
            return;
        post.Image = "/uploads/" + ++seq + ".jpg";
        post.Thumb = "/uploads/" + seq + "-thumb.png";
        uploads.put(post.Image, image);
        uploads.put(post.Thumb, thumb(image));
    }

    /** At most 120 pixels a side; bytes that ImageIO can't read (Robolectric's legacy bitmaps) are served as sent. */
    private static byte[] thumb(byte[] image) {
        try {
            BufferedImage src = ImageIO.read(new ByteArrayInputStream(image));
            if (src == null)
                return image;
            double f = Math.min(1, 120.0 / Math.max(src.getWidth(), src.getHeight()));
            BufferedImage t = new BufferedImage(Math.max(1, (int) (src.getWidth() * f)), Math.max(1, (int) (src.getHeight() * f)), BufferedImage.TYPE_INT_RGB);
            t.createGraphics().drawImage(src, 0, 0, t.getWidth(), t.getHeight(), null);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(t, "png", out);
            return out.toByteArray();
        } catch (IOException e) {
            return image;
        }
    }

    private static Object image(String path) {
        if (uploads.containsKey(path))
            return uploads.get(path);
        try {
            return Files.readAllBytes(dir().resolve(path.substring(1)));
        } catch (IOException e) {
            return 404;
        }
    }

    private static boolean hit(Vehicle v, Map<String, String> q) {
        if (q.containsKey("barcode"))
            return q.get("barcode").equalsIgnoreCase(v.BarCode);
        String year = q.get("year"), zip = q.get("zipcode");
        if (year != null) {
            String[] range = year.split("-");
            if (v.Year < Integer.parseInt(range[0]) || v.Year > Integer.parseInt(range[range.length - 1]))
                return false;
        }
        if (zip != null) {
            double[] at = data.zips.get(zip);
            Yard y = yard(v.Yard);
            if (at == null || miles(at[0], at[1], y.Lat, y.Lon) > Double.parseDouble(q.get("distance")))
                return false;
        }
        boolean commented = false;
        for (Comment c : data.comments)
            commented |= c.Vehicle == v.Id;
        return is(q, "makeid", v.Make) && is(q, "modelid", v.Model) && is(q, "locationid", v.Yard)
                && !("true".equals(q.get("hasimage")) && v.Image == null) && !("true".equals(q.get("hascomment")) && !commented);
    }

    private static boolean is(Map<String, String> q, String key, int value) {
        return !q.containsKey(key) || Integer.parseInt(q.get(key)) == value;
    }

    private static double miles(double lat1, double lon1, double lat2, double lon2) {
        double h = Math.pow(Math.sin(Math.toRadians(lat2 - lat1) / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(Math.toRadians(lon2 - lon1) / 2), 2);
        return 7917.6 * Math.asin(Math.sqrt(h));
    }

    private static Map<String, Object> car(Vehicle v) {
        Yard y = yard(v.Yard);
        Make make = make(v.Make);
        String model = null;
        for (Model m : make.Models)
            if (m.Id == v.Model)
                model = m.Name;
        Map<String, Object> o = map("Id", v.Id, "Make", make.Name, "Model", model, "Year", v.Year, "VIN", v.VIN, "DateAdded", v.Added,
                "LocationId", y.Id, "LocationName", y.Name, "City", y.City, "State", y.State, "Zip", y.Zip, "Row", v.Row, "Engine", v.Engine,
                "Transmission", v.Transmission, "Trim", v.Trim, "Color", v.Color, "BarCodeNumber", v.BarCode, "HasImage", v.Image != null);
        // Url + Size + Extension is the path of an image file in images/.
        if (v.Image != null)
            o.putAll(map("Url", "/images/" + v.Image + "-", "ImageName", v.Image, "Size1", "480", "Size2", "120", "Extension", ".png"));
        return o;
    }

    private static Map<String, Object> map(Object... pairs) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2)
            m.put((String) pairs[i], pairs[i + 1]);
        return m;
    }

    private static String flag(boolean b) { return b ? "True" : "False"; }

    private static String now() { return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")); }

    private static String issue(User u) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, u.Id);
        return token;
    }

    private static User user(String id) {
        for (User u : data.users)
            if (u.Id.equals(id))
                return u;
        return null;
    }

    /** A user by id, user name or nickname. */
    private static User find(String key) {
        for (User u : data.users)
            if (u.Id.equals(key) || u.UserName.equalsIgnoreCase(key) || key.equalsIgnoreCase(u.Nickname))
                return u;
        return null;
    }

    private static Yard yard(int id) {
        for (Yard y : data.yards)
            if (y.Id == id)
                return y;
        return null;
    }

    private static Make make(int id) {
        for (Make m : data.makes)
            if (m.Id == id)
                return m;
        return null;
    }

    private static Vehicle vehicle(int id) {
        for (Vehicle v : data.vehicles)
            if (v.Id == id)
                return v;
        return null;
    }

    private static Vehicle byVin(String vin) {
        for (Vehicle v : data.vehicles)
            if (v.VIN.equalsIgnoreCase(vin.trim()))
                return v;
        return null;
    }

    private static List<Integer> favs(User u) { return data.favorites.computeIfAbsent(u.Id, k -> new ArrayList<>()); }

    /** A thread of the user that the user has not deleted, or null. */
    private static Chat chat(String id, User u) {
        for (Chat c : data.threads)
            if (c.Id.equals(id) && c.Users.contains(u.Id) && !c.Hidden.contains(u.Id))
                return c;
        return null;
    }

    private static Message last(Chat c) { return c.Messages.get(c.Messages.size() - 1); }

    /** Unread messages to the user in one thread, or in all of the user's threads when only is null. */
    private static int unread(User u, Chat only) {
        int n = 0;
        for (Chat c : data.threads)
            if ((only == null || c == only) && c.Users.contains(u.Id) && !c.Hidden.contains(u.Id))
                for (Message m : c.Messages)
                    if (!m.Read && !m.From.equals(u.Id))
                        n++;
        return n;
    }

    // The shape of data.json.
    static class Data {
        Map<String, double[]> zips;
        List<Yard> yards;
        List<Make> makes;
        List<User> users;
        List<Vehicle> vehicles;
        List<Comment> comments;
        List<Chat> threads;
        Map<String, List<Integer>> favorites;
        Map<String, String[][]> vin;
    }

    static class Yard {
        int Id;
        String Name, Address, City, State, Zip;
        double Lat, Lon;
    }

    static class Make {
        int Id;
        String Name;
        List<Model> Models;
    }

    static class Model {
        int Id;
        String Name;
    }

    /** Picture is the profile picture, or a puller's avatar; Yard, Bio, Rating and Reviews are a puller's. */
    static class User {
        String Id, UserName, Password, Nickname, Picture, Bio, MobileId;
        boolean Puller;
        int Yard, Rating, Reviews;
    }

    /** Image names the files images/{Image}-480.png and images/{Image}-120.png; none means no image. */
    static class Vehicle {
        int Id, Year, Make, Model, Yard;
        String VIN, Row, Engine, Transmission, Trim, Color, BarCode, Added, Image;
    }

    /** Image and Thumb are the paths of an attached image. */
    static class Post {
        String Body, Date, Image, Thumb;
    }

    static class Comment extends Post {
        int Id, Vehicle, ParentId;
        String User;
    }

    /** Hidden holds the users who deleted the thread; a new message shows it to them again. */
    static class Chat {
        String Id;
        List<String> Users;
        List<String> Hidden = new ArrayList<>();
        List<Message> Messages = new ArrayList<>();
    }

    /** Read: read by the recipient. */
    static class Message extends Post {
        String Id, From;
        boolean Read;
    }
}
