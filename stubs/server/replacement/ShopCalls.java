// Part of the stand-in for the app's web service (see WebService): configuration, catalogue, cart,
// custom order and order calls (server-api.md §2 A-E).
package replacement;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static replacement.WebService.*;

/**
 * Handles the configuration, catalogue, cart, customisation and order calls of the same in-memory
 * imitation of the web service, returning replies built with ok and fail. A user's cart is the
 * list of Line objects from cart(u), and each unit is one Line, so agregar with a quantity of 3
 * adds three lines. The customisation calls find one line through cartLine(q) and set its mods,
 * side or drink from the lists its product allows. crearPedido moves the cart into a new Order and
 * strips the token and card fields from the stored copy of the request. It marks a cash order, or
 * a card order when paymentsApproved is set, with estado "1", and any other card order with "2".
 * ordenes, detalleOrden and reordenar then read only the orders whose owner is the session's user.
 */
final class ShopCalls {

    private static final String[] PAYMENT = {"autorizacion", "referencia", "monto", "mensaje", "medio_pago",
            "numero_afiliacion", "numero_tarjeta", "numero_auditoria"};

    private ShopCalls() {
    }

    // ---- A. configuration, schedule, cover ----

    static Object configuraciones(JSONObject q) throws JSONException {
        return ok("Configuración").put("settings", new JSONObject()
                .put("max_intentos", config.getString("max_intentos"))
                .put("min_desayuno", config.getString("min_desayuno"))
                .put("min_almuerzo", config.getString("min_almuerzo")));
    }

    static Object horario(JSONObject q) throws JSONException {
        return ok("Horario actual").put("horario", config.getString("horario"));
    }

    static Object portada(JSONObject q) throws JSONException {
        String period = config.getString("horario").contains("PM") ? "PM" : "AM";
        return ok("Portada").put("imagen_url", img(config.getJSONObject("portada").getString(period)));
    }

    // ---- B. catalogue ----

    static Object categorias(JSONObject q) throws JSONException {
        return ok("Categorías").put("categorias", seed.getJSONArray("categorias"));
    }

    static Object productos(JSONObject q) throws JSONException {
        String categoria = q.optString("categoria");
        JSONArray list = new JSONArray();
        for (JSONObject p : products.values()) {
            boolean match = categoria.isEmpty()
                    || (categoria.equals("NUEVO") ? p.optBoolean("nuevo") : categoria.equals(categoryName(p)));
            if (match) list.put(new JSONObject()
                    .put("plu", p.getString("plu"))
                    .put("id_categoria", p.getString("id_categoria"))
                    .put("categoria", categoryName(p))
                    .put("precio", p.getString("precio"))
                    .put("nombre", p.getString("nombre"))
                    .put("descripcion", p.getString("descripcion"))
                    .put("imagen", img(p.getString("imagen")))
                    .put("imagen_large", img(p.getString("imagen") + "_large"))
                    .put("imagen_promo", img(p.getString("imagen") + "_promo"))
                    .put("sugerencia", p.getString("sugerencia"))
                    .put("modificadores", customizable(p) ? 1 : 0));
        }
        if (list.length() == 0) return fail("No hay productos disponibles").put("productos", list);
        return ok("Productos").put("productos", list);
    }

    private static String categoryName(JSONObject product) throws JSONException {
        for (JSONObject c : list(seed.getJSONArray("categorias")))
            if (c.getString("id_categoria").equals(product.getString("id_categoria"))) return c.getString("descripcion");
        return "";
    }

    // ---- C. cart ----

    static Object agregar(JSONObject q) throws JSONException {
        JSONObject u = user(q);
        if (u == null) return fail("Sesión no válida, ingrese de nuevo");
        String plu = q.optString("id_producto");
        if (!products.containsKey(plu)) return fail("El producto no existe");
        int n = intId(q, "cantidad_productos");
        if (n < 1) return fail("Cantidad no válida");
        for (int i = 0; i < n; i++) cart(u).add(new Line(nextLine++, plu));
        return ok("Producto agregado al carrito");
    }

