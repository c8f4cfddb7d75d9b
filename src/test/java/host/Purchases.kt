// Tests only: what a completed purchase gives a user. The backend stand-in itself hands out none.
package host

import com.google.gson.JsonArray
import stub.backend.StubBackend

/** The backend's user (by place in its data) owns these albums, as after a purchase; the answers that follow say so. */
fun StubBackend.own(user: Int, vararg albums: Int): StubBackend = apply {
    data().getAsJsonArray("users")[user].asJsonObject.add("own", JsonArray().apply { albums.forEach { add(it) } })
}
