// Stand-in for the tracking server (it also commands the trackers, so it can't be had here): the
// REST API of core.API, the live WebSocket and the directions service, on one port of this
// machine, with its state in memory. Every answer is computed from what it was sent; the tracker
// side (report, event), the support desk (reply) and the SMS gateway (receiveSms) are methods for
// tests and the start command.
package ir.selnora.stub;

import com.google.gson.Gson;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

public class TrackingServer extends Dispatcher {
    private static final Gson gson = new Gson();
    private static final String[] PM_KEYS = {"oil", "gearoil", "brakeoil", "airfilter", "oilfilter", "gasfilter", "timingbelt",
            "brakepad", "tirechange", "tireswap", "antifreeze", "hull", "thirdparty", "guarantee"};
    private final MockWebServer http = new MockWebServer();
    private final SecureRandom random = new SecureRandom();
    private final List<String> instanceIds;
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, Device> devices = new LinkedHashMap<>();
    private final Map<Integer, Ticket> tickets = new LinkedHashMap<>();
    private final List<Socket> sockets = new CopyOnWriteArrayList<>();
    private int nextId = 1;

    static class User { String userid, name = "", apikey; boolean agreed; Set<Integer> unread = new HashSet<>(); }
    static class Socket { WebSocket ws; String userid; String imei; }
    static class Ticket { int ticketid; String owner, subject, body, type, receiverid, ticketstatus = "open", status = "read"; long lastupdate; List<Map<String, Object>> messages = new ArrayList<>(); }
    static class Device {
        String imei, serial, simphone, name, model = "B9", needguarantee = "true", master;
        int planexpirationtime;
        List<String> users = new ArrayList<>();
        Map<String, Object> config = new LinkedHashMap<>(), notifs = new LinkedHashMap<>();
        List<Map<String, Object>> positions = new ArrayList<>(), events = new ArrayList<>(), geofences = new ArrayList<>(), pms = new ArrayList<>();
        Map<String, Map<String, Object>> pmconfigs = new LinkedHashMap<>();
        Map<String, Long> commands = new HashMap<>();
        boolean protection;
        double odometer;
    }

    /** A server of one instance, "00001". */
    public TrackingServer() {
        this("00001");
    }

    /** A server hosting these instances; a phone signs in to any of them. */
    public TrackingServer(String... instanceIds) {
        this.instanceIds = List.of(instanceIds);
        http.setDispatcher(this);
    }

    public synchronized TrackingServer start(int port) throws IOException {
        http.start(port);
        return this;
    }

    public String url() {
        return http.url("/").toString();
    }

    public void stop() throws IOException {
        for (Socket s : sockets)
            s.ws.close(1001, "shutdown");
        http.shutdown();
    }

    public static void main(String[] args) throws IOException {
        TrackingServer server = new TrackingServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("tracking server stand-in at " + server.url());
    }

    // ---- the sides of the stand-in that are not the app ----

    /** The code last "sent" by SMS to a phone ("98 9121234567"). */
    public synchronized String lastCode(String phone) {
        return codes.get(phone);
    }

    /** A tracker's position report; it is pushed to the sockets tracking the device. */
    public synchronized Map<String, Object> report(String imei, double lat, double lon, int speed, float course, float voltage, int doorstatus, int enginestatus) {
        Device d = devices.get(imei);
        Map<String, Object> last = d.positions.isEmpty() ? null : d.positions.get(d.positions.size() - 1);
        Map<String, Object> p = new LinkedHashMap<>();
        long now = System.currentTimeMillis() / 1000;
        if (last != null)
            d.odometer += distance((double) last.get("latitude"), (double) last.get("longitude"), lat, lon);
        p.put("positionid", (long) nextId++);
        p.put("imei", imei);
        p.put("fixtime", now);
        p.put("valid", true);
        p.put("latitude", lat);
        p.put("longitude", lon);
        p.put("speed", speed);
        p.put("distance", (int) d.odometer);
        p.put("course", course);
        p.put("address", "");
        p.put("voltage", voltage);
        p.put("enginestatus", enginestatus);
        p.put("doorstatus", doorstatus);
        p.put("gsm", 4);
        p.put("gps", 4);
        Object maxspeed = d.notifs.get("maxspeed");
        p.put("overspeed", maxspeed != null && speed > ((Number) maxspeed).doubleValue());
        p.put("geofence", insideGeofence(d, lat, lon));
        p.put("protectionmode", d.protection);
        d.positions.add(p);
        pushPosition(d);
        return p;
    }

