/*
 * Lets the user take or pick a picture, shows it in a crop view that turns in quarter turns, and
 * returns the crop as a JPEG file path. A fresh start shows the source dialog, and the chosen
 * image comes back in onActivityResult, which decodes it and downsamples large ones. On confirm,
 * the crop is scaled to at most 512 pixels on its longer side, written under the cache's
 * temporary_image folder and returned with result code 1. The shown bitmap is also written to a
 * separate file when state is saved, so a recreated activity reloads it instead of asking again.
 */
package com.syneria.qingyou.tool;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;

import com.edmodo.cropper.CropImageView;
import com.syneria.qingyou.R;
import com.syneria.qingyou.base.Base;
import com.syneria.qingyou.base.BaseActivity;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_inage_edit)
public class ImageEditActivity extends BaseActivity {

    @ViewInject(R.id.c_image)
    private CropImageView image;
    /**
     * Picture currently shown or last produced. It stays null until a source is decoded, and both
     * onSaveInstanceState and the finally block in onActivityResult test it.
     */
    Bitmap bitmap = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation the decoded bitmap is restored from the file named in saved state, so
        // the picker dialog is not shown again.
        if (savedInstanceState != null && savedInstanceState.getString("image") != null) {
            bitmap = BitmapFactory.decodeFile(savedInstanceState.getString("image"));
            image.setImageBitmap(bitmap);
        } else {
            init();
        }
    }

    /**
     * Offers camera or gallery; cancelling the dialog, by the back key or by touching outside it,
     * ends the screen with RESULT_CANCELED.
     */
    private void init() {
        String[] sources = {getString(R.string.photograph), getString(R.string.gallery)};
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setItems(sources, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the index in sources: 0 is the photograph entry and anything
                        // else is the gallery. Both requests use code 1, and onActivityResult does
                        // not check the code.
                        if (which == 0) {
                            //拍照调用
                            Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            startActivityForResult(capture, 1);
                        } else {
                            //相册调用
                            Intent pick = new Intent();
                            pick.setType("image/*");
                            pick.setAction(Intent.ACTION_GET_CONTENT);
                            startActivityForResult(pick, 1);
                        }
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        setResult(RESULT_CANCELED);
                        finish();
                    }
                });
        builder.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result that is not OK, or that has no intent, closes the screen at once without
        // setting a result.
        if (resultCode == Activity.RESULT_OK && data != null) {
            Uri uri = data.getData();
            ContentResolver cr = this.getContentResolver();
            try {
                // The camera, given no address to save to, hands back only a small picture, in the
                // extras.
                if (uri == null) {
                    bitmap = data.getParcelableExtra("data");
                    image.setImageBitmap(bitmap);
                    return;
                }
                // The first pass decodes only the bounds, reading width and height without
                // allocating pixels.
                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(cr.openInputStream(uri), null, opts);

                Log.e("ImageEditActivity", "opts.outHeight:" + opts.outHeight);
                Log.e("ImageEditActivity", "opts.outWidth:" + opts.outWidth);
                // Switches the reused options to a real decode; inSampleSize keeps its default
                // unless it is set below.
                opts.inJustDecodeBounds = false;
                int max = 1024;
                BigDecimal width = new BigDecimal(opts.outWidth);
                BigDecimal height = new BigDecimal(opts.outHeight);

                // Either side above 1024 triggers sampling by 4, which divides both sides by 4: a
                // 4000x3000 photo decodes at 1000x750, and 1100x800 becomes 275x200. Images of up
                // to 1024 on both sides decode at full size.
                if (width.intValue() > max || height.intValue() > max) {
                    opts.inSampleSize = 4;
                    // The stream is opened again for each decode, since the bounds pass has
                    // already read through the first one.
                    bitmap = BitmapFactory.decodeStream(cr.openInputStream(uri), null, opts);

                    Log.e("ImageEditActivity", "bitmap.getHeight():" + bitmap.getHeight());
                    Log.e("ImageEditActivity", "bitmap.getWidth():" + bitmap.getWidth());
                } else {
                    bitmap = BitmapFactory.decodeStream(cr.openInputStream(uri), null, opts);
                }

                image.setImageBitmap(bitmap);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Nothing readable was handed back: the screen closes, as backing out does.
                if (bitmap == null) {
                    // This check also runs after the camera-extras return above and after any
                    // exception caught here.
                    finish();
                }
            }
        } else {
            Log.e("ImageEditActivity", "aaaaa");
            finish();
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Puts nothing when nothing was picked yet; onCreate then falls back to the picker. The
        // picture itself goes to a file: saved state can't hold a picture of several megabytes.
        if (bitmap != null) {
            try {
                saveFile(bitmap, "state.jpg");
                // The path matches the folder and name saveFile just used; state.jpg is a
                // different file from image.jpg, which ok writes for the result.
                outState.putString("image", Base.CACHEPATH + "/temporary_image/state.jpg");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.e("ImageEditActivity", "ondestroy");
    }

    @Event(R.id.left)
    private void left(View view) {
        // Turns the crop view a quarter turn; right turns it the other way.
        image.rotateImage(-90);
    }

    @Event(R.id.right)
    private void right(View view) {
        image.rotateImage(90);
    }

    @Event(R.id.ok)
    private void ok(View view) {
        // Replaces the held bitmap with the cropped area.
        bitmap = image.getCroppedImage();

        int max = 512;
        //图片不能太大
        BigDecimal width = new BigDecimal(bitmap.getWidth());
        BigDecimal height = new BigDecimal(bitmap.getHeight());

        BigDecimal bdMax = new BigDecimal(max);

        // Only crops wider or taller than 512 are scaled. The longer side becomes 512 and the
        // other is scaled in proportion, rounded up: 2000x1000 gives 512x256, and 1000x3000 gives
        // ceil(170.67) = 171x512. Equal sides take the else branch and become 512x512.
        if (width.intValue() > max || height.intValue() > max) {
            if (width.intValue() > height.intValue()) {
                bitmap = ThumbnailUtils.extractThumbnail(bitmap, max, bdMax.multiply(height).divide(width, BigDecimal.ROUND_CEILING).intValue());
            } else {
                bitmap = ThumbnailUtils.extractThumbnail(bitmap, bdMax.multiply(width).divide(height, BigDecimal.ROUND_CEILING).intValue(), max);
            }
        }
        try {
            // A failed write is only printed; the result below names the file path either way.
            saveFile(bitmap, "image.jpg");
        } catch (IOException e) {
            e.printStackTrace();
        }

        Intent i = new Intent();
        // Callers receive the file path under the "image" extra.
        i.putExtra("image", Base.CACHEPATH + "/temporary_image/image.jpg");
        // Result code 1, not RESULT_OK, marks success, so the caller must compare against 1.
        setResult(1, i);
        finish();
        // The view is emptied before recycling, so it no longer refers to the freed pixels.
        if (bitmap != null) {
            image.setImageBitmap(null);
            bitmap.recycle();
        }
    }

    @Event(R.id.back)
    private void back(View view) {
        // Asks before leaving: the cancel button only closes the dialog, and confirming ends the
        // screen with RESULT_CANCELED.
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(R.string.whether_abandon_treatment)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.determine, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setResult(RESULT_CANCELED);
                        finish();
                    }
                });
        builder.show();

    }

    /**
     * Writes bm as a JPEG at quality 80 to temporary_image/fileName under the cache path,
     * replacing any file of that name. mkdir creates only the last folder, so the cache path
     * itself must already exist. Write errors reach the caller as IOException.
     */
    public void saveFile(Bitmap bm, String fileName) throws IOException {
        String path = Base.CACHEPATH + "/temporary_image/";
        Log.e("path", path);
        File dirFile = new File(path);
        if (!dirFile.exists()) {
            dirFile.mkdir();
        }
        File myCaptureFile = new File(path + fileName);
        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(myCaptureFile));
        bm.compress(Bitmap.CompressFormat.JPEG, 80, bos);
        bos.flush();
        bos.close();
    }
}
