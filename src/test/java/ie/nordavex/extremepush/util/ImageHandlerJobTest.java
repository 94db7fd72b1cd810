/*
 * Checks the two-stage image path. generateNotification posts at once without images and schedules
 * one job for ImageHandlerJobService. The test then starts that job itself and waits for the
 * repost that adds the large icon and big picture.
 */
package ie.nordavex.extremepush.util;

import static ie.nordavex.extremepush.TestSupport.app;
import static ie.nordavex.extremepush.TestSupport.await;
import static ie.nordavex.extremepush.TestSupport.image;
import static ie.nordavex.extremepush.TestSupport.message;
import static ie.nordavex.extremepush.TestSupport.posted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.graphics.Bitmap;

import ie.nordavex.extremepush.api.model.Message;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;

@RunWith(RobolectricTestRunner.class)
public class ImageHandlerJobTest {

    /** Posts a message with a 40x30 icon and runs the image job it leaves for ImageHandlerJobService. */
    private Notification postWithImages(int id, String picture) throws Exception {
        Message message = message("" + id, "Sale", "See the new range");
        message.icon = image("40x30");
        message.picture = picture;
        UrlUtils.generateNotification(app(), message, new Intent());
        // The first post goes out before any download, so it has no large icon.
        assertNull(posted(id).getLargeIcon());

        List<JobInfo> jobs = app().getSystemService(JobScheduler.class).getAllPendingJobs();
        // Exactly one pending job, for ImageHandlerJobService on any network.
        assertEquals(1, jobs.size());
        JobInfo job = jobs.get(0);
        assertEquals(ImageHandlerJobService.class.getName(), job.getService().getClassName());
        assertEquals(JobInfo.NETWORK_TYPE_ANY, job.getNetworkType());

        // The job is started by hand with JobParameters carrying its id, the key onStartJob
        // removes from imageJobData. The other arguments are left empty.
        Robolectric.setupService(ImageHandlerJobService.class).onStartJob(new JobParameters(
                null, null, job.getId(), null, null, null, 0, false, false, false, null, null, null));
        // Waiting on the icon is enough, since icon and picture are set in the same final callback
        // before the single repost.
        await(() -> posted(id).getLargeIcon() != null);
        return posted(id);
    }

    @Test
    public void imagesArePostedUnderTheSameId() throws Exception {
        Notification n = postWithImages(31, image("64x48"));

        // Widths 40 and 64 match the served images, so each bitmap landed in its own slot.
        assertEquals(40, n.getLargeIcon().getBitmap().getWidth());
        Bitmap picture = n.extras.getParcelable(Notification.EXTRA_PICTURE);
        assertEquals(64, picture.getWidth());
        assertEquals(48, picture.getHeight());
    }

    @Test
    public void failedPictureStillPostsTheIcon() throws Exception {
        Notification n = postWithImages(32, image("missing"));

        // The picture URL answers 404, yet the icon and the earlier title survive the repost.
        assertEquals(30, n.getLargeIcon().getBitmap().getHeight());
        assertNotNull(n.extras.getCharSequence(Notification.EXTRA_TITLE));
        assertNull(n.extras.get(Notification.EXTRA_PICTURE));
    }

    @Test
    public void undecodablePictureStillPostsTheIcon() throws Exception {
        // Makes Robolectric's BitmapFactory refuse bytes that are not an image, so the HTML page
        // fails to decode.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        Notification n = postWithImages(33, image("page"));

        assertEquals(40, n.getLargeIcon().getBitmap().getWidth());
        // The undecodable picture is left out.
        assertNull(n.extras.get(Notification.EXTRA_PICTURE));
    }
}
