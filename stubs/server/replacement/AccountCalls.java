// Part of the stand-in for the app's web service (see WebService): users and sessions, addresses
// and the location lists, restaurant locations, friends (server-api.md §2 F-I and the §3 logins).
package replacement;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Base64;
import java.util.Iterator;
import java.util.Locale;

import static replacement.WebService.*;

/**
 * Handles the account, address, location and friend calls of an in-memory imitation of the app's
 * web service. Most handlers take the request as a JSONObject and return a reply built with ok,
 * fail or reply; ubicaciones returns a bare array instead. Calls that need a session resolve the
 * user from the request through user(q) and fail when it gives null, while the two logins and the
 * Facebook registration open a session with openSession and return its token. Addresses are kept
 * in the shared addresses list under their owner's id_usuario. In editarDireccion, fill writes
 * into a copy, so a rejected edit leaves the stored address unchanged. A friend request lives in
 * requests with de and para ids until aceptarSolicitud turns it into a pair in friendships, and
 * estado reads both collections to report the status between two users.
 */
final class AccountCalls {

    /** The profile fields a user edits (usuario/editar), all required. */
    private static final String[] PROFILE = {"usuario", "correo", "nombre", "apellido", "telefono"};

    private AccountCalls() {
    }

    // ---- F. users and sessions ----

    static Object registro(JSONObject q) throws JSONException {
        for (String k : new String[]{"usuario", "pass", "correo", "nombre", "apellido", "telefono"})
            if (q.optString(k).trim().isEmpty()) return fail("Complete todos los campos");
        if (!q.optString("pass").equals(q.optString("repass"))) return fail("Las contraseñas no coinciden");
        String taken = taken(q, null);
        if (taken != null) return fail(taken);
        newUser(q, "");
        return ok("Usuario registrado, ya puede ingresar");
    }

    static Object registroFacebook(JSONObject q) throws JSONException {
        String fb = q.optString("idfacebook").trim();
        if (fb.isEmpty()) return fail("Falta la cuenta de Facebook").put("token", "");
        if (byFacebook(fb) != null) return fail("Esta cuenta de Facebook ya está registrada").put("token", "");
        String taken = taken(q, null);
        if (taken != null) return fail(taken).put("token", "");
        JSONObject u = newUser(q, fb);
        return ok("Usuario registrado").put("token", openSession(u));
    }

    /** Why usuario or correo cannot be used by this user (null = free). */
    private static String taken(JSONObject q, JSONObject self) throws JSONException {
        for (JSONObject u : users) {
            if (u == self) continue;
            if (u.getString("usuario").equalsIgnoreCase(q.optString("usuario").trim())) return "El usuario ya existe";
            if (u.getString("correo").equalsIgnoreCase(q.optString("correo").trim())) return "El correo ya está registrado";
        }
        return null;
    }

    private static JSONObject newUser(JSONObject q, String facebookId) throws JSONException {
        JSONObject u = new JSONObject().put("id_usuario", String.valueOf(nextUser++))
                .put("usuario", q.optString("usuario").trim()).put("pass", q.optString("pass"))
                .put("correo", q.optString("correo").trim()).put("nombre", q.optString("nombre").trim())
                .put("apellido", q.optString("apellido").trim()).put("telefono", q.optString("telefono").trim())
                .put("nit", "").put("idfacebook", facebookId).put("token_fb", q.optString("token_fb"));
        users.add(u);
        return u;
    }

    private static JSONObject byFacebook(String fb) throws JSONException {
        for (JSONObject u : users) if (u.getString("idfacebook").equals(fb)) return u;
        return null;
    }

    /** §3.1: usuario is the username or the e-mail. */
    static Object ingresar(JSONObject q) throws JSONException {
        String name = q.optString("usuario").trim();
        for (JSONObject u : users)
            if ((u.getString("usuario").equalsIgnoreCase(name) || u.getString("correo").equalsIgnoreCase(name))
                    && !u.getString("pass").isEmpty() && u.getString("pass").equals(q.optString("pass")))
                return ok("Bienvenido").put("token", openSession(u));
        return fail("Usuario o contraseña incorrectos").put("token", "");
    }

    /** §3.2: "1" logged in, "2" no user has this Facebook id yet. */
    static Object ingresarFacebook(JSONObject q) throws JSONException {
        String fb = q.optString("idfacebook").trim();
        if (fb.isEmpty()) return fail("Falta la cuenta de Facebook").put("token", "");
        JSONObject u = byFacebook(fb);
        if (u == null) return reply("2", "Cuenta de Facebook no registrada").put("token", "");
        u.put("token_fb", q.optString("token_fb"));
        return ok("Bienvenido").put("token", openSession(u));
    }

