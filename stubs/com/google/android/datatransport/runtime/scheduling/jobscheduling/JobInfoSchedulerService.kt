// Stand-in for the host app's job service: a job runs on until jobFinished is called.
package com.google.android.datatransport.runtime.scheduling.jobscheduling

import android.app.job.JobParameters
import android.app.job.JobService

class JobInfoSchedulerService : JobService() {
    override fun onStartJob(params: JobParameters?) = true

    override fun onStopJob(params: JobParameters?) = false

    companion object {
        @JvmField val a = 0
    }
}
