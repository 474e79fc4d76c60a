package com.motorola.blur.service.blur;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PersistableBundle;

/**
 * Runs the services' timers on JobScheduler: one job per action, which broadcasts the action
 * inside the app when it runs.
 */
public class JobSchedulerService extends JobService {
    private static final String LOG_TAG = "JobSchedulerService";
    private static final String EXTRA_ACTION = "action";
    private static final String PERMISSION = "com.motorola.blur.service.blur.Permissions.INTERACT_BLUR_SERVICE";

    /** The job of an action; String.hashCode is the same in every run. */
    private static int jobId(String action) {
        return action.hashCode();
    }

    /** Broadcasts action after delayMs, replacing the action's earlier job. */
    public static void schedule(String action, Context context, long delayMs) {
        PersistableBundle extras = new PersistableBundle();
        extras.putString(EXTRA_ACTION, action);
        JobInfo job = new JobInfo.Builder(jobId(action), new ComponentName(context, JobSchedulerService.class))
                .setMinimumLatency(Math.max(0, delayMs))
                .setExtras(extras)
                .build();
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        scheduler.schedule(job);
        Log.d(LOG_TAG, "scheduled " + action + " in " + delayMs + " ms");
    }

    public static void cancelJob(String action, Context context) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        scheduler.cancel(jobId(action));
        Log.d(LOG_TAG, "cancelled " + action);
    }

    /** Broadcasts the job's action; the work is done on return, so no jobFinished is needed. */
    @Override
    public boolean onStartJob(JobParameters params) {
        String action = params.getExtras().getString(EXTRA_ACTION);
        Log.d(LOG_TAG, "onStartJob(): " + action);
        BSUtils.sendPrivateBroadcast(this, new Intent(action), PERMISSION);
        return false;
    }

    /** Not rescheduled: the owner schedules the action again when it still needs it. */
    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