    static Object cantidad(JSONObject q) throws JSONException {
        JSONObject u = user(q);
        if (u == null) return fail("Sesión no válida").put("cantidad", 0);
        return ok("Cantidad de productos").put("cantidad", cart(u).size());
    }

    static Object carrito(JSONObject q) throws JSONException {
        JSONObject u = user(q);
        if (u == null) return fail("Sesión no válida");
        List<Line> newestFirst = new ArrayList<>(cart(u)); // Cart takes line 0 as the one just added
        Collections.reverse(newestFirst);
        return cartReply(newestFirst);
    }

    /** Guest cart: one line per listed plu, priced from the catalogue; nothing stored. */
    static Object carritoPorIds(JSONObject q) throws JSONException {
        List<Line> lines = new ArrayList<>();
        for (String plu : q.optString("productos").split(",")) {
            if (!products.containsKey(plu.trim())) continue;
            Line l = new Line(lines.size() + 1, plu.trim());
            l.guest = true;
            lines.add(l);
        }
        return cartReply(lines);
    }

    private static JSONObject cartReply(List<Line> lines) throws JSONException {
        if (lines.isEmpty()) return fail("El carrito está vacío");
        JSONArray items = new JSONArray();
        for (Line l : lines) items.put(lineJson(l, false));
        return ok("Carrito").put("carrito_total", money(total(lines))).put("carrito_elementos", items);
    }

    static Object eliminar(JSONObject q) throws JSONException {
        Line l = cartLine(q);
        if (l == null) return fail("El producto ya no está en el carrito");
        for (List<Line> c : carts.values()) c.remove(l);
        return ok("Producto eliminado del carrito");
    }

    // ---- D. custom order ----

    static Object modificaciones(JSONObject q) throws JSONException {
        Line l = cartLine(q);
        if (l == null) return fail("El producto ya no está en el carrito");
        boolean counted = !"0".equals(mode(l)) && !"1".equals(mode(l));
        JSONArray list = new JSONArray();
        for (String plu : strings(products.get(l.plu).getJSONArray("modificaciones"))) {
            JSONObject m = modifiers.get(plu);
            int n = Collections.frequency(l.mods, plu);
            list.put(new JSONObject().put("plu", plu).put("precio", m.getString("precio"))
                    .put("nombre", m.getString("nombre")).put("imagen", img(m.getString("imagen")))
                    .put("agregado", counted ? String.valueOf(n) : n > 0 ? "1" : "0"));
        }
        return ok("Modificaciones").put("productos", list);
    }

    private static String mode(Line l) throws JSONException {
        return products.get(l.plu).getString("modificador_unico");
    }

    static Object combos(JSONObject q) throws JSONException {
        Line l = cartLine(q);
        if (l == null) return fail("El producto ya no está en el carrito");
        JSONArray list = new JSONArray();
        for (String id : strings(products.get(l.plu).getJSONArray("combos"))) {
            JSONObject s = sides.get(id);
            list.put(new JSONObject().put("id_producto", id).put("id_elemento", String.valueOf(l.id))
                    .put("nombre", s.getString("nombre")).put("nombre_variacion", s.getString("nombre_variacion"))
                    .put("agregado", id.equals(l.side) ? "1" : "0"));
        }
        return ok("Acompañamientos").put("combos", list);
    }

    static Object bebidas(JSONObject q) throws JSONException {
        Line l = cartLine(q);
        if (l == null) return fail("El producto ya no está en el carrito");
        JSONArray list = new JSONArray();
        for (String plu : strings(products.get(l.plu).getJSONArray("bebidas"))) {
            JSONObject d = drinks.get(plu);
            list.put(new JSONObject().put("plu", plu).put("precio", d.getString("extra"))
                    .put("nombre", d.getString("nombre")).put("agregado", plu.equals(l.drink) ? "1" : "0"));
        }
        return ok("Bebidas").put("productos", list);
    }

