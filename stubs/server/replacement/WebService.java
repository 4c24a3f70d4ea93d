// Stands in for the app's web service (URL_WS, URL_WS2): a small local replacement on the JDK's
// HttpServer that answers the calls of server-api.md from the seed in stubs/server/data.json and
// from what earlier calls stored. Transport, state and shared helpers are here; the calls are in
// ShopCalls (catalogue, cart, orders) and AccountCalls (users, addresses, locations, friends).
package replacement;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public final class WebService {

    /** The port of the app's URL_WS (src/main/res/values/strings.xml), 18080 if it can't be read. */
    static final int PORT = appPort();
    static final String DATA = "stubs/server/data.json";
    // Robolectric may load this class once per sandbox: the one running server is shared through
    // this system property, as a JDK Function taking the commands of the public methods.
    private static final String KEY = "replacement.WebService";

    /** One call of the contract: request body in, reply out (a JSONObject or, once, a JSONArray). */
    interface Call {
        Object run(JSONObject q) throws Exception;
    }

    static final Map<String, Call> ROUTES = new HashMap<>();

    static {
        ROUTES.put("configuraciones", ShopCalls::configuraciones);
        ROUTES.put("productos/horario", ShopCalls::horario);
        ROUTES.put("portada/imagen", ShopCalls::portada);
        ROUTES.put("productos/categorias", ShopCalls::categorias);
        ROUTES.put("productos/lista", ShopCalls::productos);
        ROUTES.put("usuario/carrito/agregar", ShopCalls::agregar);
        ROUTES.put("usuario/carrito/cantidad", ShopCalls::cantidad);
        ROUTES.put("usuario/carrito/lista", ShopCalls::carrito);
        ROUTES.put("usuario/carrito/carrito_lista_by_id", ShopCalls::carritoPorIds);
        ROUTES.put("usuario/carrito/eliminar", ShopCalls::eliminar);
        ROUTES.put("productos/modificaciones", ShopCalls::modificaciones);
        ROUTES.put("productos/combos", ShopCalls::combos);
        ROUTES.put("productos/bebidas", ShopCalls::bebidas);
        ROUTES.put("usuario/carrito/agregar_modificacion", ShopCalls::agregarModificacion);
        ROUTES.put("usuario/carrito/agregar_combo", ShopCalls::agregarCombo);
        ROUTES.put("usuario/carrito/agregar_bebida", ShopCalls::agregarBebida);
        ROUTES.put("usuario/pedidos/crear", ShopCalls::crearPedido);
        ROUTES.put("usuario/ordenes/consultar", ShopCalls::consultarOrden);
        ROUTES.put("usuario/ordenes/lista", ShopCalls::ordenes);
        ROUTES.put("usuario/ordenes/detalle", ShopCalls::detalleOrden);
        ROUTES.put("usuario/ordenes/reordenar", ShopCalls::reordenar);
        ROUTES.put("usuario/registro", AccountCalls::registro);
        ROUTES.put("usuario/registro_facebook", AccountCalls::registroFacebook);
        ROUTES.put("usuario/ingresar", AccountCalls::ingresar);
        ROUTES.put("usuario/ingresar_facebook", AccountCalls::ingresarFacebook);
        ROUTES.put("usuario/informacion", AccountCalls::informacion);
        ROUTES.put("usuario/editar", AccountCalls::editar);
        ROUTES.put("usuario/desconectar", AccountCalls::desconectar);
        ROUTES.put("usuario/reiniciar", AccountCalls::reiniciar);
        ROUTES.put("ubicaciones/direcciones/departamento", AccountCalls::departamentos);
        ROUTES.put("ubicaciones/direcciones/municipio", AccountCalls::municipios);
        for (int n = 1; n <= 4; n++) {
            final int level = n;
            ROUTES.put("ubicaciones/direcciones/categoria" + n, q -> AccountCalls.categorias(level, q));
        }
        ROUTES.put("usuario/direcciones/lista", AccountCalls::direcciones);
        ROUTES.put("usuario/direcciones/crear", AccountCalls::crearDireccion);
        ROUTES.put("usuario/direcciones/editar", AccountCalls::editarDireccion);
        ROUTES.put("usuario/direcciones/eliminar", AccountCalls::eliminarDireccion);
        ROUTES.put("ubicaciones/lista", AccountCalls::ubicaciones);
        ROUTES.put("ubicaciones/ubicacion", AccountCalls::ubicacion);
        ROUTES.put("usuario/amigos/lista", AccountCalls::amigos);
        ROUTES.put("usuario/amigos/solicitudes", AccountCalls::solicitudes);
        ROUTES.put("usuario/amigos/buscar", AccountCalls::buscar);
        ROUTES.put("usuario/amigos/amigos_agregar", AccountCalls::agregarAmigo);
        ROUTES.put("usuario/amigos/amigos_eliminar", AccountCalls::eliminarAmigo);
        ROUTES.put("usuario/amigos/amigos_aceptar", AccountCalls::aceptarSolicitud);
        ROUTES.put("usuario/amigos/amigos_rechazar", AccountCalls::rechazarSolicitud);
    }

    // ---- state (guarded by the class lock) ----

    static JSONObject seed, config;
    static final Map<String, JSONObject> products = new LinkedHashMap<>();
    static final Map<String, JSONObject> modifiers = new HashMap<>();
    static final Map<String, JSONObject> sides = new HashMap<>();
    static final Map<String, JSONObject> drinks = new HashMap<>();
    static final List<JSONObject> users = new ArrayList<>();
    static final Map<String, JSONObject> tokens = new HashMap<>();
    static final Map<String, List<Line>> carts = new HashMap<>();      // by id_usuario
    static final List<Order> orders = new ArrayList<>();
    static final List<JSONObject> addresses = new ArrayList<>();
    static final Set<String> friendships = new HashSet<>();           // "id1-id2"
    static final List<JSONObject> requests = new ArrayList<>();       // id_solicitud, de, para
    static final Map<String, byte[]> pictures = new HashMap<>();      // by id_usuario
    static boolean paymentsApproved;
    static final Map<String, String> lastBodies = new HashMap<>();   // by call, for tests
    static final Set<String> held = new HashSet<>();                  // calls answered on release
    static final Set<String> failing = new HashSet<>();               // calls answered with HTTP 500
    static int nextLine, nextOrder, nextAddress, nextUser, nextRequest;

    /** A cart or order line: one unit of a product with its modifiers (plus), side and drink. */
    static final class Line {
        final int id;
        final String plu;
        final List<String> mods = new ArrayList<>();
        String side = "", drink = "";
        boolean guest;

        Line(int id, String plu) {
            this.id = id;
            this.plu = plu;
        }

        Line copy() {
            Line l = new Line(nextLine++, plu);
            l.mods.addAll(mods);
            l.side = side;
            l.drink = drink;
            return l;
        }
    }

    /** An order: owner, stored fields (request, status, payment) and the lines taken from the cart. */
    static final class Order {
        int id;
        String owner;
        JSONObject data;
        List<Line> lines;
    }

    // ---- public API ----

    private static int appPort() {
        try {
            String res = new String(Files.readAllBytes(Paths.get("src/main/res/values/strings.xml")), StandardCharsets.UTF_8);
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("name=\"URL_WS\">http://127\\.0\\.0\\.1:(\\d+)/").matcher(res);
            return m.find() ? Integer.parseInt(m.group(1)) : 18080;
        } catch (IOException e) {
            return 18080;
        }
    }

    /** Starts the service on 127.0.0.1 at the port of URL_WS (once per JVM) with the seed loaded. */
    public static void start() {
        control();
    }

    /** Reloads the seed and clears users, tokens, carts, orders, addresses, friends; payments declined. */
    public static void reset() {
        control().apply("reset");
    }

    /** The card payment-gateway switch (declined by default). */
    public static void setPaymentsApproved(boolean approved) {
        control().apply("pay " + approved);
    }

    /** Test-side hook for the later status transitions of an order (no app call makes them). */
    public static void setOrderStatus(int idOrden, String estado) {
        control().apply("status " + idOrden + " " + estado);
    }

    /** Test-side hook: the last request body the app sent to a call ("" if none). */
    public static String lastRequest(String call) {
        return (String) control().apply("last " + call);
    }

    /** Test-side hook: takes a product off the menu until the next reset. */
    public static void withdrawProduct(String plu) {
        control().apply("withdraw " + plu);
    }

    /** Test-side hook: the call's answers wait (a slow network) until release(). */
    public static void hold(String call) {
        control().apply("hold " + call);
    }

    public static void release() {
        control().apply("release");
    }

    /** Test-side hook: the call answers HTTP 500 (a server error) until the next reset. */
    public static void failCall(String call) {
        control().apply("fail " + call);
    }

    /** Test-side hook: the location's schedule list is empty until the next reset. */
    public static void clearSchedules(String idUbicacion) {
        control().apply("noschedules " + idUbicacion);
    }

    public static String baseUrl() {
        return "http://127.0.0.1:" + PORT;
    }

    @SuppressWarnings("unchecked")
    private static synchronized Function<String, Object> control() {
        Object c = System.getProperties().get(KEY);
        if (c == null) {
            command("reset");
            bind();
            c = (Function<String, Object>) WebService::command;
            System.getProperties().put(KEY, c);
        }
        return (Function<String, Object>) c;
    }

    private static synchronized Object command(String cmd) {
        String[] w = cmd.split(" ");
        if (w[0].equals("reset")) {
            load();
        } else if (w[0].equals("pay")) {
            paymentsApproved = Boolean.parseBoolean(w[1]);
        } else if (w[0].equals("last")) {
            return lastBodies.getOrDefault(w[1], "");
        } else if (w[0].equals("hold")) {
            held.add(w[1]);
        } else if (w[0].equals("release")) {
            held.clear();
            WebService.class.notifyAll();
        } else if (w[0].equals("fail")) {
            failing.add(w[1]);
        } else if (w[0].equals("noschedules")) {
            JSONArray stores = seed.optJSONArray("ubicaciones");
            for (int i = 0; i < stores.length(); i++)
                if (stores.optJSONObject(i).optString("id_ubicacion").equals(w[1])) put(stores.optJSONObject(i), "horarios", new JSONArray());
        } else if (w[0].equals("withdraw")) {
            products.remove(w[1]);
        } else if (w[0].equals("status")) {
            Order o = order(Integer.parseInt(w[1]));
            if (o != null) put(o.data, "estado", w[2]);
        }
        return null;
    }

    // Started from a daemon thread, so the server's dispatcher thread is a daemon too and does not
    // keep the JVM alive.
    private static void bind() {
        final Throwable[] failure = {null};
        Thread t = new Thread(() -> {
            try {
                HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
                s.createContext("/", WebService::handle);
                s.setExecutor(Executors.newCachedThreadPool(r -> {
                    Thread worker = new Thread(r);
                    worker.setDaemon(true);
                    return worker;
                }));
                s.start();
            } catch (IOException | RuntimeException | Error e) {
                failure[0] = e;
            }
        });
        t.setDaemon(true);
        t.start();
        try {
            t.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (failure[0] != null) throw new IllegalStateException("cannot bind port " + PORT, failure[0]);
    }

    private static void load() {
        try {
            seed = new JSONObject(new String(Files.readAllBytes(Paths.get(DATA)), StandardCharsets.UTF_8));
            config = seed.getJSONObject("configuracion");
            products.clear();
            for (JSONObject p : list(seed.getJSONArray("productos"))) products.put(p.getString("plu"), p);
            index(modifiers, "modificaciones", "plu");
            index(sides, "combos", "id_producto");
            index(drinks, "bebidas", "plu");
            users.clear();
            users.addAll(list(seed.getJSONArray("usuarios")));
            friendships.clear();
            JSONArray f = seed.getJSONArray("amistades");
            for (int i = 0; i < f.length(); i++)
                friendships.add(pair(f.getJSONArray(i).getString(0), f.getJSONArray(i).getString(1)));
            requests.clear();
            requests.addAll(list(seed.getJSONArray("solicitudes")));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("cannot read " + DATA, e);
        }
        tokens.clear();
        carts.clear();
        orders.clear();
        addresses.clear();
        pictures.clear();
        paymentsApproved = false;
        lastBodies.clear();
        held.clear();
        failing.clear();
        WebService.class.notifyAll();
        nextLine = 1001;
        nextOrder = 1;
        nextAddress = 1;
        nextUser = users.size() + 1;
        nextRequest = requests.size() + 1;
    }

    private static void index(Map<String, JSONObject> map, String array, String key) throws JSONException {
        map.clear();
        for (JSONObject o : list(seed.getJSONArray(array))) map.put(o.getString(key), o);
    }

    // ---- HTTP ----

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().replaceAll("/+", "/");
            byte[] body = ex.getRequestBody().readAllBytes();
            if (path.startsWith("/img/")) {
                send(ex, 200, "image/png", image(path.substring(5).replace(".png", "")));
            } else if (path.equals("/web/terminos-y-condiciones")) {
                send(ex, 200, "text/html; charset=utf-8", ("<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                        + "<title>Términos y condiciones</title></head><body><h1>Términos y condiciones</h1>"
                        + "<p>Servicio local de prueba: no hay términos reales.</p></body></html>")
                        .getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/ws/") && ROUTES.containsKey(strip(path.substring(4)))) {
                String reply = dispatch(strip(path.substring(4)), new String(body, StandardCharsets.UTF_8));
                send(ex, reply == null ? 403 : 200, "application/json; charset=utf-8",
                        (reply == null ? "[]" : reply).getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            ex.close();
        }
    }

    private static String strip(String call) {
        return call.endsWith("/") ? call.substring(0, call.length() - 1) : call;
    }

    /** Parses the body, checks secret_key and runs the call; null = wrong key on ubicaciones/lista, "" = failing. */
    static synchronized String dispatch(String call, String body) {
        try {
            lastBodies.put(call, body);
            while (held.contains(call)) WebService.class.wait();
            if (failing.contains(call)) return "";
            JSONObject q = body.trim().isEmpty() ? new JSONObject() : new JSONObject(body);
            if (!config.getString("secret_key").equals(q.optString("secret_key"))) {
                if (call.equals("ubicaciones/lista")) return null;
                return fail("secret_key incorrecta").toString();
            }
            return ROUTES.get(call).run(q).toString();
        } catch (Exception e) {
            return reply("0", "Solicitud inválida: " + e.getMessage()).toString();
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Cache-Control", "no-cache");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    // ---- images ----

    private static byte[] image(String name) throws IOException {
        synchronized (WebService.class) {
            if (name.startsWith("usuario_") && pictures.containsKey(name.substring(8)))
                return pictures.get(name.substring(8));
        }
        int[] palette = {0xD35400, 0x2E86C1, 0x28B463, 0xB03A2E, 0xF1C40F, 0x7D3C98, 0x717D7E};
        return png(palette[Math.floorMod(name.hashCode(), palette.length)]);
    }

    /** A 48x48 PNG of one solid RGB colour. */
    static byte[] png(int rgb) throws IOException {
        int size = 48;
        byte[] raw = new byte[size * (1 + 3 * size)];
        for (int y = 0, i = 0; y < size; y++) {
            raw[i++] = 0;
            for (int x = 0; x < size; x++) {
                raw[i++] = (byte) (rgb >> 16);
                raw[i++] = (byte) (rgb >> 8);
                raw[i++] = (byte) rgb;
            }
        }
        ByteArrayOutputStream deflated = new ByteArrayOutputStream();
        try (DeflaterOutputStream d = new DeflaterOutputStream(deflated)) {
            d.write(raw);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        DataOutputStream h = new DataOutputStream(ihdr);
        h.writeInt(size);
        h.writeInt(size);
        h.write(new byte[]{8, 2, 0, 0, 0});
        chunk(out, "IHDR", ihdr.toByteArray());
        chunk(out, "IDAT", deflated.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        DataOutputStream d = new DataOutputStream(out);
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        d.writeInt(data.length);
        d.write(t);
        d.write(data);
        d.writeInt((int) crc.getValue());
    }

    // ---- helpers shared by the calls ----

    static JSONObject reply(String code, String message) {
        return put(put(new JSONObject(), "codigo_respuesta", code), "mensaje_respuesta", message);
    }

    static JSONObject ok(String message) {
        return reply("1", message);
    }

    static JSONObject fail(String message) {
        return reply("0", message);
    }

    static JSONObject put(JSONObject o, String key, Object value) {
        try {
            return o.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    static List<JSONObject> list(JSONArray a) throws JSONException {
        List<JSONObject> l = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) l.add(a.getJSONObject(i));
        return l;
    }

    static List<String> strings(JSONArray a) throws JSONException {
        List<String> l = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) l.add(a.getString(i));
        return l;
    }

    /** Absolute URL of an image on this server. */
    static String img(String name) {
        return baseUrl() + "/img/" + name + ".png";
    }

    static String money(BigDecimal v) {
        return v.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    /** The user of the request's token, or null. */
    static JSONObject user(JSONObject q) {
        return tokens.get(q.optString("token"));
    }

    static String id(JSONObject user) throws JSONException {
        return user.getString("id_usuario");
    }

    static JSONObject userById(String id) throws JSONException {
        for (JSONObject u : users) if (u.getString("id_usuario").equals(id)) return u;
        return null;
    }

    static String openSession(JSONObject user) {
        String token = "tk" + UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, user);
        return token;
    }

    static String pair(String a, String b) {
        return a.compareTo(b) < 0 ? a + "-" + b : b + "-" + a;
    }

    /** An integer id sent as a JSON number or a string; -1 if none. */
    static int intId(JSONObject q, String key) {
        try {
            return new BigDecimal(q.optString(key).trim()).intValueExact();
        } catch (RuntimeException e) {
            return -1;
        }
    }

    static Order order(int id) {
        for (Order o : orders) if (o.id == id) return o;
        return null;
    }

    static List<Line> cart(JSONObject user) throws JSONException {
        return carts.computeIfAbsent(id(user), k -> new ArrayList<>());
    }

    /** The line with this id in any cart (lines are unique server-wide), or null. */
    static Line cartLine(JSONObject q) {
        int id = intId(q, "id_elemento");
        for (List<Line> c : carts.values())
            for (Line l : c) if (l.id == id) return l;
        return null;
    }

    static BigDecimal price(Line l) throws JSONException {
        BigDecimal p = new BigDecimal(products.get(l.plu).getString("precio"));
        for (String m : l.mods) p = p.add(new BigDecimal(modifiers.get(m).getString("precio")));
        if (!l.side.isEmpty()) p = p.add(new BigDecimal(sides.get(l.side).getString("extra")));
        if (!l.drink.isEmpty()) p = p.add(new BigDecimal(drinks.get(l.drink).getString("extra")));
        return p;
    }

    static BigDecimal total(List<Line> lines) throws JSONException {
        BigDecimal t = BigDecimal.ZERO;
        for (Line l : lines) t = t.add(price(l));
        return t;
    }

    /**
     * A cart / order line as the app reads it. In a cart modificadores says whether the line can be
     * personalised (CartAdapter); in an order it marks the modifier icon (CartAdapter2).
     */
    static JSONObject lineJson(Line l, boolean inOrder) throws JSONException {
        JSONObject p = products.get(l.plu);
        return new JSONObject()
                .put("id_elemento", String.valueOf(l.id))
                .put("id_producto", l.plu)
                .put("nombre_producto", p.getString("nombre"))
                .put("precio_producto", money(price(l)))
                .put("imagen_producto", img(p.getString("imagen")))
                .put("modificadores", inOrder ? String.valueOf(l.mods.size()) : !l.guest && customizable(p) ? "1" : "0")
                .put("acompanamiento", l.side.isEmpty() ? "" : sides.get(l.side).getString("nombre_variacion"))
                .put("bebida", l.drink.isEmpty() ? "" : drinks.get(l.drink).getString("nombre"))
                .put("modificador_unico", p.getString("modificador_unico"))
                .put("cantidad_modificadores", String.valueOf(l.mods.size()));
    }

    static boolean customizable(JSONObject product) throws JSONException {
        return product.getJSONArray("modificaciones").length() + product.getJSONArray("combos").length()
                + product.getJSONArray("bebidas").length() > 0;
    }
}
