/*
 * Sends an Android print job to a chosen target. `print` starts printer selection in the
 * background, reads the job's attributes and the stored user JWT, then submits through the cloud
 * or local HTTP client. `selectBestPrinter` prefers a cached edge node that answers a ping and
 * falls back to the first cached cloud node. It reads only the target cache, which
 * `refreshEdgeNodes` fills from the cloud and which needs a stored user. One shared instance comes
 * from the companion's `getInstance`.
 */
package com.garvomex.android.printerprovider

import android.content.Context
import android.os.ParcelFileDescriptor
import android.printservice.PrintJob
import android.util.Log
import com.garvomex.android.printerprovider.httpclient.CloudHttpClient
import com.garvomex.android.printerprovider.httpclient.EdgeMeshCert
import com.garvomex.android.printerprovider.httpclient.LocalHttpClient
import com.garvomex.android.printerprovider.printattributes.getColorMode
import com.garvomex.android.printerprovider.printattributes.getDuplexMode
import com.garvomex.android.printerprovider.store.GARVOMEXPrintServiceStore
import com.garvomex.android.printerprovider.store.UserJWT
import java.io.IOException
import kotlinx.coroutines.Dispatchers.IO
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext

class GARVOMEXPrintProvider {
    /**
     * A mil is a thousandth of an inch, which is 25.4 microns.
     */
    private val micronsPerMil = 25.4

    /**
     * Returns true only when the chosen client's `submitPrintJob` reports success. It returns
     * false when no user is stored or no target can be selected.
     */
    suspend fun print(context: Context, job: PrintJob?): Boolean {
        // start a asynchronous job to find the ideal print target.
        val bestPrinterDeferred = GlobalScope.async {
            selectBestPrinter(context)
        }

        // read print parameters
        // TODO: there may be values that aren't set (e.g. margins)
        val title = job?.document?.info?.name ?: ""
        val copies = job?.info?.copies ?: 1
        val duplex = getDuplexMode(job)
        val color = getColorMode(job)
        val mediaSize = job?.info?.attributes?.mediaSize?.id ?: ""
        // This is a var because it is scaled in place below. For example, a height of 11000 mils
        // becomes 279400.0 microns, and a width of 8500 mils becomes 215900.0. A missing media
        // size gives 0.0 for both.
        var mediaHeight = (job?.info?.attributes?.mediaSize?.heightMils ?: 0).toDouble()
        val mediaWidth = job?.info?.attributes?.mediaSize?.widthMils ?: 0

        // convert mils to microns (1 micron = 1/1,000,000 of a meter) to follow IPP standard
        mediaHeight *= micronsPerMil
        val mediaWidthInMicrons = mediaWidth * micronsPerMil

        // The stream wraps the job's document descriptor. Each early-exit path below closes it,
        // and on the submit paths it is handed to the client.
        val inputStream = ParcelFileDescriptor.AutoCloseInputStream(job?.document?.data)
        Log.d(TAG, "Print job details for job ${job?.id}, colorMode: $color, copies: $copies, duplexMode: $duplex, documentName: $title, mediaSize: $mediaSize, mediaHEight: $mediaHeight, mediaWidth: $mediaWidthInMicrons")

        //
        // 1. Retrieve user info to authenticate with the cloud
        //
        val user = fetchUser(context) ?: run {
            inputStream.close()
            return false
        }

        //
        // 2. Wait for the best printer to be selected
        //
        val bestPrinter = bestPrinterDeferred.await()

        // print job result value. will be returned at the end of the print().
        var printJobSuccess: Boolean

        if (bestPrinter != null) {
            //
            // 3. Start a print job
            //
            val requestId = Util.printRequestId()
            // Printers built for cloud nodes carry no certificate. Local printers are reached
            // through a `LocalHttpClient` built from the printer's fingerprint, and the `!!`
            // throws if that fingerprint is null.
            printJobSuccess = if (bestPrinter.isCloudPrinter) {
                val cloudhttpclient = CloudHttpClient()
                cloudhttpclient.submitPrintJob(requestId, bestPrinter, user.userJwt, inputStream, title, copies, color, duplex, mediaHeight, mediaWidthInMicrons, mediaSize)
            } else {
                val localhttpclient = LocalHttpClient(bestPrinter.fingerprint!!)
                localhttpclient.submitPrintJob(requestId, bestPrinter, user.userJwt, inputStream, title, copies, color, duplex, mediaHeight, mediaWidthInMicrons, mediaSize)
            }
        } else {
            GARVOMEXPrintService.log("no active targets found. failing print")
            Log.e(TAG, "failed to choose a good target to print to")
            inputStream.close()
            printJobSuccess = false
        }
        return printJobSuccess
    }