    static Object agregarModificacion(JSONObject q) throws JSONException {
        Line l = cartLine(q);
        if (l == null) return fail("El producto ya no está en el carrito");
        List<String> allowed = strings(products.get(l.plu).getJSONArray("modificaciones"));
        List<String> chosen = new ArrayList<>();
        JSONArray elementos = q.optJSONArray("elementos");
        for (int i = 0; elementos != null && i < elementos.length(); i++) {
            String plu = elementos.getJSONObject(i).optString("id");
            if (plu.isEmpty()) continue;
            if (!allowed.contains(plu)) return fail("Modificación no válida para este producto");
            chosen.add(plu);
        }
        l.mods.clear();
        l.mods.addAll(chosen);
        return ok("Modificaciones guardadas");
    }

    static Object agregarCombo(JSONObject q) throws JSONException {
        Line l = cartLine(q);
        if (l == null) return fail("El producto ya no está en el carrito");
        String id = q.optString("id_producto");
        if (!strings(products.get(l.plu).getJSONArray("combos")).contains(id)) return fail("Acompañamiento no válido");
        l.side = id;
        return ok("Acompañamiento guardado");
    }

    static Object agregarBebida(JSONObject q) throws JSONException {
        Line l = cartLine(q);
        if (l == null) return fail("El producto ya no está en el carrito");
        String plu = q.optString("id_producto");
        if (!strings(products.get(l.plu).getJSONArray("bebidas")).contains(plu)) return fail("Bebida no válida");
        l.drink = plu;
        return ok("Bebida guardada");
    }

    // ---- E. orders ----

    static Object crearPedido(JSONObject q) throws JSONException {
        JSONObject u = user(q);
        if (u == null) return fail("Sesión no válida, ingrese de nuevo");
        List<Line> cart = cart(u);
        if (cart.isEmpty()) return fail("El carrito está vacío");
        if (AccountCalls.address(u, q.optString("id_direccion")) == null) return fail("Seleccione una dirección válida");
        String method = q.optString("metodo_pago");
        BigDecimal total = total(cart);
        if (method.equals("efectivo")) {
            BigDecimal paid;
            try {
                paid = new BigDecimal(q.optString("pago").trim());
            } catch (NumberFormatException e) {
                return fail("Ingrese el monto con el que pagará");
            }
            if (paid.compareTo(total) < 0) return fail("El monto no cubre el total del pedido");
        } else if (!method.equals("tarjeta")) {
            return fail("Método de pago no válido");
        }

        Order o = new Order();
        o.id = nextOrder++;
        o.owner = id(u);
        o.lines = new ArrayList<>(cart);
        cart.clear();
        LocalDateTime now = LocalDateTime.now();
        o.data = new JSONObject(q.toString());
        for (String k : new String[]{"secret_key", "token", "tarjeta_numero", "tarjeta_cvv", "tarjeta_vence"}) o.data.remove(k);
        o.data.put("numero_orden", String.valueOf(100 + o.id)).put("tag", "AND-" + o.id)
                .put("fecha", now.format(DateTimeFormatter.ofPattern("yyyy-MM-dd")))
                .put("hora", now.format(DateTimeFormatter.ofPattern("HH:mm:ss")))
                .put("total", money(total)).put("monto", money(total));
        for (String k : PAYMENT) if (!o.data.has(k)) o.data.put(k, "");
        if (method.equals("efectivo")) {
            o.data.put("estado", "1").put("mensaje", "Pago en efectivo al recibir");
        } else if (paymentsApproved) {
            String card = q.optString("tarjeta_numero").replaceAll("\\D", "");
            String last4 = card.length() > 4 ? card.substring(card.length() - 4) : card;
            o.data.put("estado", "1").put("mensaje", "Transacción aprobada")
                    .put("autorizacion", String.format("%06d", 100000 + o.id))
                    .put("referencia", String.format("%012d", 700000 + o.id))
                    .put("medio_pago", card.startsWith("4") ? "VISA" : card.startsWith("5") ? "MASTERCARD" : "TARJETA")
                    .put("numero_afiliacion", config.getString("numero_afiliacion"))
                    .put("numero_tarjeta", "XXXXXXXXXXXX" + last4)
                    .put("numero_auditoria", String.format("%06d", o.id));
        } else {
            o.data.put("estado", "2").put("mensaje", "Transacción denegada");
        }
        String nit = q.optString("nit").trim();
        if (!nit.isEmpty() && !nit.equals("C/F")) u.put("nit", nit);
        orders.add(o);

        JSONObject r = ok("Su pedido fue recibido").put("id_orden", o.id);
        for (String k : new String[]{"fecha", "hora"}) r.put(k, o.data.getString(k));
        for (String k : PAYMENT) r.put(k, o.data.getString(k));
        return r;
    }

