/*
 * Drives the app's media flows end to end under Robolectric against the local server held in
 * mServer. Media is picked from a gallery, shot with a camera or recorded as video, then uploaded,
 * shown as thumbnails, deleted, attached to messages or bound to a job. png writes a bitmap into
 * the cache directory and returns a media-store Uri, and the Gallery provider registered before
 * each test resolves that Uri back to the file. Once a screen starts MediaUploadService, upload
 * runs the service synchronously and waits on a condition. mediaPage walks the request wizard to
 * its photo page.
 */
package com.dalvazo.redbeaconandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.Manifest;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import com.dalvazo.base.GsonManager;
import com.dalvazo.base.model.MediaModel;
import com.dalvazo.base.ui.CameraActivity;
import com.dalvazo.base.ui.RbLibActivity;
import com.dalvazo.base.ui.view.CameraPreview;
import com.dalvazo.base.ui.view.OverlayNetworkImageView;
import com.dalvazo.redbeaconandroid.adapters.ResponseFragmentPagerAdapter;
import com.dalvazo.redbeaconandroid.fragments.ProMessageFragment;
import com.dalvazo.redbeaconandroid.fragments.ResponseFragment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.widget.EditText;
import android.widget.ListView;

import com.android.volley.toolbox.NetworkImageView;
import com.dalvazo.base.ui.fragment.RbLibFragment;
import com.dalvazo.network.MediaUploadService;
import com.dalvazo.network.RbNameValuePair;
import com.dalvazo.redbeaconandroid.network.RbApiRequests;
import com.dalvazo.redbeaconandroid.utils.UserModelManager;
import com.dalvazo.start.AppDriver;
import com.dalvazo.standin.StandInServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

