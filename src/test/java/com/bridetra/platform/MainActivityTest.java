/*
 * Launches MainActivity under Robolectric with an Intent that carries urls served by ImageServer,
 * or no urls at all, and checks the rows of the list it shows.
 */
package com.bridetra.platform;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's start: MainActivity launched under Robolectric with urls of images served on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public ImageServer server = new ImageServer();

    private ListView launch(ArrayList<String> urls) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        if (urls != null)
            intent.putStringArrayListExtra(MainActivity.EXTRA_URLS, urls);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // MainActivity sets the ListView as its whole content view, so it is the first child of
        // the android.R.id.content frame.
        return (ListView) ((FrameLayout) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void listsTheImagesAtTheGivenUrls() throws Exception {
        ListView list = launch(new ArrayList<>(Arrays.asList(server.url("a.png"), server.url("b.png"))));
        // Lets the downloads finish and their results reach the main thread before the drawables
        // are checked.
        server.finishTasks();
        assertEquals(2, list.getChildCount());
        for (int i = 0; i < 2; i++) {
            // Each row is the FrameLayout built by ImageListAdapter, with the ImageView as its
            // only child.
            ImageView img = (ImageView) ((FrameLayout) list.getChildAt(i)).getChildAt(0);
            assertEquals(ImageServer.WIDTH, ((BitmapDrawable) img.getDrawable()).getBitmap().getWidth());
        }
    }

    @Test
    public void showsAnEmptyListWithoutUrls() {
        // With no extra at all, MainActivity falls back to an empty list.
        assertEquals(0, launch(null).getCount());
    }
}
