package de.briretia.hauser;

import java.net.URI;
import java.util.Locale;

public final class ServerAddress {
  public static String normalize(String input) {
    String raw = input.trim();
    if (!raw.contains("://")) raw = "http://" + raw;

    try {
      URI uri = new URI(raw);
      String scheme = uri.getScheme().toLowerCase(Locale.ROOT);
      String host = uri.getHost();
      String path = uri.getPath();
      // Rejects user info, a query, a fragment, any path beyond "/", and port 0 or above 65535;
      // getPort is -1 when no port is given, and host is null when the authority is not a valid
      // server name.
      if (
        host == null
        || uri.getUserInfo() != null
        || uri.getRawQuery() != null
        || uri.getRawFragment() != null
        || !(path.isEmpty() || path.equals("/"))
        || uri.getPort() == 0
        || uri.getPort() > 65_535
      ) return null;
      host = host.toLowerCase(Locale.ROOT);
      if (
        (!scheme.equals("https") && !(scheme.equals("http") && local(host)))
      ) return null;
      int port = uri.getPort();
      int defaultPort = scheme.equals("https") ? 443 : 80;
      if (port == defaultPort) port = -1;
      return scheme + "://" + host + (port == -1 ? "" : ":" + port);
    } catch (Exception error) {
      return null;
    }
  }

  /**
   * Accepts localhost, names ending in .local, and single-label names; bracketed IPv6 hosts count
   * only as fc/fd unique-local, fe80 link-local or ::1.
   */
  public static boolean local(String host) {
    if (host.equals("localhost") || host.endsWith(".local")) return true;
    if (!host.contains(".") && !host.contains(":")) return true;
    if (host.startsWith("[")) {
      return host.startsWith("[fd")
        || host.startsWith("[fc")
        || host.startsWith("[fe80:")
        || host.equals("[::1]");
    }

    String[] parts = host.split("\\.");
    if (parts.length != 4) return false;
    int[] octets = new int[4];
    try {
      for (int i = 0; i < 4; i++) {
        if (!parts[i].matches("[0-9]{1,3}")) return false;
        octets[i] = Integer.parseInt(parts[i]);
        if (octets[i] > 255) return false;
      }
    } catch (Exception error) {
      return false;
    }
    return octets[0] == 10
      || octets[0] == 127
      || (octets[0] == 192 && octets[1] == 168)
      || (octets[0] == 172 && octets[1] >= 16 && octets[1] <= 31)
      || (octets[0] == 169 && octets[1] == 254)
      || (octets[0] == 100 && octets[1] >= 64 && octets[1] <= 127);
  }

  public static boolean same(String origin, String url) {
    try {
      URI uri = new URI(url);
      return origin.equals(normalize(uri.getScheme() + "://" + uri.getRawAuthority()));
    } catch (Exception error) {
      return false;
    }
  }
}
