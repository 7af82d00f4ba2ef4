/* Stand-in for the tunnel core (libbox), which no registry serves: see README. */
package cc.galvefen.libbox;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The tun inbound of the config: addresses, MTU, routes and per-app packages. */
public final class TunOptions {
    private final int mtu;
    private final List<RoutePrefix> inet4 = new ArrayList<>();
    private final List<RoutePrefix> inet6 = new ArrayList<>();
    private final List<RoutePrefix> routes = new ArrayList<>();
    private final List<String> include;
    private final List<String> exclude;

    TunOptions(JSONObject tun) throws JSONException {
        mtu = tun.optInt("mtu", 1500);
        for (String address : strings(tun, "address")) {
            RoutePrefix prefix = prefix(address);
            (prefix.address().contains(":") ? inet6 : inet4).add(prefix);
        }
        for (String route : strings(tun, "route_address")) {
            routes.add(prefix(route));
        }
        // Without routes of its own the tunnel takes all traffic of each family it has an address in.
        if (routes.isEmpty()) {
            if (!inet4.isEmpty()) {
                routes.add(new RoutePrefix("0.0.0.0", 0));
            }
            if (!inet6.isEmpty()) {
                routes.add(new RoutePrefix("::", 0));
            }
        }
        include = strings(tun, "include_package");
        exclude = strings(tun, "exclude_package");
    }

    private static List<String> strings(JSONObject object, String key) throws JSONException {
        List<String> list = new ArrayList<>();
        JSONArray array = object.optJSONArray(key);
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(array.getString(i));
        }
        return list;
    }

    private static RoutePrefix prefix(String text) {
        String[] parts = text.split("/");
        int bits = parts.length > 1 ? Integer.parseInt(parts[1]) : parts[0].contains(":") ? 128 : 32;
        return new RoutePrefix(parts[0], bits);
    }

    public int getMTU() {
        return mtu;
    }

    public RoutePrefixIterator getInet4Address() {
        return new RoutePrefixIterator(inet4);
    }

    public RoutePrefixIterator getInet6Address() {
        return new RoutePrefixIterator(inet6);
    }

    public RoutePrefixIterator getRouteAddress() {
        return new RoutePrefixIterator(routes);
    }

    public StringIterator getIncludePackage() {
        return new StringIterator(include);
    }

    public StringIterator getExcludePackage() {
        return new StringIterator(exclude);
    }
}