    /** A tracker's event, stored with its last position and pushed as lastevent; null attributes are sent as none. */
    public synchronized void event(String imei, String type, Map<String, Object> attributes) {
        Device d = devices.get(imei);
        Map<String, Object> last = d.positions.isEmpty() ? Map.of() : d.positions.get(d.positions.size() - 1);
        Map<String, Object> e = new LinkedHashMap<>();
        e.put("eventid", (long) nextId++);
        e.put("imei", imei);
        e.put("positionid", last.getOrDefault("positionid", 0L));
        e.put("time", System.currentTimeMillis() / 1000);
        e.put("servertime", e.get("time"));
        e.put("type", type);
        e.put("latitude", last.getOrDefault("latitude", 0.0));
        e.put("longitude", last.getOrDefault("longitude", 0.0));
        e.put("attributes", attributes);
        d.events.add(e);
        push(imei, null, "lastevent", e);
    }

    /** The tracker's protection mode changed. */
    public synchronized void protectionMode(String imei, boolean on) {
        devices.get(imei).protection = on;
        push(imei, null, "protectionmode", Map.of("key", imei, "value", String.valueOf(on)));
    }

    /** The support desk answers a ticket; the owner gets it live. */
    public synchronized void reply(int ticketid, String body) {
        Ticket t = tickets.get(ticketid);
        Map<String, Object> m = message(t, instanceIds.get(0) + "admin", body);
        m.put("status", "unread");
        t.status = "unread";
        users.get(t.owner).unread.add(ticketid);
        pushUser(t.owner, "lastmessage", m);
    }

    /**
     * An SMS that reaches the server's SMS number from a user's phone: a command
     * "<serial> <command>" for a device of the sender, else the power cut agreement. Returns the
     * SMS sent back, the position for getgps, or null.
     */
    public synchronized String receiveSms(String fromPhone, String text) {
        for (User u : users.values()) {
            if (!phoneOf(u.userid).replaceAll("[^0-9]", "").equals(fromPhone.replaceAll("[^0-9]", "")))
                continue;
            String[] parts = text.split(" ", 2);
            Device d = parts.length == 2 ? devices.get(imeiOf(parts[0])) : null;
            if (d == null) {
                u.agreed = true;
            } else if (d.users.contains(u.userid) && parts[1].equals("getgps") && !d.positions.isEmpty()) {
                Map<String, Object> p = d.positions.get(d.positions.size() - 1);
                return gson.toJson(Map.of("lat", p.get("latitude"), "lon", p.get("longitude"), "fixtime", p.get("fixtime"), "speed", p.get("speed"), "course", p.get("course"), "distance", p.get("distance")));
            } else if (d.users.contains(u.userid) && u.agreed) {
                runCommand(d, parts[1]);
            }
        }
        return null;
    }

    /** The server drops every live socket, as on a restart. */
    public void dropSockets() {
        for (Socket s : sockets)
            s.ws.close(1001, "restart");
    }

    /** The commands a device was sent, newest last. */
    public synchronized List<String> commands(String imei) {
        return new ArrayList<>(devices.get(imei).commands.keySet());
    }

    /** Whether a live socket tracks the device. */
    public synchronized boolean tracked(String imei) {
        for (Socket s : sockets)
            if (imei.equals(s.imei))
                return true;
        return false;
    }

    public synchronized String imeiOf(String serial) {
        for (Device d : devices.values())
            if (d.serial.equals(serial))
                return d.imei;
        return null;
    }