    static Object informacion(JSONObject q) throws JSONException {
        JSONObject u = user(q);
        if (u == null) return fail("Sesión no válida");
        return ok("Información del usuario").put("id_usuario", id(u)).put("usuario", u.getString("usuario"))
                .put("correo", u.getString("correo")).put("nombre", u.getString("nombre"))
                .put("apellido", u.getString("apellido")).put("imagen", picture(u))
                .put("telefono", u.getString("telefono")).put("id_telefono", id(u)).put("nit", u.getString("nit"));
    }

    static String picture(JSONObject u) throws JSONException {
        return img("usuario_" + id(u));
    }

    static Object editar(JSONObject q) throws JSONException {
        JSONObject u = user(q);
        if (u == null) return fail("Sesión no válida, ingrese de nuevo");
        for (String k : PROFILE)
            if (q.optString(k).trim().isEmpty()) return fail("Complete todos los campos");
        if (!q.optString("pass").equals(q.optString("repass"))) return fail("Las contraseñas no coinciden");
        String taken = taken(q, u);
        if (taken != null) return fail(taken);
        byte[] picture = null;
        String data = q.optString("imagen_base64");
        if (!data.trim().isEmpty()) {
            try {
                picture = Base64.getMimeDecoder().decode(data.substring(data.indexOf(',') + 1).replaceAll("\\s", ""));
            } catch (IllegalArgumentException e) {
                return fail("La imagen no es válida");
            }
        }
        for (String k : PROFILE) u.put(k, q.optString(k).trim());
        if (!q.optString("pass").isEmpty()) u.put("pass", q.optString("pass"));
        if (q.has("nit")) u.put("nit", q.optString("nit").trim());
        if (picture != null && picture.length > 0) pictures.put(id(u), picture);
        return ok("Perfil actualizado");
    }

    /** Ends the session; "1" even for an unknown token (Rec.). */
    static Object desconectar(JSONObject q) throws JSONException {
        tokens.remove(q.optString("token"));
        return ok("Sesión cerrada");
    }

    static Object reiniciar(JSONObject q) throws JSONException {
        for (JSONObject u : users)
            if (u.getString("correo").equalsIgnoreCase(q.optString("correo").trim()))
                return ok("Le enviamos a su correo las instrucciones para cambiar su contraseña");
        return fail("No hay una cuenta con ese correo");
    }

    // ---- G. location lists and addresses ----

    static Object departamentos(JSONObject q) throws JSONException {
        JSONArray list = filter("departamentos", "id_pais", q.optString("id_pais"));
        return reply(list.length() == 0 ? "0" : "1", "Departamentos").put("departamentos", list);
    }

    static Object municipios(JSONObject q) throws JSONException {
        JSONArray list = filter("municipios", "id_departamento", q.optString("id_departamento"));
        return reply(list.length() == 0 ? "0" : "1", "Municipios").put("municipios", list);
    }

    /** Level n of the chain; a level with no entries is the single element of code "0". */
    static Object categorias(int n, JSONObject q) throws JSONException {
        String parentKey = n == 1 ? "codigoMunicipio" : "codigoCategoria" + (n - 1);
        String parent = q.optString(n == 1 ? "id_municipio" : "id_categoria" + (n - 1));
        JSONArray list = filter("categoria" + n, parentKey, parent);
        if (list.length() == 0) list.put(new JSONObject().put("codigoCategoria" + n, "0").put(parentKey, parent)
                .put("tipo", "").put("nombre", "").put("estado", ""));
        return ok("Categoría " + n).put("categoria" + n, list);
    }

