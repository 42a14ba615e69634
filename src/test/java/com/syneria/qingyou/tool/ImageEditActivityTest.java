/*
 * Tests the image editing screen, which opens with a chooser dialog whose item 0 starts the camera
 * and item 1 a picker for content. A picture is fed back through receiveResult, with its bytes
 * registered in the shadow content resolver, and the ok button saves the edited image to a file,
 * sets result code 1 with that path in "image" and finishes. The tests run with native graphics so
 * that bitmaps hold real pixels that can be decoded and read. No backend is involved, so the plain
 * Robolectric runner is used.
 */
package com.syneria.qingyou.tool;

import static com.syneria.qingyou.support.Ui.click;
import static com.syneria.qingyou.support.Ui.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.provider.MediaStore;

import com.syneria.qingyou.R;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageEditActivityTest {

    @Test
    public void pickedImageIsRotatedShrunkAndHandedBack() throws IOException {
        ImageEditActivity activity = Robolectric.buildActivity(ImageEditActivity.class).setup().get();
        // The picture is red on its left half and blue on its right, so a turn can be seen in the
        // saved colours.
        pickFromGallery(activity, 1000, 600);

        // A left turn makes the 1000 by 600 picture 600 by 1000, and shrinking brings it to about
        // 307 by 512.
        click(activity.findViewById(R.id.left));
        click(activity.findViewById(R.id.ok));

        ShadowActivity shadow = shadowOf(activity);
        assertEquals(1, shadow.getResultCode());
        String path = shadow.getResultIntent().getStringExtra("image");
        Bitmap saved = BitmapFactory.decodeFile(path);
        // The longer side is brought down to 512, and a left turn takes the red left half down.
        assertEquals(512, Math.max(saved.getWidth(), saved.getHeight()));
        // Thresholds of 200 leave room for JPEG's loss; points a few pixels inside the top and
        // bottom edges avoid the blurred borders.
        assertTrue(Color.blue(saved.getPixel(saved.getWidth() / 2, 2)) > 200);
        assertTrue(Color.red(saved.getPixel(saved.getWidth() / 2, saved.getHeight() - 3)) > 200);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aPhotoWithoutAddressIsEditedAndAnUnreadableOneClosesTheScreen() {
        ImageEditActivity activity = Robolectric.buildActivity(ImageEditActivity.class).setup().get();
        // Item 0 is the camera.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);
        Intent camera = shadowOf(activity).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Bitmap photo = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
        // The camera answers with a bitmap in the "data" extra and no address, and the screen
        // edits that bitmap.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        idle(0);
        click(activity.findViewById(R.id.ok));
        assertEquals(1, shadowOf(activity).getResultCode());
        // The saved file decodes, so the camera picture went through to the result.
        assertNotNull(BitmapFactory.decodeFile(shadowOf(activity).getResultIntent().getStringExtra("image")));

        activity = Robolectric.buildActivity(ImageEditActivity.class).setup().get();
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(1);
        Uri uri = Uri.parse("content://media/external/file/2");
        // The registered bytes are not a picture, so decoding them fails.
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(new byte[]{'%', 'P', 'D', 'F'}));
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(uri));
        // An unreadable picture closes the screen.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aLargePictureOutlivesTheScreenWithSmallSavedState() throws IOException {
        ActivityController<ImageEditActivity> controller = Robolectric.buildActivity(ImageEditActivity.class).setup();
        // A 1020-wide picture is large enough that keeping its bitmap in the saved state would
        // make the parcel big.
        pickFromGallery(controller.get(), 1020, 600);
        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        Parcel parcel = Parcel.obtain();
        state.writeToParcel(parcel, 0);
        // The saved state stays under 100,000 bytes once parceled, so the picture is kept outside
        // the bundle.
        assertTrue(parcel.dataSize() < 100_000);
        ImageEditActivity restored = Robolectric.buildActivity(ImageEditActivity.class).setup(state).get();
        click(restored.findViewById(R.id.ok));
        // The restored screen still saves the picture, its 1020-pixel width shrunk to 512.
        assertEquals(512, BitmapFactory.decodeFile(shadowOf(restored).getResultIntent().getStringExtra("image")).getWidth());
    }

    @Test
    public void backingOutAsksFirst() throws IOException {
        ImageEditActivity activity = Robolectric.buildActivity(ImageEditActivity.class).setup().get();
        pickFromGallery(activity, 300, 200);

        // Backing out with a picture loaded asks first and leaves the screen open.
        click(activity.findViewById(R.id.back));
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.whether_abandon_treatment), shadowOf(ask).getMessage().toString());
        assertTrue(!activity.isFinishing());
        // Confirming gives up the edit: the result is cancelled and the screen finishes.
        click(ask.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    /**
     * Answers the chooser with the picker (item 1) and returns a two-coloured JPEG of the given
     * size as the picked content.
     */
    private static void pickFromGallery(ImageEditActivity activity, int width, int height) throws IOException {
        AlertDialog chooser = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        shadowOf(chooser).clickOnItem(1);
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());

        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                // Pixels left of the middle column are red, the rest blue.
                image.setRGB(x, y, x < width / 2 ? 0xFF0000 : 0x0000FF);
            }
        }
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", jpeg);
        Uri uri = Uri.parse("content://media/external/images/media/1");
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(uri,
                () -> new ByteArrayInputStream(jpeg.toByteArray()));
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
        // Runs what the returned result posted on the main looper before the caller goes on.
        idle(0);
    }
}
