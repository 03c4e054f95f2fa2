/*
 * Starts the app from its launcher activity through AppHost, prints the toolbar title, the visible
 * track rows and the player's state and track title, then saves a PNG of the whole window. It
 * checks that the title and rows match the string resources and that the seek bar and play button
 * exist. The AudioService instance is fetched from the host only after launch.
 */
package com.sylarel.evillaughsounds;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/**
 * The start: Android (Robolectric here, with AppHost doing the service host's part) opens the
 * manifest's launcher activity. It prints what the screen shows and writes a screenshot to
 * target/screenshot.png. README: mvn -q test -Dtest=LauncherTest
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LauncherTest {

    @Test
    public void appStartsFromLauncherWithListAndControls() throws Exception {
        AppHost host = new AppHost();
        Activity screen = host.launch();
        View root = screen.getWindow().getDecorView();

        Toolbar toolbar = (Toolbar) screen.findViewById(R.id.toolbar);
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        List<String> rows = new ArrayList<>();
        // Only the children the RecyclerView has laid out are visited, so the row check below
        // holds only if every track's row is on screen.
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(texts(list.getChildAt(i)));
        }
        AudioService player = host.service(AudioService.class);
        System.out.println("Title: " + toolbar.getTitle());
        for (String row : rows) {
            System.out.println("Row: " + row);
        }
        System.out.println("Player: " + player.getState() + ", "
                + ((TextView) screen.findViewById(R.id.track_title)).getText());

        // createBitmap rejects a zero width or height, so the window must already have been laid
        // out by launch.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        // FileOutputStream does not create directories, so target has to exist already.
        FileOutputStream out = new FileOutputStream(new File("target/screenshot.png"));
        // PNG is lossless, so the quality value of 100 has no effect.
        shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();

        assertEquals(screen.getString(R.string.Audio246190_activity_title), toolbar.getTitle());
        // Each row's joined text must equal one title, in the resource's order.
        assertEquals(Arrays.asList(screen.getResources().getStringArray(R.array.Audio246190_track_titles)), rows);
        assertNotNull(screen.findViewById(R.id.seekbar));
        assertNotNull(screen.findViewById(R.id.play));
    }

    /**
     * Joins the text of every TextView under a view, depth first; a row holding a title TextView
     * and an empty one yields just the title, and a view with no text yields "".
     */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        String text = "";
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                text += texts(((ViewGroup) view).getChildAt(i));
            }
        }
        return text;
    }
}