    private static JSONArray filter(String array, String key, String value) throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject o : list(seed.getJSONArray(array))) if (o.getString(key).equals(value)) out.put(o);
        return out;
    }

    private static String categoryName(int n, String code) throws JSONException {
        for (JSONObject o : list(seed.getJSONArray("categoria" + n)))
            if (o.getString("codigoCategoria" + n).equals(code)) return o.getString("nombre");
        return "";
    }

    static JSONObject address(JSONObject user, String id) throws JSONException {
        for (JSONObject a : addresses)
            if (a.getString("id_direccion").equals(id) && a.getString("id_usuario").equals(id(user))) return a;
        return null;
    }

    static Object direcciones(JSONObject q) throws JSONException {
        JSONObject u = user(q);
        if (u == null) return fail("Sesión no válida").put("direcciones", new JSONArray());
        JSONArray list = new JSONArray();
        for (int i = addresses.size() - 1; i >= 0; i--) {
            JSONObject a = addresses.get(i);
            if (!a.getString("id_usuario").equals(id(u))) continue;
            JSONObject row = new JSONObject();
            for (String k : new String[]{"id_direccion", "nombre", "id_pais", "id_departamento", "id_municipio", "id_categoria1",
                    "id_categoria2", "id_categoria3", "id_categoria4", "direccion", "observaciones"}) row.put(k, a.getString(k));
            list.put(row.put("nombre_categoria1", categoryName(1, a.getString("id_categoria1")))
                    .put("nombre_categoria2", categoryName(2, a.getString("id_categoria2"))));
        }
        if (list.length() == 0) return fail("No tiene direcciones").put("direcciones", list);
        return ok("Direcciones").put("direcciones", list);
    }

    static Object crearDireccion(JSONObject q) throws JSONException {
        JSONObject u = user(q);
        if (u == null) return fail("Sesión no válida, ingrese de nuevo");
        JSONObject a = new JSONObject().put("id_direccion", String.valueOf(nextAddress)).put("id_usuario", id(u));
        String error = fill(a, q);
        if (error != null) return fail(error);
        nextAddress++;
        addresses.add(a);
        return ok("Dirección guardada");
    }

    static Object editarDireccion(JSONObject q) throws JSONException {
        JSONObject u = user(q);
        if (u == null) return fail("Sesión no válida, ingrese de nuevo");
        JSONObject a = address(u, q.optString("id_direccion"));
        if (a == null) return fail("La dirección no existe");
        JSONObject changed = new JSONObject(a.toString());
        String error = fill(changed, q);
        if (error != null) return fail(error);
        for (Iterator<String> it = changed.keys(); it.hasNext(); ) {
            String k = it.next();
            a.put(k, changed.get(k));
        }
        return ok("Dirección actualizada");
    }

    /** Copies the address fields of a create/edit request; "0", "00" or absent category = none. */
    private static String fill(JSONObject a, JSONObject q) throws JSONException {
        if (q.optString("nombre").trim().isEmpty() || q.optString("direccion").trim().isEmpty())
            return "Escriba el nombre y la dirección";
        JSONArray m = filter("municipios", "id_municipio", q.optString("id_municipio"));
        if (m.length() == 0 || !m.getJSONObject(0).getString("id_departamento").equals(q.optString("id_departamento")))
            return "Seleccione el departamento y el municipio";
        for (String k : new String[]{"nombre", "id_departamento", "id_municipio", "direccion", "observaciones"})
            a.put(k, q.optString(k));
        a.put("id_pais", q.optString("id_pais", "01")).put("id_telefono", q.optString("id_telefono"));
        for (int n = 1; n <= 4; n++) {
            String code = q.optString("id_categoria" + n, "0").trim();
            a.put("id_categoria" + n, code.isEmpty() || code.equals("00") ? "0" : code);
        }
        return null;
    }

    static Object eliminarDireccion(JSONObject q) throws JSONException {
        JSONObject u = user(q);
        if (u == null) return fail("Sesión no válida, ingrese de nuevo");
        JSONObject a = address(u, q.optString("id_direccion"));
        if (a == null) return fail("La dirección no existe");
        addresses.remove(a);
        return ok("Dirección eliminada");
    }

    // ---- H. restaurant locations ----

    /** A bare array, no codes. */
    static Object ubicaciones(JSONObject q) throws JSONException {
        JSONArray list = new JSONArray();
        for (JSONObject s : list(seed.getJSONArray("ubicaciones"))) {
            JSONArray hours = s.getJSONArray("horarios");
            list.put(new JSONObject().put("id_ubicacion", s.getString("id_ubicacion")).put("nombre", s.getString("nombre"))
                    .put("direccion", s.getString("direccion")).put("telefono", s.getString("telefono"))
                    .put("horarios", hours).put("horario_hoy", hours.length() > 0 ? new JSONArray().put(hours.getJSONObject(0)) : hours)
                    .put("imagen", img(s.getString("imagen")))
                    .put("latitud", s.getString("latitud")).put("longitud", s.getString("longitud")));
        }
        return list;
    }

    static Object ubicacion(JSONObject q) throws JSONException {
        for (JSONObject s : list(seed.getJSONArray("ubicaciones"))) {
            if (!s.getString("id_ubicacion").equals(q.optString("id_ubicacion"))) continue;
            JSONArray services = new JSONArray();
            for (JSONObject v : list(s.getJSONArray("servicios")))
                services.put(new JSONObject().put("nombre", v.getString("nombre")).put("imagen_servicio", img(v.getString("imagen"))));
            return ok("Servicios").put("servicios", services);
        }
        return fail("La ubicación no existe");
    }

    // ---- I. friends ----

    /** estado of other as seen by me: "2" friends, "1" request pending either way, "0" none. */
    private static String estado(String me, String other) throws JSONException {
        if (friendships.contains(pair(me, other))) return "2";
        return pending(me, other) != null || pending(other, me) != null ? "1" : "0";
    }

    private static JSONObject pending(String from, String to) throws JSONException {
        for (JSONObject r : requests) if (r.getString("de").equals(from) && r.getString("para").equals(to)) return r;
        return null;
    }

    private static JSONObject row(JSONObject u, String estado) throws JSONException {
        return new JSONObject().put("id_usuario", id(u)).put("usuario", u.getString("usuario"))
                .put("nombre", u.getString("nombre") + " " + u.getString("apellido"))
                .put("imagen", picture(u)).put("estado", estado);
    }

    private static JSONObject usersReply(JSONArray list, String empty) throws JSONException {
        return (list.length() == 0 ? fail(empty) : ok("Usuarios")).put("usuarios", list);
    }

    static Object amigos(JSONObject q) throws JSONException {
        JSONObject me = user(q);
        if (me == null) return fail("Sesión no válida").put("usuarios", new JSONArray());
        JSONArray list = new JSONArray();
        for (JSONObject u : users)
            if (friendships.contains(pair(id(me), id(u)))) list.put(row(u, "2").put("id_solicitud", ""));
        return usersReply(list, "Aún no tiene amigos");
    }

    static Object solicitudes(JSONObject q) throws JSONException {
        JSONObject me = user(q);
        if (me == null) return fail("Sesión no válida").put("usuarios", new JSONArray());
        JSONArray list = new JSONArray();
        for (JSONObject r : requests)
            if (r.getString("para").equals(id(me)))
                list.put(row(userById(r.getString("de")), "1").put("id_solicitud", r.getString("id_solicitud")));
        return usersReply(list, "No tiene solicitudes de amistad");
    }

    static Object buscar(JSONObject q) throws JSONException {
        JSONObject me = user(q);
        if (me == null) return fail("Sesión no válida").put("usuarios", new JSONArray());
        String text = q.optString("busqueda").trim().toLowerCase(Locale.ROOT);
        JSONArray list = new JSONArray();
        for (JSONObject u : users) {
            String all = (u.getString("usuario") + " " + u.getString("nombre") + " " + u.getString("apellido") + " "
                    + u.getString("correo")).toLowerCase(Locale.ROOT);
            if (u != me && all.contains(text)) list.put(row(u, estado(id(me), id(u))));
        }
        return usersReply(list, "No se encontraron usuarios");
    }

    static Object agregarAmigo(JSONObject q) throws JSONException {
        JSONObject me = user(q);
        if (me == null) return fail("Sesión no válida");
        JSONObject to = userById(q.optString("id_destinatario"));
        if (to == null || to == me) return fail("El usuario no existe");
        if (!estado(id(me), id(to)).equals("0")) return fail("Ya son amigos o hay una solicitud pendiente");
        requests.add(new JSONObject().put("id_solicitud", String.valueOf(nextRequest++)).put("de", id(me)).put("para", id(to)));
        return ok("Solicitud de amistad enviada");
    }

    static Object eliminarAmigo(JSONObject q) throws JSONException {
        JSONObject me = user(q);
        if (me == null) return fail("Sesión no válida");
        if (!friendships.remove(pair(id(me), q.optString("id_usuario")))) return fail("No son amigos");
        return ok("Amigo eliminado");
    }

    static Object aceptarSolicitud(JSONObject q) throws JSONException {
        JSONObject r = received(q);
        if (r == null) return fail("La solicitud no existe");
        requests.remove(r);
        friendships.add(pair(r.getString("de"), r.getString("para")));
        return ok("Solicitud aceptada");
    }

    static Object rechazarSolicitud(JSONObject q) throws JSONException {
        JSONObject r = received(q);
        if (r == null) return fail("La solicitud no existe");
        requests.remove(r);
        return ok("Solicitud rechazada");
    }

    /** The pending request of id_solicitud received by the token's user, or null. */
    private static JSONObject received(JSONObject q) throws JSONException {
        JSONObject me = user(q);
        for (JSONObject r : requests)
            if (me != null && r.getString("id_solicitud").equals(q.optString("id_solicitud"))
                    && r.getString("para").equals(id(me))) return r;
        return null;
    }
}
