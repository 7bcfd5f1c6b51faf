/*
 * Mimics an async task with coroutines: execute launches on the main dispatcher, calls
 * onPreExecute, runs doInBackground on the IO dispatcher and hands its result to onPostExecute
 * back on the main thread. cancelTask and isTaskCompleted both act on the job of the latest
 * execute call.
 */
package com.solvavo.api.util

import com.solvavo.android.KonyApplication
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

abstract class CoroutineTask<Params, Progress, Result> {
    private lateinit var job: Job
    private val logTag = "CoroutineAsyncTask";


    protected open fun onPreExecute(){}
    protected abstract fun doInBackground(vararg params:Params?): Result
    protected open fun onPostExecute(result: Result?){}
    protected open fun onCancelled(){}

     fun execute(vararg params:Params?){
       
            // Each call builds a fresh scope and overwrites job, so an earlier run can no longer
            // be cancelled or checked through this object.
            job=CoroutineScope(Dispatchers.Main).launch {
                onPreExecute()
                val result=withContext(Dispatchers.IO){
                    doInBackground(*params)
                }
                onPostExecute(result)
            }
        
    }

     fun cancelTask() {
        try {
            if(::job.isInitialized){
                // Cancelling does not interrupt a blocking doInBackground, but withContext then
                // throws on return so onPostExecute is skipped; onCancelled runs at once on the
                // caller's thread.
                job.cancel()
                onCancelled()
            }else{
                KonyApplication.getInstance().log(2, logTag, "lateinit property job has not been initialized")

            }
        }catch (e: CancellationException){
            KonyApplication.getInstance().log(2, logTag, e.message)
        }
        catch (e: IllegalStateException){
            KonyApplication.getInstance().log(2, logTag, e.message)
        }
    }
    val isTaskCompleted:Boolean
        get() = if (::job.isInitialized)  job.isCompleted
        else {
            KonyApplication.getInstance().log(2, logTag, "lateinit property job has not been initialized")
            // A task that was never executed counts as completed.
            true
        }

}
