/*
 * Carries out peer work for a paired group: saving an export file, pulling each member's peer list
 * into the pairing store, and sending a payload to relay members. Each function suspends until its
 * own work is finished.
 */
package unnamed

import dalvanor.halleluja.design.MainActivity
import dalvanor.halleluja.design.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.IOException

class PeerSyncTask {

    suspend fun saveFile(
        activity: MainActivity,
        fileName: String,
        mimeType: String,
        contents: String
    ) {
        try {
            // The write runs off the main thread, and the toasts after it run on the caller's
            // context. Only IOException becomes a failure toast, which shows the message or else
            // the exception's class name.
            withContext(Dispatchers.IO) {
                activity.writeExport(fileName, mimeType, contents)
            }
            activity.toast(activity.getString(R.string.saved, fileName))
        } catch (e: IOException) {
            activity.toast(activity.getString(
                R.string.save_failed,
                e.message ?: e.javaClass.simpleName))
        }
    }

    suspend fun syncMembers(
        members: ArrayList<GroupMember>,
        relay: RelayClient,
        pairing: PairingState
    ) {
        // Members are asked one at a time; a non-200 reply or any thrown exception skips to the
        // next member without touching the store.
        for (member in members) {
            val pairs = try {
                val response = relay.requestGet(member.id, "/api/group/peer/members")
                val status = response.second
                val body = response.third
                if (status != 200) continue
                val parsed = runCatching { JSONObject(String(body)) }.getOrNull()
                if (parsed?.optBoolean("ok") == true)
                    parseMembers(parsed, "members", false) +
                            parseMembers(parsed, "away", true)
                else emptyList()
            } catch (_: Exception) {
                continue
            }
            // Times are in seconds; a peer whose lastSeen is not positive is stored as seen now.
            val now = System.currentTimeMillis() / 1000
            for ((member, name, url, lastSeen) in pairs) {
                pairing.store.upsertServer(
                        member,
                        name,
                        url,
                        if (lastSeen > 0) lastSeen else now)
            }
            // The listener fires once for each member that answered 200, even if it listed nobody.
            pairing.listener.onChanged()
        }
        // The flag is cleared only after every member has been tried.
        pairing.syncInProgress = false
    }

    /**
     * The member map is copied first, then each member with an empty group id gets the payload in
     * parallel; the result holds each delivery's outcome in that order.
     */
    suspend fun syncAll(
        scope: CoroutineScope,
        relay: RelayClient,
        payload: ByteArray,
        id: String
    ) = relay.members.values.toList().filter { it.groupId.isEmpty() }
            .map { scope.async { relay.deliver(it, payload, id) } }
            .awaitAll()
}
