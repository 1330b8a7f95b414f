/*
 * Stand-in for the vendor's backend server (not reachable here): a small HTTPS server on this
 * machine's loopback address, port 8443, answering tokenRegistration and GetAutologin. The host
 * names in the app's code reach it through the hosts file stubs/hosts; its key, made by prebuild.sh,
 * is the trust store that the JVM is given (see pom.xml). It asks the store stand-in whether a
 * purchase token is real, as the vendor's server asks Google.
 */
package backend;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.Store;
import com.google.gson.Gson;
import com.melrorel.vpn.utils.PasswordHelper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.time.Instant;
import java.time.Period;
import java.time.ZoneOffset;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class BackendServer {
    private static final String HOST = "https://app.backend.example:8443";
    private static final int SUBSCRIPTION_PURCHASED = 4;

    private static HttpsServer server;
    /** The user name of each registered purchase token. */
    private static final Map<String, String> users = new ConcurrentHashMap<>();
    private static final Map<String, Integer> states = new ConcurrentHashMap<>();

    public static synchronized void start() throws Exception {
        if (server != null) return;
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/backend-0.3-ver2/tokenRegistration", BackendServer::registerToken);
        server.createContext("/rest/GetAutologin", BackendServer::autologin);
        server.start();
    }

    /** A test's own call: the subscription state (Profile.NotificationType's number) of a token. */
    public static void setState(String token, int state) {
        states.put(token, state);
    }

    private static void registerToken(HttpExchange exchange) throws IOException {
        String token = null;
        for (String param : new String(exchange.getRequestBody().readAllBytes(), UTF_8).split("&")) {
            if (param.startsWith("pt=")) token = URLDecoder.decode(param.substring(3), UTF_8);
        }
        boolean noToken = token == null || token.isEmpty();
        Map<String, Object> answer = new HashMap<>();
        answer.put("code", noToken ? 1 : 0);
        Purchase purchase = Store.findPurchase(token);
        if (noToken) {
            answer.put("error", "No purchase token");
        } else if (purchase != null) {
            String sku = purchase.getProducts().get(0);
            List<ProductDetails.PricingPhase> phases = Store.findProduct(sku).getSubscriptionOfferDetails().get(0)
                    .getPricingPhases().getPricingPhaseList();
            Period period = Period.parse(phases.get(phases.size() - 1).getBillingPeriod());
            Map<String, Object> user = new HashMap<>();
            user.put("name", users.computeIfAbsent(token, t -> "user" + UUID.randomUUID().toString().substring(0, 8)));
            user.put("valid_until", Instant.ofEpochMilli(purchase.getPurchaseTime()).atZone(ZoneOffset.UTC).plus(period).toEpochSecond());
            user.put("purchase_token", token);
            user.put("sku", sku);
            user.put("state", states.getOrDefault(token, SUBSCRIPTION_PURCHASED));
            answer.put("user", user);
            answer.put("vpnHost", HOST);
        }
        send(exchange, 200, new Gson().toJson(answer));
    }

    /** The .ovpn config of the user that the Basic credentials name. */
    private static void autologin(HttpExchange exchange) throws IOException {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String[] login = auth == null || !auth.startsWith("Basic ") ? new String[0]
                : new String(Base64.getDecoder().decode(auth.substring(6)), UTF_8).split(":", 2);
        if (login.length != 2 || !users.containsValue(login[0]) || !login[1].equals(PasswordHelper.createPassword(login[0]))) {
            send(exchange, 401, "Unauthorized");
            return;
        }
        send(exchange, 200, "# VPN config of " + login[0] + "\nclient\ndev tun\nproto udp\n"
                + "remote us.vpn.backend.example 1194\nresolv-retry infinite\nnobind\n"
                + "<auth-user-pass>\n" + login[0] + "\n" + login[1] + "\n</auth-user-pass>\n");
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