    /** The order of the request's id_orden owned by the token's user, or null. */
    private static Order ownOrder(JSONObject q) throws JSONException {
        JSONObject u = user(q);
        Order o = order(intId(q, "id_orden"));
        return u == null || o == null || !o.owner.equals(id(u)) ? null : o;
    }

    static Object consultarOrden(JSONObject q) throws JSONException {
        Order o = order(intId(q, "id_orden"));
        JSONObject d = o == null ? new JSONObject() : o.data;
        JSONObject r = o == null ? fail("La orden no existe") : ok("Estado de la orden");
        r.put("estado_orden", d.optString("estado"));
        for (String k : new String[]{"fecha", "hora"}) r.put(k, d.optString(k));
        for (String k : PAYMENT) r.put(k, d.optString(k));
        String description = (o == null ? "" : o.id) + "|" + d.optString("numero_orden") + "|" + d.optString("fecha")
                + "|" + d.optString("hora") + "|" + d.optString("monto") + "|" + d.optString("referencia")
                + "|" + d.optString("numero_tarjeta") + "|" + d.optString("numero_afiliacion")
                + "|" + d.optString("medio_pago") + "|" + d.optString("numero_auditoria");
        return r.put("orden", new JSONObject().put("descripcion", description));
    }

    static Object ordenes(JSONObject q) throws JSONException {
        JSONObject u = user(q);
        if (u == null) return fail("Sesión no válida");
        JSONArray list = new JSONArray();
        for (int i = orders.size() - 1; i >= 0; i--) {
            Order o = orders.get(i);
            if (!o.owner.equals(id(u))) continue;
            JSONArray items = new JSONArray();
            for (Line l : o.lines) items.put(new JSONObject().put("id_producto", l.plu));
            list.put(new JSONObject().put("id", String.valueOf(o.id))
                    .put("numero_orden", o.data.getString("numero_orden"))
                    .put("cantidad_productos", String.valueOf(o.lines.size()))
                    .put("productos", items)
                    .put("total", o.data.getString("total"))
                    .put("estado", o.data.getString("estado"))
                    .put("fecha", o.data.getString("fecha"))
                    .put("hora", o.data.getString("hora"))
                    .put("tag", o.data.getString("tag")));
        }
        if (list.length() == 0) return fail("Aún no tiene órdenes").put("ordenes", list);
        return ok("Órdenes").put("ordenes", list);
    }

    static Object detalleOrden(JSONObject q) throws JSONException {
        Order o = ownOrder(q);
        if (o == null) return fail("La orden no existe");
        JSONArray items = new JSONArray();
        for (Line l : o.lines) items.put(lineJson(l, true));
        return ok("Detalle de la orden").put("productos", items);
    }

    static Object reordenar(JSONObject q) throws JSONException {
        Order o = ownOrder(q);
        if (o == null) return fail("La orden no existe");
        List<Line> cart = cart(user(q));
        for (Line l : o.lines) cart.add(l.copy());
        return ok("Los productos de la orden se agregaron a su carrito");
    }
}
