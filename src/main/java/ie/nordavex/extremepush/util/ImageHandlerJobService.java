/*
 * Links JobScheduler to ImageHandlerJob. The job is removed from the shared map, so each stored
 * job runs at most once, and a null map or unknown id does nothing.
 */
package ie.nordavex.extremepush.util;

import android.app.job.JobParameters;
import android.app.job.JobService;

/**
 * Runs the ImageHandlerJob that UrlUtils stored under the started job's id.
 */
public class ImageHandlerJobService extends JobService {

    @Override
    public boolean onStartJob(JobParameters params) {
        ImageHandlerJob job = UrlUtils.imageJobData == null ? null : UrlUtils.imageJobData.remove(params.getJobId());
        if (job != null)
            ImageHandlerJob.handleNotificationImage(job, getApplicationContext());
        // Returning false reports the work as done at once; the downloads go on in their own
        // tasks.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
