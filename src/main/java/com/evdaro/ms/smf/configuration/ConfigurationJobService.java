package com.evdaro.ms.smf.configuration;

import android.app.job.JobParameters;
import android.app.job.JobService;

/**
 * Job 803125, scheduled by SmfClient whenever it looks for the carrier service. Configuration is
 * fetched on demand by the requests themselves, so the job has no work left to do and ends at once.
 */
public final class ConfigurationJobService extends JobService {

    @Override
    public boolean onStartJob(JobParameters params) {
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
