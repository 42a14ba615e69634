/*
 * Opens the image viewer on three image URLs with a sign extra of 1, then checks that the position
 * counter starts on the second image, stops at the first and last images instead of moving past
 * them, and that close finishes the activity.
 */
package com.syneria.qingyou.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.syneria.qingyou.support.Ui.click;

import android.content.Intent;
import android.widget.TextView;

import com.syneria.qingyou.R;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ImageShowActivityTest {

    @Test
    public void showsPositionMovesWithinTheListAndCloses() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageShowActivity.class)
                .putStringArrayListExtra("urls", new ArrayList<>(Arrays.asList("https://api.example:6628/a.png",
                        "https://api.example:6628/b.png", "https://api.example:6628/c.png")))
                .putExtra("sign", 1);
        ActivityController<ImageShowActivity> controller = Robolectric.buildActivity(ImageShowActivity.class, intent).setup();
        ImageShowActivity activity = controller.get();
        TextView num = activity.findViewById(R.id.num);
        // With sign 1 the counter must read 2/3, so the test expects the extra to be a zero-based
        // index into the three URLs.
        assertEquals("2/3", num.getText().toString());

        click(activity.findViewById(R.id.previous));
        assertEquals("1/3", num.getText().toString());
        click(activity.findViewById(R.id.previous));
        // A second previous on the first image must leave the counter at 1/3 rather than wrap to
        // the last image.
        assertEquals("1/3", num.getText().toString());

        // Three next presses from 1/3 would run past the end, so the counter must stop at 3/3.
        for (int i = 0; i < 3; i++) {
            click(activity.findViewById(R.id.next));
        }
        assertEquals("3/3", num.getText().toString());

        click(activity.findViewById(R.id.close));
        assertTrue(activity.isFinishing());
    }
}
