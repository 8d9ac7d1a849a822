/*
 * Job that runs PatronAccess.refresh and stays running until its callback calls jobFinished
 * without reschedule; onStopJob requests a reschedule.
 */
package io.github.zenleza;

import android.app.job.JobParameters;
import android.app.job.JobService;

public final class PatronRefreshJob extends JobService { @Override public boolean onStartJob(JobParameters p) { PatronAccess.refresh(getApplicationContext(), new Runnable() { @Override public void run() { jobFinished(p, false); } }); return true; } @Override public boolean onStopJob(JobParameters p) { return true; } }
