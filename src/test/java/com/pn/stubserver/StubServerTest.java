package com.pn.stubserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StubServerTest {
    private StubServer server;
    private int status;

    @Before
    public void start() throws Exception {
        server = new StubServer(0);
        server.start();
    }

    @After
    public void stop() {
        server.stop();
    }

    private JSONObject post(String path, JSONObject body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + server.port() + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream os = c.getOutputStream()) {
            os.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        status = c.getResponseCode();
        try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void guestSignInThenOrderAndReceipt() throws Exception {
        server.setPrice("p1", 199);
        String jwt = post("/api/guest", new JSONObject().put("deviceid", "dev1")).getString("jwt");
        JSONObject payload = new JSONObject(new String(Base64.getUrlDecoder().decode(jwt.split("\\.")[1]), StandardCharsets.UTF_8));
        assertEquals("guest", payload.getString("provider"));
        assertEquals("dev1", payload.getString("identifier"));
        assertEquals(18, payload.getInt("age"));
        assertEquals(payload.getString("uid"), post("/api/guest", new JSONObject().put("deviceid", "dev1")).getString("uid"));

        JSONObject order = post("/api/order", new JSONObject().put("jwt", jwt).put("productid", "p1").put("srvid", "s1").put("nonce", "n1"));
        assertEquals(199, order.getInt("price"));
        JSONObject data = new JSONObject().put("productId", "p1").put("purchaseToken", "tok").put("orderId", "GPA.1");
        JSONObject receipt = new JSONObject().put("jwt", jwt).put("orderid", order.getString("orderid")).put("productid", "p1")
                .put("purchasetoken", "tok").put("transactionid", "GPA.1")
                .put("receipt", new JSONObject().put("INAPP_PURCHASE_DATA", data.toString()).toString());
        JSONObject wrong = new JSONObject(receipt.toString()).put("transactionid", "GPA.2");
        post("/api/receipt", wrong);
        assertEquals(400, status);
        assertEquals("n1", post("/api/receipt", receipt).getString("nonce"));
        post("/api/receipt", receipt);
        assertEquals(409, status);

        post("/api/order", new JSONObject().put("jwt", jwt + "x").put("productid", "p1"));
        assertEquals(401, status);
        assertTrue(post("/api/nothing", new JSONObject()).has("error"));
    }
}
