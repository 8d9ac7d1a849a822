/*
 * Runs the daily purchase check as a job, marking it finished when refresh calls back, without
 * requesting a reschedule.
 */
package io.github.zenleza;

import android.app.job.JobParameters;
import android.app.job.JobService;

/** Runs the scheduled purchase check. */
public final class EsimRefreshJob extends JobService {
    @Override
    public boolean onStartJob(JobParameters parameters) {
        EsimPurchase.refresh(this, () -> jobFinished(parameters, false));
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters parameters) {
        return true;
    }
}
