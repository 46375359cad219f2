/*
 * These tests check how ServerRequest builds its query and pages through results, using a JDK
 * HttpServer bound to localhost. The server logs each path with its query and answers a page of up
 * to 50 attempt rows, taken from the offset in the query and the count in total. Each page also
 * carries one deleted uri and a current_time, both derived from that offset. Each test sets total
 * and status, then runs the request synchronously.
 */
package com.EvmeVan.comm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.EvmeVan.app.LtgApp;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ServerRequestTest {
    private HttpServer server;
    /**
     * The list is synchronized because the handler adds to it on the server's own threads while
     * the test thread reads it.
     */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private int total;
    private int status = 200;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port, which is read back when the app's base URL is
        // set.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/v1/", exchange -> {
            String query = exchange.getRequestURI().getRawQuery();
            requests.add(exchange.getRequestURI().getPath() + "?" + query);
            // The offset is pulled out of the query with a regex. A query with no offset parameter
            // leaves the string unchanged, so parseInt throws on it.
            int offset = Integer.parseInt(query.replaceAll(".*offset=(\\d+).*", "$1"));
            JSONObject reply = new JSONObject();
            try {
                JSONArray objects = new JSONArray();
                // Rows run from offset up to the smaller of total and offset + 50. With total 120
                // and offset 100 that gives rows 100 to 119, a short page of 20.
                for (int i = offset; i < Math.min(total, offset + 50); i++)
                    objects.put(new JSONObject().put("resource_uri", "/api/v1/attempt/" + i + "/"));
                reply.put("objects", objects);
                // The deleted uri is 1000 + offset, so the first page returns attempt 1000.
                reply.put("deleted_objects", new JSONArray().put("/api/v1/attempt/" + (1000 + offset) + "/"));
                // The day digit is 1 + offset / 50: offsets 0, 50 and 100 give days 1, 2 and 3.
                reply.put("meta", new JSONObject().put("current_time", "2026-01-0" + (1 + offset / 50) + "T00:00:00"));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
            // Every page is sent with the status the test chose, so a 500 applies from the very
            // first page.
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.setProperty(LtgApp.SERVER_URL_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort() + "/api/v1/");
    }

    @After
    public void stopServer() {
        server.stop(0);
        System.clearProperty(LtgApp.SERVER_URL_PROPERTY);
    }

    @Test
    public void buildsTheQueryInItsOrderAndPagesUntilAShortPage() {
        // A total of 120 is served as pages of 50, 50 and 20; the short third page is what stops
        // the paging.
        total = 120;
        ServerRequest request = new ServerRequest.Builder("attempt", ServerRequest.RequestName.GET_ELEMENTS)
                .setFilter("school", new String[]{"12", "13"})
                .setIcludeDeleted(true)
                .setModifiedDate("2017-01-01T00:00:00")
                .setUserId("5")
                .setParams(new String[]{"platform"}, new String[]{"0"})
                .build();

        assertTrue(request.executeSynchronized());

        assertEquals(3, requests.size());
        // The filter values are joined with commas, include_deleted is sent without a value, the
        // colons in the date are percent-encoded, and offset and limit always come last.
        assertEquals("/api/v1/attempt?school__in=12,13&include_deleted&modified_data__gte=2017-01-01T00%3A00%3A00&user=5&platform=0&offset=0&limit=50", requests.get(0));
        assertTrue(requests.get(2).endsWith("&offset=100&limit=50"));
        ServerRequest.DownloadResults results = request.getDownloadResults();
        assertEquals(120, results.elements.length());
        // deleted ids are read from the first page only, the date from the last
        assertArrayEquals(new Object[]{"/api/v1/attempt/1000/"}, results.deletedIds);
        // The last page has offset 100, which gives day 1 + 100 / 50 = 3.
        assertEquals("2026-01-03T00:00:00", results.getDate);
    }

    @Test
    public void anErrorStatusIsAFailure() {
        total = 3;
        // The status is set before the request runs, so the very first page already fails.
        status = 500;
        ServerRequest request = new ServerRequest.Builder("attempt", ServerRequest.RequestName.GET_ELEMENTS).build();

        assertFalse(request.executeSynchronized());
        // Even when the request fails, the one request sent carries only the paging parameters,
        // since the builder was given no filters.
        assertEquals("/api/v1/attempt?offset=0&limit=50", requests.get(0));
    }
}