/** J17: photos picked or taken, uploaded and shown in the request wizard, a message and a job's details. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MediaTest {
    /**
     * One server shared through AppDriver, so hit counts can carry over between tests; tests
     * compare against a count read beforehand, or use a path containing a fresh job id.
     */
    private final StandInServer mServer = AppDriver.server();

    @Before
    public void walkthroughSeenAndGalleryHeld() {
        // Marks the walkthrough as seen; commit writes synchronously, so the flag is in place
        // before any activity launches.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("firstTime", false).commit();
        // Registers Gallery under MediaStore.AUTHORITY, so every media-store Uri handed to the app
        // is answered from files in the cache directory.
        Robolectric.buildContentProvider(Gallery.class).create(MediaStore.AUTHORITY);
    }

    @Test
    public void requestPhotoFromTheGalleryIsUploadedShownAndDeleted() throws Exception {
        RequestV2Activity wizard = mediaPage();
        wizard.findViewById(R.id.add_media).performClick();
        // Robolectric records the ACTION_PICK intent instead of opening a real picker, so the test
        // plays the picker itself.
        Intent pick = shadowOf(wizard).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        int uploads = mServer.hits("/jobsdone/upload_job_image");
        // Feeds the picked Uri into the wizard's activity result as a gallery would return it.
        shadowOf(wizard).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(png("gallery", Color.RED)));
        // The progress dialog is already up because the service has only been queued, not run.
        assertEquals("Uploading", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        upload(() -> !wizard.isUploadingMedia());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(uploads + 1, mServer.hits("/jobsdone/upload_job_image"));
        ViewGroup row = wizard.findViewById(R.id.RequestAddMedia_media);
        // The row holds the new thumbnail plus one other child; after the deletion below it drops
        // back to 1.
        assertEquals(2, row.getChildCount());
        NetworkImageView thumb = row.getChildAt(0).findViewById(R.id.ThumbnailHolder_image);
        assertTrue(url(thumb).startsWith(mServer.url() + "/media/"));
        assertServed(url(thumb));
        // The wizard's button text depends on whether media is attached: "Next" with a photo, "No
        // thanks" once it is deleted.
        assertTrue(AppDriver.screenText(wizard).contains("Next"));

        row.getChildAt(0).performClick();
        Intent reviewIntent = shadowOf(wizard).getNextStartedActivity();
        // AppDriver.open starts the review screen from the recorded intent, since nothing launches
        // it on its own.
        Activity review = AppDriver.open(reviewIntent);
        assertEquals(url(thumb), url(review.findViewById(com.dalvazo.base.R.id.image)));
        review.findViewById(com.dalvazo.base.R.id.button).performClick();
        assertTrue(review.isFinishing());
        // The review's result code and intent are handed back by hand, as the two activities are
        // not linked to each other.
        shadowOf(wizard).receiveResult(reviewIntent, shadowOf(review).getResultCode(), shadowOf(review).getResultIntent());
        AppDriver.settle(100);
        assertEquals(1, row.getChildCount());
        assertTrue(AppDriver.screenText(wizard).contains("No thanks"));
    }

    @Test
    public void photoAttachedToAMessageIsSentToThePro() throws Exception {
        String email = signUpWithJob();
        String jobId = mServer.jobIds(email).get(0);
        // Two pros, 101 and 102, respond, so the pager has exactly two pages; bidId belongs to the
        // first response.
        String bidId = mServer.respond(jobId, 101, "I can do it Friday.");
        mServer.respond(jobId, 102, "Parts included.");
        Activity home = AppDriver.launch();
        assertTrue(AppDriver.idleUntil(() -> home.findViewById(R.id.RequestRow_job_button) != null, 10000));
        home.findViewById(R.id.RequestRow_job_button).performClick();
        Activity list = AppDriver.follow(home);
        AppDriver.settle(500);
        // Depth-first search of the window for the response list; its first row opens the pager.
        ListView responses = first(list.getWindow().getDecorView(), ListView.class);
        responses.performItemClick(responses.getChildAt(0), 0, 0);
        ResponsePagerActivity pager = (ResponsePagerActivity) AppDriver.follow(list);
        AppDriver.settle(500);
        ViewPager pages = first(pager.getWindow().getDecorView(), ViewPager.class);
        // Active fragments are keyed by page position, so with two pages the other one is 1 -
        // mine: mine 0 gives other 1.
        SparseArray<ResponseFragment> fragments = ((ResponseFragmentPagerAdapter) pages.getAdapter()).getActiveFragments();
        int mine = pages.getCurrentItem(), other = 1 - mine;
        View page = fragments.get(mine).getView();

        page.findViewById(R.id.add_media_button).performClick();
        Intent pick = shadowOf(pager).getNextStartedActivity();
        // The pick result arrives, but the service is not run yet, so the pager still counts as
        // uploading.
        shadowOf(pager).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(png("message", Color.BLUE)));
        // A second add while that upload is pending must be refused with the "Already Uploading"
        // alert.
        page.findViewById(R.id.add_media_button).performClick();
        AppDriver.settle(100);
        assertEquals("Already Uploading", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The other pro's page is refused too, and the photo still goes to the page that asked
        pages.setCurrentItem(other);
        AppDriver.settle(100);
        fragments.get(other).getView().findViewById(R.id.add_media_button).performClick();
        AppDriver.settle(100);
        assertEquals("Already Uploading", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The test returns to the asking page before the upload runs, so the check below shows
        // where the result lands.
        pages.setCurrentItem(mine);
        upload(() -> !pager.isUploadingMedia());
        // The other page keeps a single child, so the photo was not attached to it.
        assertEquals(1, ((ViewGroup) fragments.get(other).getView().findViewById(R.id.NewMessage_media)).getChildCount());
        ViewGroup attached = page.findViewById(R.id.NewMessage_media);
        String url = url(attached.getChildAt(0).findViewById(R.id.ThumbnailHolder_image));
        assertServed(url);

        ((EditText) page.findViewById(R.id.message_field)).setText("Here is the sink.");
        page.findViewById(R.id.send_message).performClick();
        String path = "/jobsdone/private_mesg/" + bidId;
        assertTrue(AppDriver.idleUntil(() -> mServer.hits(path) > 0, 10000));
        // The file id is the last path segment without its extension: ".../media/abc.png" gives
        // "abc".
        String id = url.substring(url.lastIndexOf('/') + 1, url.lastIndexOf('.'));
        // The posted form must name the uploaded file; the body doubles as the failure message.
        assertTrue(mServer.lastBody(path), mServer.lastBody(path).contains("job_file_id=" + id));
        // The sent message shows up in the list as an overlay image with the same URL as the
        // attachment.
        assertTrue(AppDriver.idleUntil(() -> first(page.findViewById(R.id.message_list), OverlayNetworkImageView.class) != null, 10000));
        assertEquals(url, url(first(page.findViewById(R.id.message_list), OverlayNetworkImageView.class)));
    }

    @Test
    public void photoAddedToAJobsDetailsIsBoundToTheJobAndOpensInThePager() throws Exception {
        String email = signUpWithJob();
        String jobId = mServer.jobIds(email).get(0);
        Activity home = AppDriver.launch();
        assertTrue(AppDriver.idleUntil(() -> home.findViewById(R.id.RequestRow_job_details) != null, 10000));
        home.findViewById(R.id.RequestRow_job_details).performClick();
        JobDetailsActivity details = (JobDetailsActivity) AppDriver.follow(home);
        // The add button only shows once the job's details have loaded.
        assertTrue(AppDriver.idleUntil(() -> details.findViewById(R.id.add_media).isShown(), 10000));

        details.findViewById(R.id.add_media).performClick();
        AppDriver.settle(100);
        // This screen offers a media dialog first; the gallery choice in it starts the pick.
        mediaDialog(details).findViewById(com.dalvazo.base.R.id.gallery).performClick();
        Intent pick = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(details).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(png("job", Color.GREEN)));
        upload(() -> !details.isUploadingMedia());
        // The upload path carries the job id and a trailing slash; the job is fresh, so exactly
        // one hit is expected.
        assertEquals(1, mServer.hits("/jobsdone/upload_job_image/" + jobId + "/"));
        ViewGroup media = details.findViewById(R.id.JobFragment_media);
        View thumb = media.getChildAt(0);
        assertTrue(thumb.isShown());
        assertServed(url(thumb));

        // Clicking the bound thumbnail opens the image pager on the same URL.
        thumb.performClick();
        Activity images = AppDriver.follow(details);
        AppDriver.settle(300);
        assertEquals(url(thumb), url(images.findViewById(com.dalvazo.base.R.id.image)));
    }

    @Test
    @Config(shadows = Sensor.class)
    public void photoTakenWithTheCameraAndARecordedVideoAreUploaded() throws Exception {
        // The camera feature and permission are granted up front, so the dialog offers the camera
        // and CameraActivity opens without asking.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        RequestV2Activity wizard = mediaPage();
        wizard.findViewById(R.id.add_media).performClick();
        AppDriver.settle(100);
        mediaDialog(wizard).findViewById(com.dalvazo.base.R.id.photo).performClick();
        Intent camera = shadowOf(wizard).getNextStartedActivity();
        Activity shot = AppDriver.open(camera);
        assertTrue(first(shot.findViewById(com.dalvazo.base.R.id.preview_holder), CameraPreview.class) != null);
        // Capture runs through Sensor: autoFocus succeeds at once and takePicture delivers a JPEG,
        // which send returns as a file Uri.
        shot.findViewById(com.dalvazo.base.R.id.capture).performClick();
        shot.findViewById(com.dalvazo.base.R.id.send).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(shot).getResultCode());
        Uri photo = shadowOf(shot).getResultIntent().getData();
        assertEquals("file", photo.getScheme());
        shadowOf(wizard).receiveResult(camera, Activity.RESULT_OK, shadowOf(shot).getResultIntent());
        upload(() -> !wizard.isUploadingMedia());
        ViewGroup row = wizard.findViewById(R.id.RequestAddMedia_media);
        assertServed(url(row.getChildAt(0).findViewById(R.id.ThumbnailHolder_image)));

        wizard.findViewById(R.id.add_media).performClick();
        AppDriver.settle(100);
        mediaDialog(wizard).findViewById(com.dalvazo.base.R.id.video).performClick();
        Intent record = shadowOf(wizard).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, record.getAction());
        // The clip's bytes sit in the cache directory under "clip"; Gallery reports video/mp4 for
        // any path with "/video/".
        File clip = new File(wizard.getCacheDir(), "clip");
        Files.write(clip.toPath(), new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'});
        shadowOf(wizard).receiveResult(record, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "clip")));
        upload(() -> !wizard.isUploadingMedia());
        // Photo, video and one other child, so the video became the second item.
        assertEquals(3, row.getChildCount());
        assertTrue(row.getChildAt(1).findViewById(R.id.ThumbnailHolder_video).isShown());

        // A drawing the device's decoder can't read goes up as it is
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        // With invalid image data now left undecoded, the drawing below can't be decoded into a
        // bitmap.
        wizard.findViewById(R.id.add_media).performClick();
        AppDriver.settle(100);
        mediaDialog(wizard).findViewById(com.dalvazo.base.R.id.gallery).performClick();
        Intent pick = shadowOf(wizard).getNextStartedActivity();
        String svg = "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"16\" height=\"16\"><rect width=\"16\" height=\"16\"/></svg>";
        // The file name ends in ".svg", so Gallery reports image/svg+xml for it.
        Files.write(new File(wizard.getCacheDir(), "plan.svg").toPath(), svg.getBytes(StandardCharsets.UTF_8));
        shadowOf(wizard).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "plan.svg")));
        upload(() -> !wizard.isUploadingMedia());
        assertEquals(4, row.getChildCount());
        // The bytes served back match the written text exactly, so the drawing was uploaded
        // unchanged; assertServed is not used because it decodes.
        try (InputStream in = new URL(url(row.getChildAt(2).findViewById(R.id.ThumbnailHolder_image))).openStream()) {
            assertEquals(svg, new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }

        // Deleting the video moves the drawing into the holder that showed it
        row.getChildAt(1).performClick();
        // Clicking the video's thumbnail at index 1 opens its review, where the button deletes it.
        Intent reviewIntent = shadowOf(wizard).getNextStartedActivity();
        Activity review = AppDriver.open(reviewIntent);
        review.findViewById(com.dalvazo.base.R.id.button).performClick();
        shadowOf(wizard).receiveResult(reviewIntent, shadowOf(review).getResultCode(), shadowOf(review).getResultIntent());
        AppDriver.settle(100);
        assertEquals(3, row.getChildCount());
        // Index 1 now holds the drawing, so the video marker there is hidden.
        assertFalse(row.getChildAt(1).findViewById(R.id.ThumbnailHolder_video).isShown());
    }

    @Test
    public void cameraAllowedOnFirstLaunchOpensOnce() {
        // setup runs create, start and resume; the camera permission is not granted, so the
        // activity asks for it.
        ActivityController<CameraActivity> camera = Robolectric.buildActivity(CameraActivity.class).setup();
        assertEquals(Manifest.permission.CAMERA, shadowOf(camera.get()).getLastRequestedPermission().requestedPermissions[0]);
        // The permission dialog pauses the screen; the answer comes before it resumes
        camera.pause();
        // The grant comes while the activity is paused, and onRequestPermissionsResult is called
        // directly, as the system dialog would call it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        camera.get().onRequestPermissionsResult(CameraActivity.CAMERA_PERMISSION_ID,
                new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_GRANTED});
        // After resume the holder must hold exactly one preview, so the answer and the resume do
        // not open the camera twice.
        camera.resume();
        ViewGroup holder = camera.get().findViewById(com.dalvazo.base.R.id.preview_holder);
        assertEquals(1, holder.getChildCount());
        assertTrue(holder.getChildAt(0) instanceof CameraPreview);
        assertFalse(camera.get().isFinishing());
    }

    @Test
    public void photoPostedWithAJobIdIsBoundToThatJob() throws Exception {
        String jobId = mServer.jobIds(signUpWithJob()).get(0);
        List<Intent> results = new ArrayList<>();
        // Collects every broadcast the service sends on the local broadcast manager.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(android.content.Context context, Intent intent) {
                results.add(intent);
            }
        }, new IntentFilter(MediaUploadService.BROADCAST_IDENTIFIER));
        Bundle params = new Bundle();
        params.putString("job_id", jobId);
        // Queues the upload directly with a job_id post parameter, with no screen involved.
        MediaUploadService.addPostParamRequestToQueue(RuntimeEnvironment.getApplication(), png("posted", Color.MAGENTA),
                mServer.url(), "/jobsdone/upload_job_image", params);
        upload(() -> !results.isEmpty());
        Intent result = results.get(0);
        // Success flag must be true; the raw result string is the failure message.
        assertTrue(result.getStringExtra(MediaUploadService.BROADCAST_RESULT), result.getBooleanExtra(MediaUploadService.BROADCAST_SUCCESS, false));
        // The result is the server's media JSON; its job id must match the one posted.
        MediaModel media = GsonManager.getGson().fromJson(result.getStringExtra(MediaUploadService.BROADCAST_RESULT), MediaModel.class);
        assertEquals(jobId, media.getJobId());
        assertServed(media.getUrl());
    }

    @Test
    public void failedUploadShowsTheErrorAndAddsNothing() throws Exception {
        RequestV2Activity wizard = mediaPage();
        wizard.findViewById(R.id.add_media).performClick();
        Intent pick = shadowOf(wizard).getNextStartedActivity();
        // A cancelled pick with no data starts no upload.
        shadowOf(wizard).receiveResult(pick, Activity.RESULT_CANCELED, null);
        assertFalse(wizard.isUploadingMedia());

        wizard.findViewById(R.id.add_media).performClick();
        pick = shadowOf(wizard).getNextStartedActivity();
        // Points the app at loopback port 1, where no server is expected to listen, so the upload
        // fails; finally restores the server URL for later tests.
        AppDriver.pointAt("http://127.0.0.1:1");
        try {
            shadowOf(wizard).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(png("lost", Color.GRAY)));
            upload(() -> !wizard.isUploadingMedia());
        } finally {
            AppDriver.pointAt(mServer.url());
        }
        // The failure surfaces as an alert carrying this exact message text.
        assertEquals("A network error occured during upload",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Only the one other child remains, so the failed photo added no thumbnail.
        assertEquals(1, ((ViewGroup) wizard.findViewById(R.id.RequestAddMedia_media)).getChildCount());
    }

    @Test
    public void mediaWithoutAUrlIsStillProcessing() throws Exception {
        // Media with an id and a type but no url field.
        MediaModel video = GsonManager.getGson().fromJson("{\"id\":\"m1\",\"file_type\":\"video\"}", MediaModel.class);
        Activity home = AppDriver.launch();
        // Any app screen can build the review intent; without a URL it shows the processing text
        // and hides the button.
        Activity review = AppDriver.open(((RbActivity) home).newMediaReviewIntent(video, false));
        assertTrue(AppDriver.screenText(review).contains("Video is still processing"));
        assertFalse(review.findViewById(com.dalvazo.base.R.id.button).isShown());
    }

    @Test
    public void exampleMessageFragmentSendsAMessageWithAnUploadedPhoto() throws Exception {
        String email = signUpWithJob();
        String bidId = mServer.respond(mServer.jobIds(email).get(0), 102, "Parts included.");
        // A library activity hosts ProMessageFragment for the second pro's bid.
        Activity host = Robolectric.buildActivity(Host.class).setup().get();
        ((Host) host).getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, ProMessageFragment.newInstance(bidId)).commitNow();
        // Sending with an empty message field is refused with an alert.
        host.findViewById(com.dalvazo.base.R.id.NewPrivateMessage_send).performClick();
        AppDriver.settle(100);
        assertEquals("You must enter a message to send", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        host.findViewById(com.dalvazo.base.R.id.NewPrivateMessage_add_media).performClick();
        AppDriver.settle(100);
        // Add media shows a list alert, and item 0 starts the pick.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent pick = shadowOf(host).getNextStartedActivity();
        shadowOf(host).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(png("example", Color.YELLOW)));
        ViewGroup media = host.findViewById(com.dalvazo.base.R.id.NewPrivateMessage_media);
        // The first child of the media row is itself the image view; it shows once the upload's
        // broadcast has been handled.
        upload(() -> media.getChildAt(0).isShown());
        String url = url(media.getChildAt(0));
        assertServed(url);

        ((EditText) host.findViewById(com.dalvazo.base.R.id.NewPrivateMessage_message)).setText("Photo of the leak.");
        host.findViewById(com.dalvazo.base.R.id.NewPrivateMessage_send).performClick();
        String path = "/jobsdone/private_mesg/" + bidId;
        assertTrue(AppDriver.idleUntil(() -> mServer.hits(path) > 0, 10000));
        AppDriver.settle(300);
        // The file id is taken the same way as in the message test and must appear in the posted
        // body.
        assertTrue(mServer.lastBody(path).contains("job_file_id=" + url.substring(url.lastIndexOf('/') + 1, url.lastIndexOf('.'))));
        // After sending, the attachment row is hidden.
        assertFalse(media.isShown());
    }

    /** Any screen of the app's library can host the example. */
    public static class Host extends RbLibActivity {
    }

    /** The device's camera: focuses at once and takes a real JPEG. */
    @Implements(Camera.class)
    public static class Sensor extends ShadowCamera {
        /**
         * The shadowed Camera, passed back to each callback as the real device would pass it.
         */
        @RealObject
        private Camera mCamera;

        /**
         * Reports focus success immediately and on the calling thread, so capture continues
         * without waiting.
         */
        @Implementation
        protected void autoFocus(Camera.AutoFocusCallback callback) {
            callback.onAutoFocus(true, mCamera);
        }

        /**
         * Ignores the shutter and raw callbacks and hands a 48 by 32 cyan JPEG at quality 90 to
         * the jpeg callback.
         */
        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            Bitmap frame = Bitmap.createBitmap(48, 32, Bitmap.Config.ARGB_8888);
            frame.eraseColor(Color.CYAN);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
            jpeg.onPictureTaken(out.toByteArray(), mCamera);
        }
    }

    /**
     * The media dialog fragment must be showing; if findFragmentByTag finds none, the call fails.
     */
    private static android.app.Dialog mediaDialog(RbLibActivity activity) {
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(RbLibFragment.MEDIA_DIALOG_TAG)).getDialog();
    }

    /** Signs up a fresh user and posts a job through the app's own requests; returns the email. */
    private String signUpWithJob() {
        // nanoTime makes each email unique, so jobIds(email) lists only the job posted here.
        String email = "media" + System.nanoTime() + "@example.com";
        AtomicBoolean in = new AtomicBoolean();
        // Stores the new user so later requests run as that user; any error fails the test through
        // AssertionError.
        RbApiRequests.newAccount(this, user -> {
            UserModelManager.getInstance().addUserModel(user);
            in.set(true);
        }, e -> { throw new AssertionError(e); }, email, "5550100777", "secret1", "Lee", "Park");
        // Waits up to 10 seconds for the account callback before posting the job.
        assertTrue(AppDriver.idleUntil(in::get, 10000));
        // Posts a subtask id, zip code and description; the success callback does nothing, and the
        // wait below watches the server instead.
        RbApiRequests.submitRequest(this, job -> { }, e -> { throw new AssertionError(e); }, Arrays.asList(new RbNameValuePair("subtask_id", 2010),
                new RbNameValuePair("approx_location", "62701"), new RbNameValuePair("details", "Kitchen sink drains slowly.")));
        // Waits until the server lists a job for this email; the last create_job body is the
        // failure message.
        assertTrue(mServer.lastBody("/m/consumer/create_job"), AppDriver.idleUntil(() -> !mServer.jobIds(email).isEmpty(), 10000));
        return email;
    }

    /** The first view of a type under a root. */
    private static <T extends View> T first(View root, Class<T> type) {
        // Pre-order, depth first: the root itself is checked before its children, and the result
        // is null when nothing matches.
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = first(((ViewGroup) root).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The server serves the uploaded picture at its URL. */
    private static void assertServed(String url) throws Exception {
        // A null from decodeStream means the bytes at the URL are not a decodable image.
        try (InputStream in = new URL(url).openStream()) {
            assertNotNull(BitmapFactory.decodeStream(in));
        }
    }

    /** From the dashboard's New request through search, subtask, zip and question to the photo page. */
    private static RequestV2Activity mediaPage() throws Exception {
        // Launches the dashboard and lets it settle before opening a new request.
        Activity home = AppDriver.launch();
        AppDriver.settle(300);
        home.findViewById(R.id.new_request).performClick();
        RequestV2Activity wizard = (RequestV2Activity) AppDriver.follow(home);
        EditText search = wizard.findViewById(R.id.task);
        // Searches "attic ladder" with an Enter key and takes the first reason offered.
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

        // "No thanks" shows that the photo page is reached and no media is attached yet.
        assertTrue(AppDriver.screenText(wizard).contains("No thanks"));
        return wizard;
    }

    /** The URL a network image view was given. */
    private static String url(View view) throws Exception {
        // Reads NetworkImageView's private mUrl by reflection; subclasses such as
        // OverlayNetworkImageView work too, since the field is declared there.
        java.lang.reflect.Field url = NetworkImageView.class.getDeclaredField("mUrl");
        url.setAccessible(true);
        return (String) url.get(view);
    }

    /** Runs the upload the screen handed to MediaUploadService and waits for its broadcast. */
    private static void upload(BooleanSupplier done) {
        Intent service;
        do {
            // Skips services other than MediaUploadService; a start of it must already be queued,
            // or the loop runs out of intents.
            service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!MediaUploadService.class.getName().equals(service.getComponent().getClassName()));
        // Runs the service's work synchronously on the test thread with the intent the screen
        // sent.
        Robolectric.buildIntentService(MediaUploadService.class, service).create().handleIntent();
        // Waits up to 10 seconds for the caller's condition, then settles so the screen can finish
        // redrawing.
        assertTrue(AppDriver.idleUntil(done, 10000));
        AppDriver.settle(300);
    }

    /** A small PNG as the device's gallery hands it over: a content Uri of the media store. */
    private static Uri png(String name, int color) throws Exception {
        // A 16 by 16 bitmap filled with the given color.
        Bitmap bitmap = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        // Saved in the cache directory under name, the same directory Gallery.openFile reads from.
        try (FileOutputStream out = new FileOutputStream(new File(RuntimeEnvironment.getApplication().getCacheDir(), name))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The last path segment is name, so png("gallery", Color.RED) yields a Uri that Gallery
        // opens as cacheDir/gallery.
        return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, name);
    }

    /** The device's media store as far as the app asks it: the type and bytes of picked media. */
    public static class Gallery extends ContentProvider {
        @Override
        public boolean onCreate() {
            // Nothing to set up; each call reads the cache directory afresh.
            return true;
        }

        @Override
        public String getType(Uri uri) {
            // A path with "/video/" gives video/mp4, one ending ".svg" gives image/svg+xml, and
            // anything else gives image/png.
            return uri.getPath().contains("/video/") ? "video/mp4" : uri.getPath().endsWith(".svg") ? "image/svg+xml" : "image/png";
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // The requested mode is ignored and the file opens read-only; a missing file throws
            // FileNotFoundException.
            return ParcelFileDescriptor.open(new File(getContext().getCacheDir(), uri.getLastPathSegment()),
                    ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The app only asks for type and bytes, so queries return no cursor.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Inserts store nothing and return no Uri.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Deletes remove nothing and report zero rows.
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // Updates change nothing and report zero rows.
            return 0;
        }
    }
}
