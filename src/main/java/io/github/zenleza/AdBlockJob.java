/*
 * Background job that keeps ad blocking in line with patron access: with valid access and blocking
 * on, it refreshes the lists; otherwise it turns blocking off and stops it. The work runs on its
 * own thread, and jobFinished is always called, asking for a retry only when a list update reports
 * failure.
 */
package io.github.zenleza;

import android.app.job.JobParameters;
import android.app.job.JobService;

public final class AdBlockJob extends JobService {
    @Override public boolean onStartJob(final JobParameters params) {
        new Thread(new Runnable() {
            @Override public void run() {
                boolean retry = false;
                try {
                    if (PatronAccess.valid(getApplicationContext())
                            && AdBlock.isOn()) {
                        // An update that throws never reaches this assignment, so retry stays
                        // false and the catch below ends the job without a retry.
                        retry = !AdBlock.update(getApplicationContext()).ok;
                    } else {
                        if (AdBlock.isOn()) {
                            AdBlock.setEnabled(getApplicationContext(), false);
                        }
                        AdBlock.stop(getApplicationContext());
                    }
                } catch (Throwable ignored) {
                } finally {
                    jobFinished(params, retry);
                }
            }
        }, "ZenleZaAdBlock").start();
        // True means the job stays active until jobFinished runs on the worker thread; onStopJob
        // also returns true, which asks the scheduler to run the job again.
        return true;
    }

    @Override public boolean onStopJob(JobParameters params) {
        return true;
    }
}
