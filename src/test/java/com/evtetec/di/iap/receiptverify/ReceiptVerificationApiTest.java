/*
 * Drives ReceiptVerificationApi against a local HttpServer that stays up for the whole class. Each
 * incoming request's URI, trace header and body are recorded to a queue, and the request is then
 * answered by whatever handler answer holds: ReceiptServerStandIn by default, or a fixed reply
 * from answerWith. Posts and their callbacks run on the library's worker thread, so network tests
 * wait on blocking queues with 10-second timeouts. Client-side failures are already there when
 * verifyReceipt returns, and clientCodes reads them with no wait.
 */
package com.evtetec.di.iap.receiptverify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.evtetec.di.iap.network.Environment;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import receiptserver.ReceiptServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class ReceiptVerificationApiTest {

    /**
     * The test app's package, expected as appId. Google requests get it from appContext; Amazon
     * requests get it even when they carry neither appId nor appContext.
     */
    private static final String PACKAGE = "com.prinonor.DisneyMagicBrushTimer_goo";

    /** What the server received: path and query, trace header, body. */
    private static final BlockingQueue<String[]> received = new LinkedBlockingQueue<>();
    /**
     * volatile because the server's handler thread reads it while the test thread swaps it between
     * tests.
     */
    private static volatile HttpHandler answer;
    private static HttpServer server;

    private final Application app = RuntimeEnvironment.getApplication();
    private final BlockingQueue<InAppStatus> statuses = new LinkedBlockingQueue<>();
    private ReceiptVerificationApi api;

    @BeforeClass
    public static void startServer() throws Exception {
        server = ReceiptServerStandIn.start();
        // Replaces the "/" context, so that every request is first recorded and then answered by
        // the current handler.
        server.removeContext("/");
        server.createContext("/", exchange -> {
            // Index 0 is the path with its query, 1 is the trace header or null when it is absent,
            // and 2 is the body.
            received.add(new String[] {exchange.getRequestURI().toString(),
                    exchange.getRequestHeaders().getFirst("X-IAPClient-TraceID"),
                    new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)});
            // Delegates only after recording, so a test can still inspect the request if the
            // answer throws.
            answer.handle(exchange);
        });
        // Points Environment.getHost at this server for the whole class; stopServer clears the
        // property again.
        System.setProperty(Environment.HOST_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort());
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
        System.clearProperty(Environment.HOST_PROPERTY);
    }

    /** The library's singleton and environment are static and outlive each test's app. */
    @Before
    public void freshLibrary() throws Exception {
        Field single = ReceiptVerificationApi.class.getDeclaredField("dmoReceiptVerification");
        single.setAccessible(true);
        // Clears the static singleton, so that getInstance below builds a new one bound to this
        // test's app and to "game-42".
        single.set(null, null);
        // Resets the static environment, so no test inherits the one set by
        // verifyAppIdAndEnvironmentReachTheRequest.
        ReceiptVerificationApi.setEnvironment(null);
        received.clear();
        answer = new ReceiptServerStandIn();
        api = ReceiptVerificationApi.getInstance(app, statuses::add, "game-42");
    }

    private static void answerWith(String reply) {
        answer = (HttpExchange exchange) -> {
            byte[] body = reply.getBytes(StandardCharsets.UTF_8);
            // For HttpServer, -1 means no body, while 0 would mean a chunked body of unknown
            // length.
            exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        };
    }

    private InAppStatus nextStatus() throws InterruptedException {
        InAppStatus status = statuses.poll(10, TimeUnit.SECONDS);
        assertNotNull("no status reached the listener", status);
        return status;
    }

    private static String[] nextRequest() throws InterruptedException {
        String[] request = received.poll(10, TimeUnit.SECONDS);
        assertNotNull("no request reached the server", request);
        return request;
    }

    private static JSONObject google() throws Exception {
        return new JSONObject().put("platform", "googlePlayV3").put("signed-data", "{\"orderId\":\"GPA.1\"}")
                .put("signature", "c2lnbg==").put("appId", "com.game");
    }

    private static JSONObject amazon() throws Exception {
        return new JSONObject().put("platform", "amazonV2").put("purchase-token", "tok-1")
                .put("userId", "user-1").put("productId", "brush.gold");
    }

    /**
     * Works only for failures reported during the call: it clears statuses, calls verifyReceipt
     * and reads what is already there. A request that went to the server would therefore show up
     * as an empty list.
     */
    private List<Integer> clientCodes(JSONObject details) {
        statuses.clear();
        api.verifyReceipt(details);
        List<Integer> codes = new ArrayList<>();
        for (InAppStatus status : statuses) {
            codes.add(status.getCode());
        }
        return codes;
    }

    @Test
    public void googleReceiptIsPostedAndUnpaidStatusReachesListener() throws Exception {
        // Uses "signedData" where google() uses "signed-data"; both spellings reach the body as
        // "receipt". appContext makes the package the appId.
        api.verifyReceipt(new JSONObject().put("platform", "googlePlayV3").put("signedData", "R0")
                .put("signature", "S0").put("appContext", app));
        String[] request = nextRequest();
        assertEquals("/verify/game-42", request[0]);
        // No trace id was given, so the header is absent.
        assertNull(request[1]);
        JSONObject body = new JSONObject(request[2]);
        assertEquals("googlePlayV3", body.getString("platform"));
        assertEquals(PACKAGE, body.getString("appId"));
        assertEquals("R0", body.getString("receipt"));
        assertEquals("S0", body.getString("signature"));
        InAppStatus status = nextStatus();
        // The default handler answers every receipt as not paid.
        assertEquals(ReceiptServerStandIn.NOT_PAID_CODE, (int) status.getCode());
        assertNotNull(status.getName());

        api.verifyReceipt(google());
        body = new JSONObject(nextRequest()[2]);
        assertEquals("com.game", body.getString("appId"));
        assertEquals("{\"orderId\":\"GPA.1\"}", body.getString("receipt"));
        assertEquals(ReceiptServerStandIn.NOT_PAID_CODE, (int) nextStatus().getCode());
    }

    @Test
    public void amazonReceiptIsPostedWithThePackageAsAppId() throws Exception {
        api.verifyReceipt(amazon());
        JSONObject body = new JSONObject(nextRequest()[2]);
        assertEquals("amazonV2", body.getString("platform"));
        assertEquals(PACKAGE, body.getString("appId"));
        assertEquals("tok-1", body.getString("purchase-token"));
        assertEquals("user-1", body.getString("userId"));
        assertEquals("brush.gold", body.getString("productId"));
        assertEquals(ReceiptServerStandIn.NOT_PAID_CODE, (int) nextStatus().getCode());
    }

    @Test
    public void badInputReachesListenerAsClientStatus() throws Exception {
        int format = InAppClientCodes.INVALID_REQUEST_FORMAT_CODE;
        // An empty object fails on the platform alone, and "appleV1" is reported as an unsupported
        // platform.
        assertEquals(Arrays.asList(InAppClientCodes.INVALID_PLATFORM_CODE), clientCodes(new JSONObject()));
        assertEquals(Arrays.asList(InAppClientCodes.INAPP_PLATFORM_NOT_UNSUPPORTED_CODE),
                clientCodes(new JSONObject().put("platform", "appleV1")));
        JSONObject noReceipt = google();
        noReceipt.remove("signed-data");
        // One call can yield two statuses. A missing receipt gives its own code and then the
        // general format code, so the list is [1004, 1003].
        assertEquals(Arrays.asList(InAppClientCodes.INVALID_SIGNED_DATA_CODE, format), clientCodes(noReceipt));
        JSONObject noSignature = google();
        noSignature.remove("signature");
        assertEquals(Arrays.asList(InAppClientCodes.INVALID_SIGNATURE_CODE, format), clientCodes(noSignature));
        JSONObject noApp = google();
        noApp.remove("appId");
        // A Google request without appId or appContext, or with an empty appId, gets only the
        // format code.
        assertEquals(Arrays.asList(format), clientCodes(noApp));
        assertEquals(Arrays.asList(format), clientCodes(google().put("appId", "")));

        JSONObject noToken = amazon();
        noToken.remove("purchase-token");
        // Only the first code is checked for each missing Amazon field.
        assertEquals(InAppClientCodes.INVALID_PURCHASE_TOKEN_CODE, clientCodes(noToken).get(0));
        JSONObject noUser = amazon();
        noUser.remove("userId");
        assertEquals(InAppClientCodes.INVALID_USERID_CODE, clientCodes(noUser).get(0));
        JSONObject noProduct = amazon();
        noProduct.remove("productId");
        assertEquals(InAppClientCodes.INVALID_PRODUCT_ID_CODE, clientCodes(noProduct).get(0));
        // A "return" value that is not a list is reported as a format error.
        assertEquals(Arrays.asList(format), clientCodes(amazon().put("return", "not a list")));
        // None of the calls above reached the server: nothing arrives within 300 ms.
        assertNull(received.poll(300, TimeUnit.MILLISECONDS));
    }

    @Test
    public void returnFieldsAndTraceIdGoOut() throws Exception {
        api.verifyReceipt(google(), EnumSet.of(ReceiptVerificationReturnFields.IS_TRIAL,
                ReceiptVerificationReturnFields.TIMESTAMP, ReceiptVerificationReturnFields.PRODUCT_ID), "trace-7");
        String[] request = nextRequest();
        assertEquals("/verify/game-42?fields=productId,timestamp,isTrial", request[0]);
        assertEquals("trace-7", request[1]);
    }

    @Test
    public void testModeReportsUrlAndJson() throws Exception {
        List<Object> reported = new ArrayList<>();
        // With test mode on, the unit-test listener is told the URL and the body during
        // verifyReceipt, so both are in reported right away.
        api.setTestModeOn(true);
        api.setUnitTestListener(new UnitTestListener() {
            public void utPostNetworkUrl(String url) {
                reported.add(url);
            }

            public void utPostJSONRequest(JSONObject jsonRequest) {
                reported.add(jsonRequest);
            }
        });
        api.verifyReceipt(amazon());
        assertEquals(System.getProperty(Environment.HOST_PROPERTY) + "/verify/game-42", reported.get(0));
        assertEquals("tok-1", ((JSONObject) reported.get(1)).getString("purchase-token"));
        // Waits for the status, so that the post finishes inside this test and does not spill into
        // the next one.
        nextStatus();
    }

    @Test
    public void paidAnswerArrivesWithItsData() throws Exception {
        // Code 0 with a "data" object: the code matches STATUS_SUCCESS and the data reaches the
        // listener unchanged.
        answerWith("{\"code\":0,\"name\":\"OK\",\"message\":\"paid\",\"data\":{\"orderId\":\"GPA.1\"}}");
        api.verifyReceipt(google());
        InAppStatus status = nextStatus();
        assertEquals(Constants.STATUS_SUCCESS, status.getCode());
        assertEquals("GPA.1", status.getData().getString("orderId"));
    }

    @Test
    public void verifyAppIdAndEnvironmentReachTheRequest() throws Exception {
        // An empty 200 body is not JSON, so the status falls back to INVALID_STATUS_CODE, and the
        // test expects the name "SERVICE.ERROR".
        answerWith("");
        // The verify app id replaces the path segment: "/verify/game-43".
        api.setVerifyAppId("game-43");
        assertEquals("game-43", api.getVerifyAppId());
        api.verifyReceipt(google());
        assertEquals("/verify/game-43", nextRequest()[0]);
        InAppStatus status = nextStatus();
        assertEquals(InAppClientCodes.INVALID_STATUS_CODE, status.getCode());
        assertEquals("SERVICE.ERROR", status.getName());

        // The "environment" field selects the enum constant by its name and stores it statically.
        // With that environment set, the same empty reply comes back with a null name.
        api.verifyReceipt(google().put("environment", "GAE_EXTERNAL_PROD"));
        assertEquals(Environment.GAE_EXTERNAL_PROD, ReceiptVerificationApi.getEnvironment());
        assertEquals(true, ReceiptVerificationApi.isProd());
        status = nextStatus();
        assertEquals(InAppClientCodes.INVALID_STATUS_CODE, status.getCode());
        assertNull(status.getName());
    }
}
