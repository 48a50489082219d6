package com.veldazo.mobile.tools.coroutines

import androidx.fragment.app.Fragment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlin.coroutines.CoroutineContext

/**
 * A Fragment that is its own coroutine scope: coroutines launched in it run on the main thread
 * and are cancelled together in onDestroy.
 */
abstract class CoroutineFragment : Fragment(), CoroutineScope {

    protected val job: Job = Job()

    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.Main

    override fun onDestroy() {
        super.onDestroy()
        job.cancel()
    }
}
