/*
 * Stands in for the servers the driver app talks to, which can't be reached here: the driver API
 * (ServiceUrls.HOST_URL), PubNub (the REST calls its Java SDK 4.25.0 makes to publish, subscribe,
 * heartbeat and leave), Amazon S3 (object PUT and GET) and Google's Distance Matrix API, plus the
 * app's config pages. One HTTP server on 127.0.0.1 that keeps everything in memory.
 */
package stubhost;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public class StubServer {
    /** How long a driver has to answer an offered order. */
    private static final long OFFER_MS = 30000;
    /** How long a PubNub subscribe call waits for new messages before it returns empty. */
    private static final long POLL_MS = 5000;
    private static final String PUB_KEY = "pub-c-stub-driver", SUB_KEY = "sub-c-stub-driver";
    private static final String SERVER_CHANNEL = "driver_server", CHAT_CHANNEL = "driver_chat",
            PRESENCE_CHANNEL = "driver_presence";
    private static final List<String> AUTHORIZED = Arrays.asList("status", "onlinoffline", "bookingAck",
            "orderstatus", "order", "profile", "LatLng", "history", "logout");

    private final Map<String, Driver> drivers = new LinkedHashMap<>();          // by driver id
    private final Map<String, Driver> sessions = new HashMap<>();               // by session token
    private final Map<String, Order> orders = new LinkedHashMap<>();            // by order id
    private final Deque<Order> queue = new ArrayDeque<>();                      // orders with no driver
    private final Map<String, JsonArray> chats = new HashMap<>();               // chat messages by order id
    private final Map<String, List<Message>> channels = new HashMap<>();        // PubNub messages by channel
    private final Map<String, Map<String, long[]>> presence = new HashMap<>();  // channel -> uuid -> {seen, timeout}
    private final Map<String, byte[]> objects = new HashMap<>();                // S3 objects by "bucket/key"
    private final Map<String, String> objectTypes = new HashMap<>();
    private final Map<String, Deque<Reply>> faults = new HashMap<>();           // replies still to give, by path prefix
    private long lastTimetoken;
    private boolean stopped;
    private String base;
    private HttpServer server;
    private ExecutorService executor;

    private static class Driver {
        String id, email, password, fname, lname, phone, profilePic, deviceId;
        int status = 4;             // 3 online, 4 offline
        boolean wantsOffer;         // went online with no order: offer the next one on its channel
        Order offer, current;
        long offeredAt;
        double lat, lng;
        final List<Order> finished = new ArrayList<>();
    }

    private static class Order {
        JsonObject data;            // the Orderdata the app reads
        double cardLimit = Double.MAX_VALUE;

        String id() {
            return str(data, "orderId");
        }
    }

    private static class Message {
        long timetoken;
        String channel, publisher;
        JsonElement payload;
    }

    private static class Reply {
        final int code;
        final String type;
        final byte[] body;

        Reply(int code, String type, byte[] body) {
            this.code = code;
            this.type = type;
            this.body = body;
        }
    }

    public StubServer() {
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        int[] pixels = new int[64 * 48];
        Arrays.fill(pixels, 0xC8A060);
        image.setRGB(0, 0, 64, 48, pixels, 0, 64);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", png);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        objects.put("driver-items/envelope.png", png.toByteArray());
        objectTypes.put("driver-items/envelope.png", "image/png");
    }

    /** Loads the orders of orders.json, if not yet loaded, and serves on 127.0.0.1:port. */
    public void start(int port) throws IOException {
        base = "http://127.0.0.1:" + port;
        stopped = false;
        if (orders.isEmpty()) {
            loadOrders();
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Ends waiting subscribe calls and frees the port at once. */
    public void stop() {
        synchronized (this) {
            stopped = true;
            notifyAll();
        }
        server.stop(0);
        executor.shutdownNow();
    }

    /** Publishes a message on a channel as another PubNub client (e.g. the customer app) would. */
    public synchronized long publish(String channel, String json) {
        return publish(channel, new JsonParser().parse(json), "customer");
    }

    /** Answers the next requests to paths starting with this one with the status and body, as a failing server would. */
    public synchronized void fail(String path, int times, int code, String body) {
        faults.put(path, new ArrayDeque<>(Collections.nCopies(times,
                new Reply(code, "text/plain", body.getBytes(StandardCharsets.UTF_8)))));
    }

    /** The messages published on a channel so far, oldest first, as JSON. */
    public synchronized List<String> getMessages(String channel) {
        List<String> list = new ArrayList<>();
        for (Message m : channels.getOrDefault(channel, new ArrayList<>())) {
            list.add(m.payload.toString());
        }
        return list;
    }

    /** The id of the driver signed up with this email, which is also the driver's PubNub channel. */
    public synchronized String getDriverId(String email) {
        Driver d = byEmail(email);
        return d == null ? null : d.id;
    }

    /** The last position the driver sent, as {lat, lng}. */
    public synchronized double[] getDriverPosition(String driverId) {
        Driver d = drivers.get(driverId);
        return new double[]{d.lat, d.lng};
    }

    /** An order as the server keeps it now (status, edits, signature), as JSON. */
    public synchronized String getOrder(String orderId) {
        Order o = orders.get(orderId);
        return o == null ? null : o.data.toString();
    }

    private void loadOrders() throws IOException {
        try (Reader in = new InputStreamReader(StubServer.class.getResourceAsStream("/stubhost/orders.json"),
                StandardCharsets.UTF_8)) {
            for (JsonElement e : new JsonParser().parse(in).getAsJsonArray()) {
                Order o = new Order();
                o.data = e.getAsJsonObject();
                if (o.data.has("cardLimit")) {
                    o.cardLimit = o.data.remove("cardLimit").getAsDouble();
                }
                o.data.addProperty("order_datetime", gmt());
                serveLocally(o.data, "ItemImage");
                for (JsonElement item : o.data.getAsJsonArray("menu")) {
                    serveLocally(item.getAsJsonObject(), "ItemImageURL");
                }
                price(o.data);
                orders.put(o.id(), o);
                queue.add(o);
            }
        }
    }

    /** A path of this server in the data file becomes its full address. */
    private void serveLocally(JsonObject o, String key) {
        if (str(o, key).startsWith("/")) {
            o.addProperty(key, base + str(o, key));
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            synchronized (this) {
                reply = fault(ex.getRequestURI().getRawPath());
                if (reply == null) {
                    reply = route(ex, ex.getRequestURI().getRawPath(), body);
                }
            }
            if (reply == null) {
                reply = new Reply(404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException | InterruptedException e) {
            reply = json(400, result(1, 400, "Bad request: " + e));
        }
        ex.getResponseHeaders().set("Content-Type", reply.type);
        ex.sendResponseHeaders(reply.code, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private Reply fault(String path) {
        for (Map.Entry<String, Deque<Reply>> f : faults.entrySet()) {
            if (path.startsWith(f.getKey()) && !f.getValue().isEmpty()) {
                return f.getValue().poll();
            }
        }
        return null;
    }

    private Reply route(HttpExchange ex, String path, byte[] body) throws InterruptedException {
        String[] seg = path.substring(1).split("/");
        Map<String, String> query = new HashMap<>();
        String rawQuery = ex.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            query.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
        if (path.startsWith("/driver/") && seg.length > 1) {
            JsonObject in = body.length == 0 ? new JsonObject()
                    : new JsonParser().parse(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
            return api(seg[1], seg.length > 2 ? decode(seg[2]) : "", in, ex.getRequestHeaders().getFirst("authorization"));
        }
        if (path.startsWith("/publish/") && seg.length == 7) {
            return pubnubPublish(seg, query);
        }
        if (path.startsWith("/v2/subscribe/") && seg.length == 5) {
            return subscribe(seg, query);
        }
        if (path.startsWith("/v2/presence/sub-key/") && seg.length == 7) {
            return heartbeatOrLeave(seg, query);
        }
        if (path.startsWith("/s3/")) {
            return s3(ex, decode(path.substring("/s3/".length())), body);
        }
        if (path.equals("/maps/distancematrix/json")) {
            return distanceMatrix(query.get("origins"), query.get("destinations"));
        }
        if (path.startsWith("/driverapp/app_configs/") && path.endsWith(".html")) {
            String title = decode(path.substring(path.lastIndexOf('/') + 1).replace(".html", ""))
                    .replaceAll("([a-z])([A-Z])", "$1 $2");
            String page = "<html><head><title>" + title + "</title></head><body><h1>" + title
                    + "</h1><p>The " + title + " of the driver app.</p></body></html>";
            return new Reply(200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
        }
        return null;
    }

    // ---------------------------------------------------------------- driver API

    private Reply api(String name, String arg, JsonObject in, String token) {
        switch (name) {
            case "login":
                return json(200, login(in));
            case "signup":
                return json(200, signup(in));
            case "forgotpassword":
                Driver known = byEmail(str(in, "Email"));
                return json(200, known == null ? result(1, 4, "No driver is registered with " + str(in, "Email"))
                        : result(0, 0, "A link to reset your password has been sent to " + known.email));
            case "email":
                return json(200, byEmail(arg) != null ? result(1, 2, "This email is already registered")
                        : result(0, 0, "This email is free"));
            case "phonenumber":
                return json(200, byPhone(arg) != null ? result(1, 3, "This phone number is already registered")
                        : result(0, 0, "This phone number is free"));
            case "chatHistory":
                JsonObject chat = new JsonObject();
                chat.addProperty("_id", arg);
                chat.addProperty("orderid", arg);
                chat.add("Chat", chats.getOrDefault(arg, new JsonArray()));
                JsonObject history = result(0, 0, "Chat history");
                history.add("data", chat);
                return json(200, history);
            default:
                break;
        }
        if (!AUTHORIZED.contains(name)) {
            return null;
        }
        Driver d = sessions.get(token);
        if (d == null) {
            return json(200, result(1, 101, "Your session has expired, please log in again"));
        }
        expireOffer(d);
        switch (name) {
            case "status":
                JsonObject status = d.current == null ? result(0, 49, "No booking") : result(0, 0, "Booking in progress");
                status.addProperty("status", d.status);
                status.add("orderdata", d.current == null ? new JsonArray() : d.current.data);
                return json(200, status);
            case "onlinoffline":
                d.status = in.get("status").getAsInt();
                d.wantsOffer = d.status == 3 && d.current == null && d.offer == null;
                return json(200, result(0, 0, d.status == 3 ? "You are online" : "You are offline"));
            case "bookingAck":
                return json(200, d.offer != null ? result(0, 0, "The booking is still open")
                        : result(1, 1014, "The booking request has expired"));
            case "orderstatus":
                return json(200, in.has("ent_cancel_type") ? cancel(d, str(in, "ent_cancel_type")) : orderStatus(d, in));
            case "order":
                if (d.current == null) {
                    return json(200, result(1, 49, "There is no booking to edit"));
                }
                d.current.data.add("menu", in.getAsJsonArray("menu"));
                price(d.current.data);
                d.current.data.addProperty("editfromdriver", "1");
                d.current.data.addProperty("editapprove", "0");
                return json(200, result(0, 0, "The order is saved and waits for the customer's approval"));
            case "profile":
                return json(200, profile(d));
            case "LatLng":
                d.lat = num(in, "lt");
                d.lng = num(in, "lg");
                return json(200, result(0, 0, "Location updated"));
            case "history":
                JsonArray done = new JsonArray();
                for (int i = d.finished.size() - 1; i >= 0; i--) {
                    done.add(d.finished.get(i).data);
                }
                JsonObject past = result(0, 0, "Booking history");
                past.add("data", done);
                return json(200, past);
            default:    // logout
                sessions.values().remove(d);
                d.status = 4;
                d.wantsOffer = false;
                return json(200, result(0, 0, "You are logged out"));
        }
    }

    private JsonObject signup(JsonObject in) {
        if (byEmail(str(in, "Email")) != null) {
            return result(1, 2, "This email is already registered");
        }
        if (byPhone(str(in, "Phone")) != null) {
            return result(1, 3, "This phone number is already registered");
        }
        Driver d = new Driver();
        d.id = "drv-" + (drivers.size() + 1);
        d.fname = str(in, "First_name");
        d.lname = str(in, "Last_name");
        d.email = str(in, "Email");
        d.password = str(in, "Password");
        d.phone = str(in, "Phone");
        d.profilePic = str(in, "profilePic");
        d.deviceId = str(in, "DeviceId");
        drivers.put(d.id, d);
        return result(0, 0, "Your account is ready, you can log in now");
    }

    private JsonObject login(JsonObject in) {
        Driver d = byEmail(str(in, "Email"));
        JsonObject r;
        if (d == null) {
            r = result(1, 4, "No driver is registered with " + str(in, "Email"));
        } else if (!d.password.equals(str(in, "Password"))) {
            r = result(1, 5, "Wrong password");
        } else {
            sessions.values().remove(d);    // one session per driver: an older token expires
            String token = UUID.randomUUID().toString();
            sessions.put(token, d);
            d.deviceId = str(in, "DeviceId");
            d.lat = num(in, "latitude");
            d.lng = num(in, "longitude");
            r = result(0, 0, "Welcome " + d.fname);
            r.addProperty("driverId", d.id);
            r.addProperty("sessiontoken", token);
            r.addProperty("PubnubPublishKey", Base64.getEncoder().encodeToString(PUB_KEY.getBytes(StandardCharsets.UTF_8)));
            r.addProperty("PubnubSubscribeKey", Base64.getEncoder().encodeToString(SUB_KEY.getBytes(StandardCharsets.UTF_8)));
            r.addProperty("serverChannel", SERVER_CHANNEL);
            r.addProperty("PresenceChn", PRESENCE_CHANNEL);
            r.addProperty("chatChannel", CHAT_CHANNEL);
            r.addProperty("driverName", d.fname);
            r.addProperty("phone", d.phone);
            r.addProperty("profilePic", d.profilePic);
            r.addProperty("timer", "5");
        }
        return withStringFlags(r);
    }

    /** Accept (7) or reject (8) the offered order, or move the driver's order to 10, 11, 12 or 14. */
    private JsonObject orderStatus(Driver d, JsonObject in) {
        int status = in.get("status").getAsInt();
        String orderId = str(in, "orderid");
        if (status == 7 || status == 8) {
            if (d.offer == null || !d.offer.id().equals(orderId)) {
                return result(0, 1014, "This booking request has expired");
            }
            Order o = d.offer;
            d.offer = null;
            if (status == 8) {
                queue.add(o);
                return result(0, 1013, "Booking rejected");
            }
            d.current = o;
            o.data.addProperty("status", "7");
            o.data.addProperty("startedDate", gmt());
            return result(0, 1012, "Booking accepted");
        }
        Order o = d.current;
        if (o == null || !o.id().equals(orderId)) {
            return result(1, 49, "There is no such booking");
        }
        if (status == 11 && o.data.get("paymentType").getAsInt() == 1 && num(o.data, "total_amount") > o.cardLimit) {
            return result(0, 1010, "The customer's card was declined for " + str(o.data, "total_amount"));
        }
        o.data.addProperty("status", String.valueOf(status));
        if (status == 12) {
            o.data.addProperty("deliveredDate", gmt());
        } else if (status == 14) {
            o.data.addProperty("customerSign", str(in, "customerSign"));
            d.finished.add(o);
            d.current = null;
        }
        return result(0, 1004, "Order status updated");
    }

    private JsonObject cancel(Driver d, String cancelType) {
        if (d.current == null) {
            return result(1, 49, "There is no booking to cancel");
        }
        d.current.data.addProperty("status", "9");
        d.current.data.addProperty("cancelType", cancelType);
        d.current = null;
        return result(0, 42, "The booking is cancelled");
    }

    private JsonObject profile(Driver d) {
        String today = gmt().substring(0, 10);
        double earned = 0;
        for (Order o : d.finished) {
            if (str(o.data, "deliveredDate").startsWith(today)) {
                earned += num(o.data, "deliverycharge") + num(o.data, "tip_amount");
            }
        }
        JsonObject data = new JsonObject();
        data.addProperty("name", d.fname);
        data.addProperty("lname", d.lname);
        data.addProperty("email", d.email);
        data.addProperty("phone", d.phone);
        data.addProperty("profilePic", d.profilePic);
        data.addProperty("totalPastappots", String.valueOf(d.finished.size()));
        data.addProperty("lastapptamount", d.finished.isEmpty() ? "0"
                : str(d.finished.get(d.finished.size() - 1).data, "total_amount"));
        data.addProperty("todayDriverEarning", money(earned));
        JsonObject r = withStringFlags(result(0, 0, "Profile"));
        r.add("data", data);
        return r;
    }

    /** An offer not answered in time goes back to the waiting orders. */
    private void expireOffer(Driver d) {
        if (d.offer != null && System.currentTimeMillis() - d.offeredAt >= OFFER_MS) {
            queue.add(d.offer);
            d.offer = null;
        }
    }

    /** Offers the next waiting order on the driver's channel (a=21), once the driver listens on it. */
    private void offer(Driver d) {
        expireOffer(d);
        if (!d.wantsOffer || d.status != 3 || d.current != null || d.offer != null || queue.isEmpty()) {
            return;
        }
        d.wantsOffer = false;
        d.offer = queue.poll();
        d.offeredAt = System.currentTimeMillis();
        JsonObject o = d.offer.data, m = new JsonObject();
        m.addProperty("a", 21);
        m.addProperty("bid", str(o, "orderseqId"));
        m.addProperty("orderid", str(o, "orderId"));
        m.addProperty("storeName", str(o, "storeName"));
        m.addProperty("storeAddress", str(o, "storeaddress"));
        m.addProperty("address", str(o, "address1"));
        m.addProperty("totalAmount", str(o, "total_amount"));
        m.addProperty("userId", str(o, "userId"));
        publish(d.id, m, "server");
    }

    /** Subtotal from the items and their add-ons, total with the charges. */
    private static void price(JsonObject o) {
        double subtotal = 0;
        for (JsonElement e : o.getAsJsonArray("menu")) {
            JsonObject item = e.getAsJsonObject();
            double unit = num(item, "PortionPrice");
            if (item.has("AddOns")) {
                for (JsonElement addOn : item.getAsJsonArray("AddOns")) {
                    unit += num(addOn.getAsJsonObject(), "Price");
                }
            }
            subtotal += num(item, "PortionQuantity") * unit;
        }
        double delivery = "1".equals(str(o, "freeDeliveryflag")) ? 0 : num(o, "deliverycharge");
        o.addProperty("subtotal_amount", money(subtotal));
        o.addProperty("total_amount", money(subtotal + delivery + num(o, "servicecharge") + num(o, "tip_amount")
                + num(o, "tax_amount")));
    }

    // ---------------------------------------------------------------- PubNub

    private Reply pubnubPublish(String[] seg, Map<String, String> query) {
        if (!PUB_KEY.equals(seg[1]) || !SUB_KEY.equals(seg[2])) {
            return json(400, new JsonParser().parse("[0,\"Invalid Key\",\"0\"]"));
        }
        long timetoken = publish(decode(seg[4]), new JsonParser().parse(decode(seg[6])), query.get("uuid"));
        JsonArray sent = new JsonArray();
        sent.add(1);
        sent.add("Sent");
        sent.add(String.valueOf(timetoken));
        return json(200, sent);
    }

    private long publish(String channel, JsonElement payload, String publisher) {
        Message m = new Message();
        m.timetoken = nextTimetoken();
        m.channel = channel;
        m.payload = payload;
        m.publisher = publisher;
        channels.computeIfAbsent(channel, c -> new ArrayList<>()).add(m);
        received(channel, payload);
        notifyAll();
        return m.timetoken;
    }

    /** Keeps chat messages for the history; the customer's cancel, unassign and approval change the order. */
    private void received(String channel, JsonElement payload) {
        if (!payload.isJsonObject()) {
            return;
        }
        JsonObject m = payload.getAsJsonObject();
        Driver d = drivers.get(channel);
        String action = str(m, "a");
        if (channel.equals(CHAT_CHANNEL) || d != null && action.equals("27")) {
            chats.computeIfAbsent(str(m, "bid"), b -> new JsonArray()).add(m);
        }
        if (d == null || d.current == null) {
            return;
        }
        Order o = d.current;
        String ref = m.has("orderid") ? str(m, "orderid") : str(m, "bid");
        if (!ref.equals(o.id()) && !ref.equals(str(o.data, "orderseqId"))) {
            return;
        }
        if (action.equals("23")) {          // cancelled by the customer
            o.data.addProperty("status", "9");
            d.current = null;
        } else if (action.equals("25")) {   // unassigned: the order waits for a driver again
            o.data.addProperty("status", "1");
            queue.add(o);
            d.current = null;
        } else if (action.equals("26")) {   // the customer approved the driver's edit
            o.data.addProperty("editapprove", "1");
        }
    }

    private Reply subscribe(String[] seg, Map<String, String> query) throws InterruptedException {
        if (!SUB_KEY.equals(seg[2])) {
            return json(400, result(1, 400, "Invalid Subscribe Key"));
        }
        List<String> names = Arrays.asList(decode(seg[3]).split(","));
        long since = query.getOrDefault("tt", "0").equals("0") ? 0 : Long.parseLong(query.get("tt"));
        long handshake = since == 0 ? nextTimetoken() : 0;
        updatePresence();
        for (String name : names) {
            if (!name.endsWith("-pnpres")) {
                seen(name, query.get("uuid"), query.get("heartbeat"));
            }
        }
        for (Driver d : drivers.values()) {
            if (names.contains(d.id)) {
                offer(d);
            }
        }
        List<Message> found = new ArrayList<>();
        // PubNub's servers hold an empty subscribe call open for several minutes before answering;
        // this stub answers with no messages once POLL_MS has passed, or at once after stop().
        long end = System.currentTimeMillis() + POLL_MS;
        while (since != 0 && !stopped) {
            for (String name : names) {
                for (Message m : channels.getOrDefault(name, new ArrayList<>())) {
                    if (m.timetoken > since) {
                        found.add(m);
                    }
                }
            }
            long left = end - System.currentTimeMillis();
            if (!found.isEmpty() || left <= 0) {
                break;
            }
            wait(left);
        }
        found.sort((a, b) -> Long.compare(a.timetoken, b.timetoken));
        JsonArray messages = new JsonArray();
        for (Message m : found) {
            JsonObject meta = new JsonObject(), env = new JsonObject();
            meta.addProperty("t", String.valueOf(m.timetoken));
            meta.addProperty("r", 1);
            env.addProperty("a", "1");
            env.addProperty("b", m.channel);
            env.addProperty("c", m.channel);
            env.add("d", m.payload);
            env.addProperty("f", 0);
            env.addProperty("i", m.publisher);
            env.addProperty("k", SUB_KEY);
            env.add("p", meta);
            messages.add(env);
        }
        JsonObject t = new JsonObject(), reply = new JsonObject();
        t.addProperty("t", String.valueOf(since == 0 ? handshake : found.isEmpty() ? since
                : found.get(found.size() - 1).timetoken));
        t.addProperty("r", 1);
        reply.add("t", t);
        reply.add("m", messages);
        return json(200, reply);
    }

    private Reply heartbeatOrLeave(String[] seg, Map<String, String> query) {
        if (!SUB_KEY.equals(seg[3])) {
            return json(400, result(1, 400, "Invalid Subscribe Key"));
        }
        updatePresence();
        String uuid = query.get("uuid");
        for (String name : decode(seg[5]).split(",")) {
            if (seg[6].equals("heartbeat")) {
                seen(name, uuid, query.get("heartbeat"));
            } else if (presence.containsKey(name) && presence.get(name).remove(uuid) != null) {
                presenceEvent(name, "leave", uuid);
            }
        }
        JsonObject r = new JsonObject();
        r.addProperty("status", 200);
        r.addProperty("message", "OK");
        r.addProperty("service", "Presence");
        return json(200, r);
    }

    private void seen(String channel, String uuid, String heartbeat) {
        long timeout = 1000 * (heartbeat == null || heartbeat.isEmpty() ? 300 : Long.parseLong(heartbeat));
        Map<String, long[]> here = presence.computeIfAbsent(channel, c -> new HashMap<>());
        if (here.put(uuid, new long[]{System.currentTimeMillis(), timeout}) == null) {
            presenceEvent(channel, "join", uuid);
        }
    }

    /** A client that neither subscribed nor sent a heartbeat within its timeout has timed out. */
    private void updatePresence() {
        for (Map.Entry<String, Map<String, long[]>> channel : presence.entrySet()) {
            Iterator<Map.Entry<String, long[]>> it = channel.getValue().entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, long[]> client = it.next();
                if (System.currentTimeMillis() - client.getValue()[0] > client.getValue()[1]) {
                    it.remove();
                    presenceEvent(channel.getKey(), "timeout", client.getKey());
                }
            }
        }
    }

    private void presenceEvent(String channel, String action, String uuid) {
        JsonObject e = new JsonObject();
        e.addProperty("action", action);
        e.addProperty("uuid", uuid);
        e.addProperty("timestamp", System.currentTimeMillis() / 1000);
        e.addProperty("occupancy", presence.get(channel).size());
        publish(channel + "-pnpres", e, null);
    }

    private long nextTimetoken() {
        lastTimetoken = Math.max(lastTimetoken + 1, System.currentTimeMillis() * 10000);
        return lastTimetoken;
    }

    // ---------------------------------------------------------------- S3 and Distance Matrix

    private Reply s3(HttpExchange ex, String key, byte[] body) {
        // Any PUT or GET is served without checking the request's signature or credentials,
        // whereas S3 rejects unsigned requests to a private bucket with 403.
        if (ex.getRequestMethod().equals("PUT")) {
            objects.put(key, body);
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            // With no Content-Type header, S3 stores the object as binary/octet-stream, not
            // application/octet-stream as this stub does.
            objectTypes.put(key, type == null ? "application/octet-stream" : type);
            try {
                byte[] md5 = MessageDigest.getInstance("MD5").digest(body);
                ex.getResponseHeaders().set("ETag", "\"" + String.format("%032x", new BigInteger(1, md5)) + "\"");
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
            return new Reply(200, "application/xml", new byte[0]);
        }
        if (!objects.containsKey(key)) {
            return new Reply(404, "application/xml", ("<Error><Code>NoSuchKey</Code><Key>" + key
                    + "</Key></Error>").getBytes(StandardCharsets.UTF_8));
        }
        return new Reply(200, objectTypes.get(key), objects.get(key));
    }

    /** Each origin to each destination by great-circle distance, the duration at 30 km/h. */
    private Reply distanceMatrix(String origins, String destinations) {
        JsonObject r = new JsonObject();
        JsonArray rows = new JsonArray(), originList = new JsonArray(), destinationList = new JsonArray();
        for (String d : destinations.split("\\|")) {
            destinationList.add(d);
        }
        for (String o : origins.split("\\|")) {
            // The origins and destinations are echoed as the coordinate strings the app sent,
            // while Google's Distance Matrix fills origin_addresses and destination_addresses with
            // addresses looked up for those points.
            originList.add(o);
            JsonArray elements = new JsonArray();
            for (String d : destinations.split("\\|")) {
                String[] from = o.split(","), to = d.split(",");
                double lat1 = Math.toRadians(Double.parseDouble(from[0])), lat2 = Math.toRadians(Double.parseDouble(to[0]));
                double dLat = lat2 - lat1, dLng = Math.toRadians(Double.parseDouble(to[1]) - Double.parseDouble(from[1]));
                double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLng / 2), 2);
                // Google's Distance Matrix measures distance and time along the road route and
                // needs an API key; this stub takes the straight great-circle distance on a
                // 6371008.8 m sphere and ignores any key. For example, two points 0.01° of
                // latitude apart give about 1112 m ("1.1 km"), and 1112 / 8.33 gives 133 s.
                long meters = Math.round(2 * 6371008.8 * Math.asin(Math.sqrt(h)));
                long seconds = Math.round(meters / (30 / 3.6));
                JsonObject element = new JsonObject(), distance = new JsonObject(), duration = new JsonObject();
                distance.addProperty("text", meters >= 1000 ? String.format(Locale.US, "%.1f km", meters / 1000.0)
                        : meters + " m");
                distance.addProperty("value", meters);
                // The duration is always written in minutes with the plural "mins", even for 1
                // minute or for several hours, unlike Google, which writes "1 min" and "1 hour 5
                // mins".
                duration.addProperty("text", Math.max(1, Math.round(seconds / 60.0)) + " mins");
                duration.addProperty("value", seconds);
                element.add("distance", distance);
                element.add("duration", duration);
                element.addProperty("status", "OK");
                elements.add(element);
            }
            JsonObject row = new JsonObject();
            row.add("elements", elements);
            rows.add(row);
        }
        r.add("destination_addresses", destinationList);
        r.add("origin_addresses", originList);
        r.add("rows", rows);
        r.addProperty("status", "OK");
        return json(200, r);
    }

    // ---------------------------------------------------------------- helpers

    private Driver byEmail(String email) {
        for (Driver d : drivers.values()) {
            if (d.email.equalsIgnoreCase(email)) {
                return d;
            }
        }
        return null;
    }

    private Driver byPhone(String phone) {
        for (Driver d : drivers.values()) {
            if (d.phone.equals(phone)) {
                return d;
            }
        }
        return null;
    }

    private static JsonObject result(int errFlag, int errNum, String errMsg) {
        JsonObject r = new JsonObject();
        r.addProperty("errFlag", errFlag);
        r.addProperty("errNum", errNum);
        r.addProperty("errMsg", errMsg);
        return r;
    }

    /** LoginResponse and ProfileDetailResponse read errFlag and errNum as Strings. */
    private static JsonObject withStringFlags(JsonObject r) {
        r.addProperty("errFlag", str(r, "errFlag"));
        r.addProperty("errNum", str(r, "errNum"));
        return r;
    }

    private static Reply json(int code, JsonElement body) {
        return new Reply(code, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    /** A number the app sends or keeps as text; "", "NA" and missing count as 0. */
    private static double num(JsonObject o, String key) {
        try {
            return Double.parseDouble(str(o, key));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String money(double amount) {
        return String.format(Locale.US, "%.2f", amount);
    }

    private static String decode(String s) {
        return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    /** The server's clock in GMT, formatted as the app formats its times. */
    private static String gmt() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(new Date());
    }
}
