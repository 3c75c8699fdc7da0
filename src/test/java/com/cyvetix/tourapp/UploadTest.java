/*
 * Covers the page's image-upload flow. The activity opens PictureSelector for a result, and the
 * test returns chosen JPEG files. The activity posts them as multipart parts to the given URL and
 * answers the page with one JSON object per image. Each object carries EXIF date, position and
 * address. jpeg() writes the test images, picked() builds the selector's result intent, and
 * picker() checks and returns the start the activity made. The second test covers a cancelled
 * pick, a server error and an unreachable server.
 */
package com.cyvetix.tourapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.exifinterface.media.ExifInterface;

import com.cyvetix.tourapp.activity.MainWebActivity;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureSelectionConfig;
import com.luck.picture.lib.entity.LocalMedia;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {

    /**
     * PictureSelector ignores an open within 800 ms of the last one, as a double tap.
     */
    private static final long OPEN_PAUSE = 900;

    /**
     * A small JPEG, with an EXIF date-time and GPS position when given.
     */
    static File jpeg(File dir, String name, String dateTime, double... latLong) throws Exception {
        File file = new File(dir, name);
        // An 8 by 8 blank image is enough to carry EXIF tags.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", file);
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_MAKE, "test");
        exif.setAttribute(ExifInterface.TAG_DATETIME, dateTime);
        // Position is written only when exactly a latitude and a longitude are given.
        if (latLong.length == 2) {
            exif.setLatLong(latLong[0], latLong[1]);
        }
        exif.saveAttributes();
        return file;
    }

    /**
     * Builds the result intent PictureSelector returns, with a content path for display and the
     * real file path for upload.
     */
    private static Intent picked(File... files) {
        List<LocalMedia> list = new ArrayList<>();
        for (File file : files) {
            LocalMedia media = new LocalMedia();
            media.setPath("content://media/external/images/" + file.getName());
            media.setRealPath(file.getPath());
            list.add(media);
        }
        return PictureSelector.putIntentResult(list);
    }

    private static ShadowActivity.IntentForResult picker(MainWebActivity activity, int max) {
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.luck.picture.lib.PictureSelectorActivity", picker.intent.getComponent().getClassName());
        // 868 is the request code the activity uses to open the selector, and maxSelectNum must
        // equal the count the page passed.
        assertEquals(868, picker.requestCode);
        assertEquals(max, PictureSelectionConfig.getInstance().maxSelectNum);
        return picker;
    }

    @Test
    public void pickedImagesAreUploadedAndMatchedToTheirFilesWithTheirExifDate() throws Exception {
        try (MockWebServer server = new MockWebServer()) {
            // The server lists the names as b, a, c, unlike the pick order, so the answer's order
            // shows it follows the server and matches names to files.
            server.enqueue(new MockResponse().setBody("{\"code\":0,\"data\":[{\"name\":\"b.jpg\"},{\"name\":\"a.jpg\"},{\"name\":\"c.jpg\"}]}"));
            MainWebActivity activity = Page.open();
            File a = jpeg(activity.getCacheDir(), "a.jpg", "2026:05:01 08:30:00");
            // b has no EXIF date, so its date must come from elsewhere.
            File b = jpeg(activity.getCacheDir(), "b.jpg", null);
            File c = jpeg(activity.getCacheDir(), "c.jpg", null, 30.25, 120.15);
            Thread.sleep(OPEN_PAUSE);
            activity.selectImageUpload("3", server.url("/upload").toString(), "");
            shadowOf(activity).receiveResult(picker(activity, 3).intent, MainWebActivity.RESULT_OK, picked(a, b, c));

            String js = Page.awaitJs(activity, "javascript:$appLJH.phoneFeedbackImageInfo(");
            RecordedRequest upload = server.takeRequest();
            String body = upload.getBody().readUtf8();
            // Parts are named image0, image1 and so on in pick order, whatever order the server
            // answers in.
            assertTrue(body.contains("name=\"image0\"; filename=\"a.jpg\""));
            assertTrue(body.contains("name=\"image1\"; filename=\"b.jpg\""));
            // Strips the call prefix up to the first parenthesis and the closing parenthesis to
            // leave the JSON array.
            JSONArray images = new JSONArray(js.substring(js.indexOf('(') + 1, js.length() - 1));
            assertEquals(b.getPath(), images.getJSONObject(0).getString("path"));
            assertEquals(a.getPath(), images.getJSONObject(1).getString("path"));
            assertEquals("2026:05:01 08:30:00", images.getJSONObject(1).getString("dateTime"));
            // For b, without an EXIF date, dateTime is in EXIF date format and equals modifyDate.
            assertTrue(images.getJSONObject(0).getString("dateTime").matches("\\d{4}:\\d{2}:\\d{2} \\d{2}:\\d{2}:\\d{2}"));
            assertEquals(images.getJSONObject(0).getString("dateTime"), images.getJSONObject(0).getString("modifyDate"));
            // c's EXIF position comes back as its lat to within 0.01.
            assertEquals(30.25, images.getJSONObject(2).getDouble("lat"), 0.01);
            assertEquals("", images.getJSONObject(2).getString("address")); // AMap's server is not here
        }
    }

    @Test
    public void getImageUploadHandsOnItsCountAndNothingPickedOrAFailedUploadIsReported() throws Exception {
        MainWebActivity activity = Page.open();
        Thread.sleep(OPEN_PAUSE);
        activity.getImageUpload("3");
        // A cancelled pick with no data must still answer the page, with an empty array.
        shadowOf(activity).receiveResult(picker(activity, 3).intent, MainWebActivity.RESULT_CANCELED, null);
        assertEquals("javascript:$appLJH.phoneFeedbackImageInfo([])", Page.js(activity));

        File a = jpeg(activity.getCacheDir(), "a.jpg", null);
        try (MockWebServer server = new MockWebServer()) {
            // A 502 with an HTML body must be reported as a failed upload.
            server.enqueue(new MockResponse().setResponseCode(502).setBody("<html>Bad Gateway</html>"));
            Thread.sleep(OPEN_PAUSE);
            activity.selectImageUpload("1", server.url("/upload").toString(), "");
            shadowOf(activity).receiveResult(picker(activity, 1).intent, MainWebActivity.RESULT_OK, picked(a));
            Page.awaitJs(activity, "javascript:$appLJH.phoneFeedbackImageFailInfo(");
        }

        activity.getDeviceInfo(); // another answer last, so the next failure is a new one
        // A server started and then shut down gives a URL where nothing listens, so the connection
        // itself fails.
        MockWebServer closed = new MockWebServer();
        closed.start();
        closed.shutdown();
        Thread.sleep(OPEN_PAUSE);
        activity.selectImageUpload("1", closed.url("/upload").toString(), "");
        shadowOf(activity).receiveResult(picker(activity, 1).intent, MainWebActivity.RESULT_OK, picked(a));
        // A connection failure is reported with an empty argument list.
        assertEquals("javascript:$appLJH.phoneFeedbackImageFailInfo()",
                Page.awaitJs(activity, "javascript:$appLJH.phoneFeedbackImageFailInfo("));
    }
}
