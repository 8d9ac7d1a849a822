/*
 * Runs a release check as a scheduled job: onStartJob returns true to keep the job open until the
 * check's callback calls jobFinished without a retry, unless onStopJob has already ended it.
 */
package io.github.zenleza;

import android.app.job.JobParameters;
import android.app.job.JobService;

public final class ReleaseUpdateJob extends JobService {
    private volatile boolean stopped;

    @Override
    public boolean onStartJob(final JobParameters job) {
        stopped = false;
        ReleaseUpdates.check(this, false, new ReleaseUpdates.Result() {
            public void done(String checked) {
                if (!stopped) jobFinished(job, false);
            }
        });
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters job) {
        stopped = true;
        return false;
    }
}
