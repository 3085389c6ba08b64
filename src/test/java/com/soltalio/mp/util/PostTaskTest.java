/*
 * Tests PostTask and PostFileTask end to end over HTTP, against an ApiServer started on a free
 * local port before each test and stopped after it. Each task is started with execute and then
 * polled by await until it sets finish or fail. Results are then checked by reading the server
 * back with plain GET requests. One test posts a cover, uploads its thumbnail and checks the cover
 * list; the other expects fail for a missing upload file and for an unknown endpoint.
 */
package com.soltalio.mp.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.ApiServer;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;

// PostTask / PostFileTask against the stand-in API (stubs/ApiServer.java) started in-process.
@RunWith(RobolectricTestRunner.class)
public class PostTaskTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private ApiServer server;
    private String root_url;

    @Before
    public void start_server() throws Exception {
        // Port 0 lets the system pick a free port, which root_url then carries; a new server per
        // test means cover ids restart at 1001 and the cover list starts empty.
        server = ApiServer.start(0, new File("stubs/data"));
        root_url = server.root_url();
    }

    @After
    public void stop_server() {
        server.stop();
    }

    /**
     * Anything that is not a PostTask is cast to PostFileTask, so passing another type throws
     * ClassCastException.
     */
    private static boolean done(Object task) {
        if (task instanceof PostTask) return ((PostTask) task).finish || ((PostTask) task).fail;
        return ((PostFileTask) task).finish || ((PostFileTask) task).fail;
    }

    private static void await(Object task) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done(task) && System.currentTimeMillis() < end) {
            // Runs whatever has been posted to the main Looper, which Robolectric does not run on
            // its own, so result handling queued there can set finish or fail; the 20 ms sleep
            // gives the server threads time.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Fails the test once the 10 s deadline passes with neither flag set.
        assertTrue("task did not end within 10 s", done(task));
    }

    private static byte[] get(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Checking the status first makes a 404 show up as a status mismatch instead of an
        // IOException from getInputStream.
        assertEquals(200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) { return in.readAllBytes(); }
    }

    @Test
    public void post_cover_then_thumb() throws Exception {
        PostTask post = new PostTask();
        post.filename = "my_song";
        post.post_json_obj = new JSONObject().put("song_id", "1").put("template_id", "11")
                .put("tempo", 400).put("note_list", "AAAHLIY").put("cover_title", "My star")
                .put("creator", "tester").put("type", "cover");
        post.execute(root_url + "post-song");
        await(post);
        assertTrue(post.finish);
        assertNotNull(post.cover_id);

        File thumb = tmp.newFile("my_song.thumb.jpg");
        byte[] bytes = Files.readAllBytes(Paths.get("stubs", "data", "img", "101"));
        Files.write(thumb.toPath(), bytes);
        PostFileTask ftask = new PostFileTask();
        ftask.filename = thumb.getPath();
        ftask.type = "thumb";
        // With type=1 the server stores the upload as the cover's thumb; a cover_id it has not
        // stored gets 400.
        ftask.execute(root_url + "post-img?cover_id=" + post.cover_id + "&type=1");
        await(ftask);
        assertTrue(ftask.finish);
        assertNotNull(ftask.file_id);
        // The server answers img/<id> from its upload folder first, so equal bytes show that the
        // upload stored exactly the file's content.
        assertArrayEquals(bytes, get(root_url + "img/" + ftask.file_id));

        // The list is newest first and holds only this test's cover; its title comes from the
        // posted cover_title.
        JSONArray list = new JSONObject(new String(get(root_url + "list-song?type=cover"), "UTF-8")).getJSONArray("list");
        assertEquals(1, list.length());
        assertEquals(post.cover_id, list.getJSONObject(0).getString("cover_id"));
        assertEquals(ftask.file_id, list.getJSONObject(0).getString("thumb"));
        assertEquals("My star", list.getJSONObject(0).getString("title"));
    }

    @Test
    public void missing_file_and_bad_url_fail() throws Exception {
        PostFileTask ftask = new PostFileTask();
        ftask.filename = new File(tmp.getRoot(), "no_such.m4a").getPath();
        ftask.type = "audio";
        // No cover exists on this fresh server, so the request could not succeed even with a real
        // file; only fail is checked.
        ftask.execute(root_url + "post-audio?cover_id=1001");
        await(ftask);
        assertTrue(ftask.fail);
        assertFalse(ftask.finish);

        PostTask post = new PostTask();
        post.post_json_obj = new JSONObject().put("note_list", "");
        // The server answers any unknown path with 404.
        post.execute(root_url + "no-such-endpoint");
        await(post);
        assertTrue(post.fail);
        assertFalse(post.finish);
    }
}