    // ---- HTTP ----

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        String path = request.getRequestUrl().encodedPath().substring(1);
        Map<String, String> q = new HashMap<>();
        for (String name : request.getRequestUrl().queryParameterNames())
            q.put(name, request.getRequestUrl().queryParameter(name));
        if ("POST".equals(request.getMethod()))
            for (String pair : request.getBody().readUtf8().split("&"))
                if (pair.contains("="))
                    q.put(decode(pair.substring(0, pair.indexOf('='))), decode(pair.substring(pair.indexOf('=') + 1)));
        synchronized (this) {
            try {
                if (path.equals("socket"))
                    return socket(q);
                // Directions are answered without looking for any API key, unlike the Google
                // Directions service, which refuses a request that has none.
                if (path.equals("maps/api/directions/json"))
                    return json(200, Directions.route(q.get("origin"), q.get("destination"), q.get("mode")));
                User me = users.get(request.getHeader("userid"));
                if (me != null && !me.apikey.equals(request.getHeader("apikey")))
                    me = null;
                return handle(path, q, me);
            } catch (RuntimeException e) {
                e.printStackTrace();
                return new MockResponse().setResponseCode(400);
            }
        }
    }

    private MockResponse handle(String path, Map<String, String> q, User me) {
        switch (path) {
            case "":
                return new MockResponse().setBody("ok");
            case "verifyPhone": {
                if (!q.get("phone").matches("[1-9][0-9]{0,2} [1-9][0-9]{6,11}"))
                    return new MockResponse().setResponseCode(400);
                String code = String.format(java.util.Locale.ROOT, "%05d", random.nextInt(100000));
                codes.put(q.get("phone"), code);
                System.out.println("SMS to " + q.get("phone") + ": code " + code);
                return new MockResponse().setResponseCode(204);
            }
            case "getInstances": {
                if (!q.get("code").equals(codes.get(q.get("phone"))))
                    return new MockResponse().setResponseCode(400);
                List<Map<String, Object>> list = new ArrayList<>();
                for (String id : instanceIds)
                    list.add(instance(id));
                return json(200, list);
            }
            case "loginByCode": {
                String userid = q.get("userid");
                if (!q.get("code").equals(codes.get(phoneOf(userid))))
                    return new MockResponse().setResponseCode(400);
                codes.remove(phoneOf(userid));
                User u = user(userid);
                u.apikey = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
                return json(200, verify(u));
            }
            case "loginByKey": {
                User u = users.get(q.get("userid"));
                if (u == null || u.apikey == null || !u.apikey.equals(q.get("apikey")))
                    return new MockResponse().setStatus("HTTP/1.1 400 INVALID_APIKEY");
                return json(200, verify(u));
            }
            case "initDevice": {
                String serial = q.get("serial");
                if (!serial.matches("[0-9]{8}|[0-9]{10}") || imeiOf(serial) != null)
                    return new MockResponse().setResponseCode(400);
                Device d = new Device();
                d.serial = serial;
                d.imei = String.format(java.util.Locale.ROOT, "%015d", Long.parseLong(serial));
                d.name = "Vehicle " + serial;
                d.simphone = q.get("simphone");
                d.master = user(q.get("master")).userid;
                d.users.add(d.master);
                d.planexpirationtime = (int) (System.currentTimeMillis() / 1000) + 365 * 86400;
                d.config.put("phonenumber", d.simphone);
                d.config.put("datasendmode", "max");
                d.config.put("name", d.name);
                for (String key : new String[]{"alarmburglar", "batterydisconnected", "duepms", "engineoff", "engineon", "geofenceenter",
                        "geofenceexit", "idling", "lowvoltage", "overspeed", "towing", "unplug", "greendriving"})
                    d.notifs.put(key, "true");
                d.notifs.put("maxspeed", 120);
                d.notifs.put("minvoltage", 11500);
                devices.put(d.imei, d);
                return new MockResponse().setResponseCode(204);
            }
        }
        if (me == null)
            return new MockResponse().setResponseCode(401);
        Device d = q.containsKey("imei") ? devices.get(q.get("imei")) : null;
        if (q.containsKey("imei") && (d == null || !d.users.contains(me.userid)))
            return new MockResponse().setResponseCode(403);
        switch (path) {
            case "getDevices":
                return json(200, verify(me));
            case "updateUser":
                me.name = q.get("name");
                return new MockResponse().setResponseCode(204);
            case "setGuarantee":
                if (!d.master.equals(me.userid))
                    return new MockResponse().setResponseCode(403);
                d.needguarantee = "false";
                return new MockResponse().setResponseCode(204);
            case "getLastPosition":
                if (d.positions.isEmpty())
                    return new MockResponse().setResponseCode(404);
                return json(200, position(d, d.positions.get(d.positions.size() - 1), me));
            case "getPositions":
                return json(200, Map.of("positions", range(d.positions, "fixtime", q)));
            case "getEvents":
                return json(200, range(d.events, "time", q));
            case "getEventsLazy": {
                List<Map<String, Object>> before = new ArrayList<>();
                for (Map<String, Object> e : d.events)
                    if ((long) e.get("time") <= Long.parseLong(q.get("before")))
                        before.add(0, e);
                int from = Math.min(before.size(), Integer.parseInt(q.get("offset")));
                return json(200, before.subList(from, Math.min(before.size(), from + Integer.parseInt(q.get("limit")))));
            }
            case "getStopsReport":
                return json(200, Reports.stops(range(d.positions, "fixtime", q)));
            case "getSummaryReport":
                return json(200, Reports.summary(range(d.positions, "fixtime", q)));
            case "getDailySpeed":
            case "getDailyVoltage": {
                List<Map<String, Object>> values = new ArrayList<>();
                long dayStart = System.currentTimeMillis() / 1000 - 86400;
                for (Map<String, Object> p : d.positions)
                    if ((long) p.get("fixtime") >= dayStart)
                        values.add(Map.of("key", String.valueOf(p.get("fixtime")), "value", String.valueOf(p.get(path.equals("getDailySpeed") ? "speed" : "voltage"))));
                return json(200, values);
            }
            case "checkPowerCommand": {
                if (!me.agreed)
                    return json(400, Map.of("message", "NEED_AGREEMENT"));
                Long sent = d.commands.get(q.get("state").equals("poweron") ? "poweron" : "poweroff");
                return json(200, sent != null && System.currentTimeMillis() - sent < 10 * 60 * 1000);
            }
            case "addCommand":
                if (!me.agreed)
                    return json(400, Map.of("message", "NEED_AGREEMENT"));
                runCommand(d, q.get("command"));
                return new MockResponse().setResponseCode(204);
            case "getDeviceConfig":
                return json(200, Map.of("config", d.config));
            case "setDeviceConfig": {
                for (String key : new String[]{"name", "brand", "type", "color", "email", "phonenumber", "plateid", "datasendmode"})
                    if (q.containsKey(key))
                        d.config.put(key, q.get(key));
                if (!q.get("name").equals(d.name)) {
                    d.name = q.get("name");
                    pushDevice(d, "devicename", Map.of("key", d.imei, "value", d.name));
                }
                return new MockResponse().setResponseCode(204);
            }
            case "getDeviceNotifs":
                return json(200, Map.of("notifs", d.notifs));
            case "setDeviceNotifs":
                for (String key : d.notifs.keySet().toArray(new String[0]))
                    d.notifs.put(key, key.equals("maxspeed") || key.equals("minvoltage") ? (Object) Double.parseDouble(q.get(key)) : q.get(key));
                return new MockResponse().setResponseCode(204);
            case "getGeofences":
                return json(200, d.geofences);
            case "setGeofence": {
                Map<String, Object> g = null;
                for (Map<String, Object> each : d.geofences)
                    if (each.get("geofenceid").equals(Integer.parseInt(q.get("geofenceid"))))
                        g = each;
                if (g == null) {
                    g = new LinkedHashMap<>();
                    g.put("geofenceid", nextId++);
                    d.geofences.add(g);
                }
                g.put("imei", d.imei);
                g.put("name", q.get("name"));
                g.put("latitude", Double.parseDouble(q.get("latitude")));
                g.put("longitude", Double.parseDouble(q.get("longitude")));
                g.put("radius", Integer.parseInt(q.get("radius")));
                return json(200, g);
            }
            case "deleteGeofence":
                for (Device each : devices.values())
                    if (each.users.contains(me.userid))
                        each.geofences.removeIf(g -> g.get("geofenceid").equals(Integer.parseInt(q.get("geofenceid"))));
                return new MockResponse().setResponseCode(204);
            case "getUsers": {
                List<Map<String, Object>> list = new ArrayList<>();
                for (String id : d.users)
                    list.add(Map.of("userid", id, "name", users.get(id).name, "ismaster", id.equals(d.master)));
                return json(200, Map.of("users", list));
            }
            case "setMaster": {
                String to = q.get("userid");
                if (!d.master.equals(me.userid) || !d.users.contains(to))
                    return new MockResponse().setResponseCode(403);
                d.master = to;
                // true: the old master hands the vehicle in and leaves it
                if (Boolean.parseBoolean(q.get("flag")))
                    d.users.remove(me.userid);
                // the users hear of it once the answer is out
                CompletableFuture.delayedExecutor(200, TimeUnit.MILLISECONDS).execute(() -> {
                    synchronized (this) {
                        pushDevice(d, "devicemaster", Map.of("key", d.imei, "value", to));
                    }
                });
                return new MockResponse().setResponseCode(204);
            }
            case "addUserToGroup": {
                if (!d.master.equals(me.userid))
                    return new MockResponse().setResponseCode(403);
                User u = user(q.get("userid"));
                if (!d.users.contains(u.userid))
                    d.users.add(u.userid);
                return json(200, Map.of());
            }
            case "removeUserFromGroup": {
                String who = q.get("userid");
                if (!(d.master.equals(me.userid) || who.equals(me.userid)) || who.equals(d.master) || !d.users.remove(who))
                    return new MockResponse().setResponseCode(403);
                pushUser(who, "removedeviceuser", Map.of("key", d.imei, "value", who));
                return new MockResponse().setResponseCode(204);
            }
            case "addPms":
                for (String key : q.get("pmkeys").split(";"))
                    if (List.of(PM_KEYS).contains(key) && !d.pmconfigs.containsKey(key))
                        d.pmconfigs.put(key, pmconfig(d, key, 0, 0));
                pushPosition(d);
                return new MockResponse().setResponseCode(204);
            case "setPmConfig": {
                if (!d.pmconfigs.containsKey(q.get("pmkey")))
                    return new MockResponse().setResponseCode(404);
                d.pmconfigs.put(q.get("pmkey"), pmconfig(d, q.get("pmkey"), Integer.parseInt(q.get("timethreshold")), Integer.parseInt(q.get("odometerthreshold"))));
                d.pms.add(Map.of("pmid", nextId++, "imei", d.imei, "time", System.currentTimeMillis() / 1000, "userid", me.userid, "pmkey", q.get("pmkey")));
                pushPosition(d);
                return new MockResponse().setResponseCode(204);
            }
            case "deletePmConfig":
                if (!d.master.equals(me.userid) || d.pmconfigs.remove(q.get("pmkey")) == null)
                    return new MockResponse().setResponseCode(403);
                return new MockResponse().setResponseCode(204);
            case "getPm": {
                List<Map<String, Object>> list = new ArrayList<>();
                for (Map<String, Object> pm : d.pms)
                    if (pm.get("pmkey").equals(q.get("pmkey")) && (long) pm.get("time") >= Long.parseLong(q.get("from")))
                        list.add(pm);
                return json(200, list);
            }
            case "getTickets": {
                List<Map<String, Object>> list = new ArrayList<>();
                for (Ticket t : tickets.values())
                    if (t.owner.equals(me.userid))
                        list.add(ticket(t));
                Collections.reverse(list);
                int from = Math.min(list.size(), Integer.parseInt(q.get("offset")));
                return json(200, Map.of("tickets", list.subList(from, Math.min(list.size(), from + Integer.parseInt(q.get("limit"))))));
            }
            case "createTicket": {
                if (q.get("subject").trim().isEmpty() || q.get("body").trim().isEmpty())
                    return new MockResponse().setResponseCode(400);
                Ticket t = new Ticket();
                t.ticketid = nextId++;
                t.owner = me.userid;
                t.subject = q.get("subject");
                t.body = q.get("body");
                t.type = q.get("type");
                t.receiverid = q.get("receiverid");
                tickets.put(t.ticketid, t);
                message(t, me.userid, t.body);
                return json(200, Map.of("ticketid", t.ticketid));
            }
            case "getMessages": {
                Ticket t = tickets.get(Integer.parseInt(q.get("ticketid")));
                if (t == null || !t.owner.equals(me.userid))
                    return new MockResponse().setResponseCode(404);
                t.status = "read";
                me.unread.remove(t.ticketid);
                return json(200, t.messages);
            }
            case "sendMessage": {
                Ticket t = tickets.get(Integer.parseInt(q.get("ticketid")));
                if (t == null || !t.owner.equals(me.userid) || q.get("body").trim().isEmpty())
                    return new MockResponse().setResponseCode(400);
                message(t, me.userid, q.get("body"));
                return new MockResponse().setResponseCode(204);
            }
            case "getAddress":
                for (Device each : devices.values())
                    if (each.users.contains(me.userid))
                        for (Map<String, Object> p : each.positions)
                            if (p.get("positionid").equals(Long.parseLong(q.get("positionid")))) {
                                p.put("address", String.format(java.util.Locale.US, "%.5f, %.5f", p.get("latitude"), p.get("longitude")));
                                return json(200, Map.of("address", p.get("address")));
                            }
                return new MockResponse().setResponseCode(404);
        }
        return new MockResponse().setResponseCode(404);
    }

    // ---- WebSocket ----

    private MockResponse socket(Map<String, String> q) {
        final User u = users.get(q.getOrDefault("userid", "").replace("$", " "));
        if (u == null || u.apikey == null || !u.apikey.equals(q.get("password")))
            return new MockResponse().setResponseCode(401);
        final Socket s = new Socket();
        s.userid = u.userid;
        return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override
            public void onOpen(WebSocket ws, Response response) {
                s.ws = ws;
                sockets.add(s);
                synchronized (TrackingServer.this) {
                    if (!u.unread.isEmpty())
                        ws.send(gson.toJson(Map.of("unreadcount", List.of(String.valueOf(u.unread.size())))));
                }
            }

            @Override
            public void onMessage(WebSocket ws, String text) {
                synchronized (TrackingServer.this) {
                    if (text.equals("ping")) {
                        ws.send("pong");
                    } else if (text.startsWith("track:")) {
                        s.imei = devices.containsKey(text.substring(6)) ? text.substring(6) : null;
                    } else if (text.equals("userstatus") && s.imei != null) {
                        Device d = devices.get(s.imei);
                        String status = !d.users.contains(s.userid) ? "denied" : d.master.equals(s.userid) ? "master" : "user";
                        ws.send(gson.toJson(Map.of("userstatus", List.of(Map.of("key", s.imei, "value", status)))));
                    }
                }
            }

            @Override
            public void onClosing(WebSocket ws, int code, String reason) {
                ws.close(code, null);
            }

            @Override
            public void onClosed(WebSocket ws, int code, String reason) {
                sockets.remove(s);
            }

            @Override
            public void onFailure(WebSocket ws, Throwable t, Response response) {
                sockets.remove(s);
            }
        });
    }

    /** To the users' sockets tracking the device, or, with a user id, to that user's sockets tracking it. */
    private void push(String imei, String userid, String type, Object value) {
        for (Socket s : sockets)
            if (imei.equals(s.imei) && devices.get(imei).users.contains(s.userid) && (userid == null || userid.equals(s.userid)))
                s.ws.send(gson.toJson(Map.of(type, List.of(value))));
    }

    private void pushUser(String userid, String type, Object value) {
        for (Socket s : sockets)
            if (userid.equals(s.userid))
                s.ws.send(gson.toJson(Map.of(type, List.of(value))));
    }

    /** To the device's users: one who has left it (a master who handed it in) is not told. */
    private void pushDevice(Device d, String type, Object value) {
        for (Socket s : sockets)
            if (d.users.contains(s.userid))
                s.ws.send(gson.toJson(Map.of(type, List.of(value))));
    }

    private void pushPosition(Device d) {
        if (d.positions.isEmpty())
            return;
        for (Socket s : sockets)
            if (d.imei.equals(s.imei) && d.users.contains(s.userid))
                s.ws.send(gson.toJson(Map.of("lastposition", List.of(position(d, d.positions.get(d.positions.size() - 1), users.get(s.userid))))));
    }

    // ---- state helpers ----

    private void runCommand(Device d, String command) {
        d.commands.remove(command);
        d.commands.put(command.equals("forcepoweroff") ? "poweroff" : command, System.currentTimeMillis());
        if (command.equals("poweroff") || command.equals("forcepoweroff"))
            event(d.imei, "powerOff", null);
        else if (command.equals("poweron"))
            event(d.imei, "powerOn", null);
    }

    private String instanceOf(String userid) {
        for (String id : instanceIds)
            if (userid.startsWith(id))
                return id;
        return null;
    }

    private String phoneOf(String userid) {
        String instance = instanceOf(userid);
        return instance == null ? userid : userid.substring(instance.length());
    }

    /** The user with this id; an id without an instance prefix belongs to the first instance. */
    private User user(String userid) {
        String id = instanceOf(userid) == null ? instanceIds.get(0) + userid : userid;
        User u = users.get(id);
        if (u == null) {
            u = new User();
            u.userid = id;
            users.put(id, u);
        }
        return u;
    }

    private Map<String, Object> instance(String id) {
        Map<String, Object> i = new LinkedHashMap<>();
        String host = http.getHostName() + ":" + http.getPort();
        i.put("instanceid", id);
        i.put("enname", "Selnora " + id);
        i.put("faname", "سلنورا " + id);
        i.put("help_address", "http://" + host + "/help/" + id + "/");
        i.put("socket_address", "ws://" + host + "/socket");
        i.put("sms_number", "+98300" + id);
        i.put("contactus", "telephone: +98 21 0000 " + id + "|email: support@" + http.getHostName());
        return i;
    }

    private Map<String, Object> verify(User u) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Device d : devices.values())
            if (d.users.contains(u.userid)) {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("imei", d.imei);
                m.put("name", d.name);
                m.put("serial", d.serial);
                m.put("model", d.model);
                m.put("phonenumber", d.simphone);
                m.put("planexpirationtime", d.planexpirationtime);
                m.put("needguarantee", d.needguarantee);
                m.put("ismaster", String.valueOf(d.master.equals(u.userid)));
                if (!d.positions.isEmpty())
                    m.put("position", position(d, d.positions.get(d.positions.size() - 1), u));
                list.add(m);
            }
        Map<String, Object> v = new LinkedHashMap<>();
        v.put("apikey", u.apikey);
        v.put("devices", list);
        v.put("name", u.name);
        v.put("needagreement", !u.agreed);
        return v;
    }

    private Map<String, Object> position(Device d, Map<String, Object> p, User u) {
        Map<String, Object> out = new LinkedHashMap<>(p);
        List<Map<String, Object>> pms = new ArrayList<>();
        long now = System.currentTimeMillis() / 1000;
        for (Map<String, Object> c : d.pmconfigs.values()) {
            Map<String, Object> pm = new LinkedHashMap<>(c);
            pm.put("remtime", (int) ((long) c.get("starttime") + (int) c.get("timethreshold") * 86400L - now));
            pm.put("remodometer", (long) ((int) c.get("odometerthreshold") * 1000L - (d.odometer - (double) c.get("startodometer"))));
            pm.remove("startodometer");
            pms.add(pm);
        }
        out.put("pmconfigs", pms);
        out.put("ismaster", u != null && d.master.equals(u.userid));
        return out;
    }

    private Map<String, Object> pmconfig(Device d, String key, int days, int km) {
        Map<String, Object> c = new LinkedHashMap<>();
        c.put("pmkey", key);
        c.put("timethreshold", days);
        c.put("odometerthreshold", km);
        c.put("starttime", System.currentTimeMillis() / 1000);
        c.put("startodometer", d.odometer);
        return c;
    }

    private Map<String, Object> ticket(Ticket t) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("ticketid", t.ticketid);
        m.put("subject", t.subject);
        m.put("body", t.body);
        m.put("type", t.type);
        m.put("receiverid", t.receiverid);
        m.put("ticketstatus", t.ticketstatus);
        m.put("status", t.status);
        m.put("lastupdate", t.lastupdate);
        return m;
    }

    private Map<String, Object> message(Ticket t, String sender, String body) {
        Map<String, Object> m = new LinkedHashMap<>();
        t.lastupdate = System.currentTimeMillis() / 1000;
        m.put("ticketid", t.ticketid);
        m.put("messageid", nextId++);
        m.put("senderid", sender);
        m.put("receiverid", sender.equals(t.owner) ? t.receiverid : t.owner);
        m.put("time", t.lastupdate);
        m.put("body", body);
        m.put("status", "read");
        t.messages.add(m);
        return m;
    }

    private static List<Map<String, Object>> range(List<Map<String, Object>> rows, String timeKey, Map<String, String> q) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> r : rows) {
            long time = (long) r.get(timeKey);
            if (time >= Long.parseLong(q.get("from")) && time <= Long.parseLong(q.get("to")))
                out.add(r);
        }
        return out;
    }

    private static boolean insideGeofence(Device d, double lat, double lon) {
        for (Map<String, Object> g : d.geofences)
            if (distance(lat, lon, (double) g.get("latitude"), (double) g.get("longitude")) <= (int) g.get("radius"))
                return true;
        return false;
    }

    /** Metres between two points on the earth's surface. */
    static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static MockResponse json(int code, Object body) {
        return new MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(gson.toJson(body));
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }
}
