/*
 * Tests ImageLoader's display methods, its memory and disk caches, push notifications and
 * downloads under Robolectric, against ImageServer's 3-pixel-wide PNG on 127.0.0.1. Image checks
 * compare bitmap widths with ImageServer.WIDTH. Pending loads are completed with
 * server.finishTasks(), so a check made without that call expects the result at once, from a
 * cache. The adapter holds no urls and is passed only as the adapter argument.
 */
package com.bridetra.platform.util;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.widget.ImageView;

import com.bridetra.platform.ImageServer;
import com.bridetra.platform.adapter.ImageListAdapter;
import com.bridetra.platform.push.PushMessage;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImageLoaderTest {
    @Rule
    public ImageServer server = new ImageServer();

    private final Application app = RuntimeEnvironment.getApplication();
    private final ImageLoader loader = new ImageLoader();
    private final ImageListAdapter adapter = new ImageListAdapter(app, Collections.<String>emptyList());

    /**
     * A null drawable gives 0, so an empty view fails the width assertion instead of throwing.
     */
    private static int width(Drawable drawable) {
        return drawable == null ? 0 : ((BitmapDrawable) drawable).getBitmap().getWidth();
    }

    private ImageView view(String tag) {
        ImageView img = new ImageView(app);
        img.setTag(tag);
        return img;
    }

    @Test
    public void displayInAdapterShowsTheImageOnlyWhileTheTagIsTheUrl() throws Exception {
        String url = server.url("a.png");
        ImageListAdapter.ViewHolder vh = new ImageListAdapter.ViewHolder();
        vh.imageView = view(url);
        ImageListAdapter.ViewHolder rebound = new ImageListAdapter.ViewHolder();
        rebound.imageView = view(url);
        loader.displayInAdapter(url, adapter, vh);
        loader.displayInAdapter(url, adapter, rebound);
        // Retagging before the downloads finish acts like a row recycled to another url, so only
        // vh should receive the image.
        rebound.imageView.setTag("other");
        server.finishTasks();
        assertEquals(ImageServer.WIDTH, width(vh.imageView.getDrawable()));
        assertNull(rebound.imageView.getDrawable());

        // now cached: shown at once, again only where the tag matches
        vh.imageView = view(url);
        loader.displayInAdapter(url, adapter, vh);
        loader.displayInAdapter(url, adapter, rebound);
        assertEquals(ImageServer.WIDTH, width(vh.imageView.getDrawable()));
        assertNull(rebound.imageView.getDrawable());
    }

    @Test
    public void displayInAdapterView() throws Exception {
        ImageView img = view(server.url("a.png"));
        loader.displayInAdapterView(server.url("a.png"), adapter, img);
        server.finishTasks();
        assertEquals(ImageServer.WIDTH, width(img.getDrawable()));
    }

    @Test
    public void displayDownloadsThenUsesTheCache() throws Exception {
        ImageView img = view(null);
        loader.display(server.url("a.png"), img);
        server.finishTasks();
        assertEquals(ImageServer.WIDTH, width(img.getDrawable()));
        ImageView again = view(null);
        loader.display(server.url("a.png"), again);
        assertSame(((BitmapDrawable) img.getDrawable()).getBitmap(), ((BitmapDrawable) again.getDrawable()).getBitmap());
    }

    @Test
    public void displayWithTypeReadsTheDiskCache() throws Exception {
        // downloadBitmap gives null for port 1 below, so here the image can only come from the
        // file written next, named by the url's hashCode inside CACHE_DIR.
        String url = "http://127.0.0.1:1/on-disk.png";
        File file = new File(ImageFileCache.CACHE_DIR, String.valueOf(url.hashCode()));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), ImageServer.png());
        ImageView image = view(null);
        ImageView background = view(null);
        // Type 2 is expected to set the image drawable and type 1 the background, both at once
        // from disk, since finishTasks is never called.
        loader.displayWithType(url, image, 2);
        loader.displayWithType(url, background, 1);
        assertEquals(ImageServer.WIDTH, width(image.getDrawable()));
        assertEquals(ImageServer.WIDTH, width(background.getBackground()));
        assertNull(background.getDrawable());
    }

    @Test
    public void displayWithTypeDownloadsWhatNoCacheHolds() throws Exception {
        ImageView image = view(null);
        ImageView background = view(null);
        loader.displayWithType(server.url("a.png"), image, 2);
        // Type 0, like type 1, is expected to set the background and leave the drawable empty.
        loader.displayWithType(server.url("b.png"), background, 0);
        // A null url with no assertion; the test fails only if the call throws.
        loader.displayWithType(null, view(null), 2);
        server.finishTasks();
        assertEquals(ImageServer.WIDTH, width(image.getDrawable()));
        assertEquals(ImageServer.WIDTH, width(background.getBackground()));
        assertNull(background.getDrawable());
    }

    @Test
    public void displayPushPostsANotificationUnlessTheDownloadFails() throws Exception {
        String cached = "http://127.0.0.1:1/cached.png";
        // Placed straight into the memory cache under a url nothing serves, so this message needs
        // no download.
        loader.putBitmap(cached, Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        loader.displayPush(app, new PushMessage("cached", "text", cached));
        loader.displayPush(app, new PushMessage("title", "text", server.url("a.png")));
        loader.displayPush(app, new PushMessage("lost", "text", server.url("missing")));
        loader.displayPush(app, new PushMessage("no image", "text", null));
        server.finishTasks();
        List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
        // Four messages give two notifications, because the 404 for "missing" and the null url
        // post nothing. The cached message is expected first.
        assertEquals(2, posted.size());
        assertEquals("cached", posted.get(0).extras.getString(Notification.EXTRA_TITLE));
        Notification n = posted.get(1);
        assertEquals("title", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("text", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(ImageServer.WIDTH, n.getLargeIcon().getBitmap().getWidth());
    }

    @Test
    public void downloadBitmapGivesNullForNonHttpUrlsErrorsAndFailures() {
        // These calls run on the test thread. Each failing case is expected to give null rather
        // than throw: a 404, an upper-case scheme, port 1, a url containing a space, and null.
        assertEquals(ImageServer.WIDTH, loader.downloadBitmap(server.url("a.png")).getWidth());
        assertNull(loader.downloadBitmap(server.url("missing")));
        assertNull(loader.downloadBitmap(server.url("a.png").replace("http", "HTTP")));
        assertNull(loader.downloadBitmap("http://127.0.0.1:1/a.png"));
        assertNull(loader.downloadBitmap(server.url("a b.png")));
        assertNull(loader.downloadBitmap(null));
    }

    @Test
    public void cacheDemotesPastItsLimitAndIgnoresNullBitmaps() {
        // 1001 one-pixel bitmaps go in, and the test expects each one still to come back from
        // getBitmap, so going past the limit must lose none of them.
        Bitmap[] bitmaps = new Bitmap[1001];
        for (int i = 0; i < bitmaps.length; i++) {
            bitmaps[i] = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
            loader.putBitmap("u" + i, bitmaps[i]);
        }
        // A null bitmap must not replace the one already stored for "u1000".
        loader.putBitmap("u1000", null);
        for (int i = 0; i < bitmaps.length; i++)
            assertSame(bitmaps[i], loader.getBitmap("u" + i));
    }

    @Test
    public void cachesClearOnceTheListIsIdleForTheDelay() {
        String url = server.url("a.png");
        ImageView img = view(url);
        loader.putBitmap(url, Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        loader.displayInAdapterView(url, adapter, img);
        // Nine idle seconds, another display call, then nine more: 18 seconds in all but 9 since
        // the last call, and the bitmap stays cached. One more second makes 10 since the last call
        // and the cache is expected empty, so each display call restarts the delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        loader.displayInAdapterView(url, adapter, img);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertNotNull(loader.getBitmap(url));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(loader.getBitmap(url));
    }
}
