package unnamed

import org.json.JSONObject

/**
 * A member present in the relay room, from its opened announcement. groupId is "" for members
 * that are not servers (other installs of this app).
 */
data class GroupMember(val id: String, val name: String, val version: String, val groupId: String)

/** One entry of a member's /api/group/peer/members answer; lastSeen 0 means present now. */
data class PeerEntry(val member: String, val name: String, val url: String, val lastSeen: Long)

/**
 * Reads the array under key: objects {instanceId, name, url, lastSeen (seconds)}. Present members
 * (away false) get lastSeen 0; entries without an id are skipped.
 */
fun parseMembers(json: JSONObject, key: String, away: Boolean): List<PeerEntry> {
    /**
     * A missing key or a non-array value gives an empty list.
     */
    val array = json.optJSONArray(key) ?: return emptyList()
    val entries = ArrayList<PeerEntry>(array.length())
    for (i in 0 until array.length()) {
        // Items that are not objects are skipped.
        val item = array.optJSONObject(i) ?: continue
        // optString gives "" for a missing id, so the empty check covers it.
        val id = item.optString("instanceId")
        if (id.isEmpty()) continue
        // A missing lastSeen reads as 0, so that away member looks present.
        entries.add(PeerEntry(id, item.optString("name"), item.optString("url"), if (away) item.optLong("lastSeen") else 0L))
    }
    return entries
}