    /**
     * Runs on the IO dispatcher because it reads the database and pings over the network. It
     * returns null when no edge node answers and no cloud node is cached.
     */
    private suspend fun selectBestPrinter(context: Context): Printer? {
        return withContext(IO) {
            val dao = GARVOMEXPrintServiceStore.getInstance(context).targetDao()

            // if we know about any edgenodes, use them.
            // we might not think any edgenodes are active, but they may have come online since the last
            // edgenode list fetch, so we try to print to them.
            var printer: Printer? = null
            // Edge nodes are tried in the order the DAO returns them, even if an earlier refresh
            // found them inactive.
            val edgenodes = dao.getEdgenodes()
            if (edgenodes.isNotEmpty()) {
                for (target in edgenodes) {
                    val cert = EdgeMeshCert(target.certFingerprint, target.certAlgorithm)
                    // One client is built per target so that its pings use that target's
                    // certificate fingerprint and algorithm.
                    val localhttpclient = LocalHttpClient(cert)
                    // a single target may have many IP addresses. for now, whenever possible, pick one we can ping
                    for (addr in target.targetAddresses) {
                        Log.d(TAG, "pinging $addr")
                        // The first address that answers wins. This break ends the address loop,
                        // and the check below ends the target loop, so later targets are never
                        // pinged.
                        if (localhttpclient.pingTarget(context, addr)) {
                            printer = Printer(target.id, addr, false, cert)
                            break
                        }
                        GARVOMEXPrintService.log("target $addr is offline.")
                    }

                    if (printer != null) {
                        break
                    }
                }
            }

            if (printer == null) {
                Log.d(TAG, "could not find a good edge node to print to, try cloud nodes")
                val cloudnodes = dao.getCloudnodes()
                if (cloudnodes.isEmpty()) {
                    Log.d(TAG, "could not find a cloud nodes to print to")
                } else {
                    // Only the first cloud node and its first address are used. An empty address
                    // list would make `[0]` throw.
                    val cloudprinter = cloudnodes[0]
                    Log.d(TAG, "cloud node printer url: ${cloudprinter.targetAddresses[0]}")
                    printer = Printer(cloudprinter.id, cloudprinter.targetAddresses[0], true, null)
                }
            }
            printer
        }
    }

    /**
     * Needs a stored user. Without one it only logs and leaves the cache as it is.
     */
    suspend fun refreshEdgeNodes(context: Context) {
        val store = GARVOMEXPrintServiceStore.getInstance(context)
        withContext(IO) {
            val user = store.userJWTDao().getUser()
            if (user == null) {
                Log.e(TAG, "failed to fetch user JWT from store; cannot refresh edge nodes")
                return@withContext
            }

            val cloudhttpclient = CloudHttpClient()
            GARVOMEXPrintService.log("getting a list of edgenodes from the cloud")
            val targets = cloudhttpclient.getNewTargets(context)
            Log.i(TAG, "got a list of edge nodes for org ${user.orgId}: $targets")
            // A null or empty reply leaves the whole cache untouched, so selection keeps working
            // from the old entries.
            if (targets != null && targets.isNotEmpty()) {
                // target list fetch is considered a success; update the cache with what we received.
                val cloudnodes = targets.filter { it.nodeType == "CLOUDNODE" }
                Log.e(TAG, "received cloud nodes: ${cloudnodes.size}")
                val edgenodes = targets.filter { it.nodeType != "CLOUDNODE" }
                Log.e(TAG, "received edgenodes: ${edgenodes.size}")
                // Cloud nodes are cleared only when the reply has targets but none of type
                // CLOUDNODE. Edge nodes are never removed here.
                if (cloudnodes.isEmpty()) {
                    // received an empty list of cloud nodes, we can clean up the local cache
                    Log.e(TAG, "cloud node is disabled, clean up cloud nodes in cache")
                    store.targetDao().clearCloudNodes()
                }
                for (target in targets) {
                    // The insert runs once per address. A target with three addresses is inserted
                    // once, and the next two attempts fall through to `updateTarget` if the insert
                    // throws on the existing record. A target with no addresses is not cached at
                    // all.
                    for (addr in target.targetAddresses) {
                        try {
                            // TODO: we should update the store, not insert if the record exists already
                            Log.d(TAG, "caching target: ${target.id}")
                            store.targetDao().insertTarget(target)
                        } catch (e: Exception) {
                            Log.d(TAG, "failed to create new target in cache for ${target.id}, trying to update existing target: $e")
                            store.targetDao().updateTarget(target)
                        }
                    }
                }
            } else {
                val logStr = "no targets received from cloud; falling back to the list already in cache"
                GARVOMEXPrintService.log(logStr)
                Log.e(TAG, logStr)
            }
        }
    }

    /**
     * Returns null when no user is stored or when reading it throws `IOException`. Other
     * exceptions propagate to the caller.
     */
    internal suspend fun fetchUser(context: Context): UserJWT? {
        return withContext(IO) {
            try {
                GARVOMEXPrintServiceStore.getInstance(context).userJWTDao().getUser()
            } catch (e: IOException) {
                Log.e(TAG, "failed to get user from store: " + e.message)
                null
            }
        }
    }

    /**
     * Runs the upload on the IO dispatcher.
     */
    suspend fun uploadPrintSessionLogs(context: Context, logs: String) {
        withContext(IO) {
            val cloudhttpclient = CloudHttpClient()
            cloudhttpclient.uploadPrintSessionLog(context, logs)
        }
    }

    companion object {
        const val TAG = "GARVOMEX_PrintProvider"

        @Volatile
        private var instance: GARVOMEXPrintProvider? = null

        fun getInstance(): GARVOMEXPrintProvider {
            return instance ?: synchronized(this) {
                instance ?: buildPrintProvider().also { instance = it }
            }
        }

        fun buildPrintProvider() = GARVOMEXPrintProvider()
    }
}
