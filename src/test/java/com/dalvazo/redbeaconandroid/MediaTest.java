package com.dalvazo.redbeaconandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.android.volley.toolbox.NetworkImageView;
import com.dalvazo.network.MediaUploadService;
import com.dalvazo.start.AppDriver;
import com.dalvazo.standin.StandInServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

/** J17: photos picked or taken, uploaded and shown in the request wizard, a message and a job's details. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MediaTest {
    private final StandInServer mServer = AppDriver.server();

    @Before
    public void walkthroughSeen() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("firstTime", false).commit();
    }

    @Test
    public void requestPhotoFromTheGalleryIsUploadedShownAndDeleted() throws Exception {
        Activity home = AppDriver.launch();
        AppDriver.settle(300);
        home.findViewById(R.id.new_request).performClick();
        RequestV2Activity wizard = (RequestV2Activity) follow(home);
        EditText search = wizard.findViewById(R.id.task);
        search.setText("attic ladder");
        search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertTrue(AppDriver.idleUntil(() -> wizard.findViewById(R.id.reasons) != null, 10000));
        ((ViewGroup) wizard.findViewById(R.id.reasons)).getChildAt(0).performClick();
        AppDriver.settle(200);
        ((EditText) wizard.findViewById(R.id.enterZip)).setText("62701");
        wizard.findViewById(R.id.send_request).performClick();
        assertTrue(AppDriver.idleUntil(() -> wizard.findViewById(R.id.question) != null, 10000));
        wizard.findViewById(R.id.submit).performClick();
        AppDriver.settle(200);
        assertTrue(AppDriver.screenText(wizard).contains("No thanks"));

        wizard.findViewById(R.id.add_media).performClick();
        Intent pick = shadowOf(wizard).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        int uploads = mServer.hits("/jobsdone/upload_job_image");
        shadowOf(wizard).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(png("gallery", Color.RED)));
        assertTrue(wizard.isUploadingMedia());
        upload(wizard);
        assertEquals(uploads + 1, mServer.hits("/jobsdone/upload_job_image"));
        ViewGroup row = wizard.findViewById(R.id.RequestAddMedia_media);
        assertEquals(2, row.getChildCount());
        NetworkImageView thumb = row.getChildAt(0).findViewById(R.id.ThumbnailHolder_image);
        assertTrue(url(thumb).startsWith(mServer.url() + "/media/"));
        assertTrue(AppDriver.screenText(wizard).contains("Next"));

        row.getChildAt(0).performClick();
        Intent reviewIntent = shadowOf(wizard).getNextStartedActivity();
        Activity review = build(reviewIntent);
        assertEquals(url(thumb), url(review.findViewById(com.dalvazo.base.R.id.image)));
        review.findViewById(com.dalvazo.base.R.id.button).performClick();
        assertTrue(review.isFinishing());
        shadowOf(wizard).receiveResult(reviewIntent, shadowOf(review).getResultCode(), shadowOf(review).getResultIntent());
        AppDriver.settle(100);
        assertEquals(1, row.getChildCount());
        assertTrue(AppDriver.screenText(wizard).contains("No thanks"));
    }

    /** Builds the activity the given one started last. */
    private static Activity follow(Activity from) throws ClassNotFoundException {
        return build(shadowOf(from).getNextStartedActivity());
    }

    @SuppressWarnings("unchecked")
    private static Activity build(Intent intent) throws ClassNotFoundException {
        return Robolectric.buildActivity((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
    }

    /** The URL a network image view was given. */
    private static String url(View view) throws Exception {
        java.lang.reflect.Field url = NetworkImageView.class.getDeclaredField("mUrl");
        url.setAccessible(true);
        return (String) url.get(view);
    }

    /** Runs the upload the screen handed to MediaUploadService and waits for its broadcast. */
    private static void upload(BaseMediaActivity screen) {
        Intent service;
        do {
            service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!MediaUploadService.class.getName().equals(service.getComponent().getClassName()));
        Robolectric.buildIntentService(MediaUploadService.class, service).create().handleIntent();
        assertTrue(AppDriver.idleUntil(() -> !screen.isUploadingMedia(), 10000));
        AppDriver.settle(300);
    }

    /** A small PNG as the device's gallery hands it over: a content Uri of the media store. */
    private static Uri png(String name, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Robolectric.buildContentProvider(Gallery.class).create(MediaStore.AUTHORITY);
        Uri uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, name);
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(uri, () -> {
            try {
                return new FileInputStream(file);
            } catch (FileNotFoundException e) {
                throw new IllegalStateException(e);
            }
        });
        return uri;
    }

    /** The device's media store as far as the app asks it: the type of a picked image. */
    public static class Gallery extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
