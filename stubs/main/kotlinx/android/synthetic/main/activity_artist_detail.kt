// Stand-in for the Kotlin Android Extensions' generated view properties of layout activity_artist_detail
// (kotlinx.android.synthetic.main.activity_artist_detail.*): each looks its view up by id in the activity.
package kotlinx.android.synthetic.main.activity_artist_detail

import android.app.Activity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.tech.mymusicapp.R

/**
 * Each access calls findViewById again, unlike the plugin's properties, which cache views found in
 * the activity.
 */
val Activity.artist_detail_toolbar: Toolbar get() = findViewById(R.id.artist_detail_toolbar)
val Activity.artistDetailProgress: View get() = findViewById(R.id.artistDetailProgress)
val Activity.artistDetailImage: ImageView get() = findViewById(R.id.artistDetailImage)
val Activity.artistDetaiTxtLike: TextView get() = findViewById(R.id.artistDetaiTxtLike)
val Activity.artistDetialBtnFollow: TextView get() = findViewById(R.id.artistDetialBtnFollow)
val Activity.artistDetailLikeFB: View get() = findViewById(R.id.artistDetailLikeFB)
val Activity.ownTitle: View get() = findViewById(R.id.ownTitle)
val Activity.ownAlbumRecycler: RecyclerView get() = findViewById(R.id.ownAlbumRecycler)
val Activity.ownMVTitle: View get() = findViewById(R.id.ownMVTitle)
val Activity.OwnArtistMVAlbumRecycler: RecyclerView get() = findViewById(R.id.OwnArtistMVAlbumRecycler)
