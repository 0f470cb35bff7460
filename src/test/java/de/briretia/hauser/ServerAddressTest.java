/*
 * Fixes the rules of ServerAddress. normalize must trim, lowercase the scheme and host, default to
 * http and drop the scheme's default port. It must refuse anything other than a bare origin, and
 * any remote host over plain http.
 */
package de.briretia.hauser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ServerAddressTest {
  @Test
  public void rulesForNormalizeLocalAndSame() {
    assertEquals("http://hauser.local:8123", ServerAddress.normalize(" hauser.local:8123 "));
    // The remote host is accepted here because it uses https; its default port 443 and the
    // trailing slash are dropped.
    assertEquals("https://home.example.org", ServerAddress.normalize("HTTPS://Home.Example.org:443/"));
    assertEquals("http://192.168.1.20", ServerAddress.normalize("http://192.168.1.20:80"));
    for (String refused : new String[] {
      "http://example.com", "http://8.8.8.8", "http://192.168.1.1234", "https://home.example.org/app",
      "https://home.example.org/?a=1", "https://home.example.org/#top", "https://user@home.example.org",
      "https://home.example.org:0", "ftp://nas.local", "http://"
    }) assertNull(refused, ServerAddress.normalize(refused));

    // Expected as local: names without dots, .local names, and the loopback, private, link-local
    // and shared IPv4 ranges, plus the IPv6 loopback, unique-local and link-local addresses.
    // 172.32 and 100.128 fall just outside their ranges, and 1.2.3 is not treated as local.
    for (String local : new String[] {
      "localhost", "nas", "hauser.local", "[::1]", "[fd00::1]", "[fe80::1]", "10.0.0.1", "127.0.0.1",
      "172.16.0.1", "172.31.255.255", "169.254.1.1", "100.64.0.1", "100.127.0.1"
    }) assertTrue(local, ServerAddress.local(local));
    for (String remote : new String[] {"example.com", "[2001:db8::1]", "172.32.0.1", "100.128.0.1", "192.169.0.1", "1.2.3"}) {
      assertFalse(remote, ServerAddress.local(remote));
    }

    // same compares origins only. Host case, the default port, the path and the query are ignored,
    // but another port, user info or an address that does not parse make it not the same.
    assertTrue(ServerAddress.same("http://hauser.local:8123", "http://HAUSER.local:8123/energy?x=1"));
    assertTrue(ServerAddress.same("https://home.example.org", "https://home.example.org:443/a"));
    assertFalse(ServerAddress.same("http://hauser.local:8123", "http://hauser.local:8124/"));
    assertFalse(ServerAddress.same("http://hauser.local:8123", "http://user@hauser.local:8123/"));
    assertFalse(ServerAddress.same("http://hauser.local:8123", "not a url"));
  }
}
