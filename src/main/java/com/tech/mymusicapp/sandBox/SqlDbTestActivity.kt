/*
 * Test screen for the downloaded-songs database: buttons list, update and list favourite rows
 * through DBAccessDownloadSongs, and another copies a fixed text to the clipboard. The select,
 * update and favourites handlers each open the shared accessor, do their work, then close it, and
 * any exception raised while reading is logged rather than shown. The add button starts
 * DownloadImage, which fetches a picture off the UI thread, shows it in testImage, keeps it in the
 * activity's bitmap field and then calls insertSongs through the same accessor.
 */
package com.tech.mymusicapp.sandBox

import android.app.ProgressDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.AsyncTask
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.tech.mymusicapp.R
import com.tech.mymusicapp.databaseSql.DBAccessDownloadSongs
import com.tech.mymusicapp.databaseSql.OfflineSong

import java.io.ByteArrayOutputStream

class SqlDbTestActivity : AppCompatActivity() {
    /**
     * Assigned in onCreate; DownloadImage also reads it, so nothing may touch it before onCreate
     * has run, or lateinit throws.
     */
    lateinit var databaseAccess: DBAccessDownloadSongs
    /**
     * Written from DownloadImage's background thread with the decoded picture, or null when the
     * download or decoding fails.
     */
    var  bitmap: Bitmap? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sql_db_test)
        databaseAccess = DBAccessDownloadSongs.getInstance(this)
        findViewById<Button>(R.id.add).setOnClickListener {

            DownloadImage(this).execute("https://i5.walmartimages.ca/images/Enlarge/094/514/6000200094514.jpg")

        }
        findViewById<Button>(R.id.select).setOnClickListener {
            databaseAccess.open()
            try {
                var temp = databaseAccess.songs
                var image = findViewById<ImageView>(R.id.testImage)
                image.visibility = View.VISIBLE
                // Each pass overwrites select_text, so after the loop it shows only the last song;
                // an empty list leaves the text unchanged, and a null list throws at !!, which the
                // catch below logs.
                for (x in 0 until temp!!.size){
                    findViewById<TextView>(R.id.select_text).setText(temp.get(x).title + temp.get(x).song_user_status + "fav")
                    Log.i("@@data",temp.get(x).title+temp.get(x).image_lyrics+"fav")
                }
            }catch (e:Exception){
                Log.i("@@exception",e.message.toString())
            }
            databaseAccess.close()
        }

        findViewById<Button>(R.id.btnUpdate).setOnClickListener {
            databaseAccess.open()
            // The update runs before the read, so the listing that follows already reflects it.
            databaseAccess.update(1,1)
            try {
                var temp = databaseAccess.songs
                for (x in 0 until temp!!.size){
                    findViewById<TextView>(R.id.select_text).setText(temp.get(x).title + temp.get(x).song_user_status + "fav")
                    Log.i("@@data",temp.get(x).title+temp.get(x).song_user_status+"fav")
                }
            }catch (e:Exception){
                Log.i("@@exception",e.message.toString())
            }
            databaseAccess.close()
        }

        findViewById<Button>(R.id.btnFavsong).setOnClickListener {
            databaseAccess.open()
            try {
                var temp = databaseAccess.favSongs
                for (x in 0 until temp!!.size){
                    findViewById<TextView>(R.id.select_text).setText(temp.get(x).title + temp.get(x).song_user_status + "fav")
                    // If image_lyrics is not a Bitmap the cast throws, the catch logs it, and any
                    // later songs are not shown.
                    findViewById<ImageView>(R.id.testImage).setImageBitmap(temp.get(x).image_lyrics as Bitmap)
                    Log.i("@@data",temp.get(x).title+temp.get(x).song_user_status+"fav")
                }
            }catch (e:Exception){
                Log.i("@@exception",e.message.toString())
            }
            databaseAccess.close()
        }

        findViewById<Button>(R.id.btnTextCopy).setOnClickListener {
            val clipboardManager = this.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val copyText = "11234567788"
            clipboardManager.setPrimaryClip(ClipData.newPlainText("Copy Text", copyText))
            val toast = Toast.makeText(this, "Copied Text", Toast.LENGTH_SHORT)
            toast.show()
        }

    }

    /**
     * Nested rather than inner, so it reaches the screen only through the activity reference.
     * AsyncTask runs onPreExecute and onPostExecute on the UI thread and doInBackground on a
     * worker thread between them.
     */
    class DownloadImage( val activity : SqlDbTestActivity) :AsyncTask<String,Bitmap,Bitmap>(){
        var mProgressDialog: ProgressDialog? = null

        override fun onPreExecute() {
            super.onPreExecute()
            mProgressDialog = ProgressDialog(activity)
            mProgressDialog!!.setTitle("Download Image Tutorial")
            mProgressDialog!!.setMessage("Loading...")
            mProgressDialog!!.setIndeterminate(false)
            mProgressDialog!!.show()
        }
        override fun doInBackground(vararg params: String?): Bitmap? {
            // Only the first URL is used; a null one becomes the text "null", which has no
            // protocol, so URL throws and the catch leaves the result null.
            val url = params[0]
            var mIcon: Bitmap? = null
            try {
                val `in` = java.net.URL(url.toString()).openStream()
                mIcon = BitmapFactory.decodeStream(`in`)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            activity.bitmap = mIcon
           return activity.bitmap
        }

        override fun onPostExecute(result: Bitmap?) {
            super.onPostExecute(result)

           activity.findViewById<ImageView>(R.id.testImage).visibility = View.VISIBLE
            activity.findViewById<ImageView>(R.id.testImage).setImageBitmap(result)
            // The dialog is dismissed before the null check below, so it closes even when the
            // download failed.
            mProgressDialog!!.dismiss()
            val stream =  ByteArrayOutputStream()
            // A failed download makes result null: nothing is stored then. Quality 100 is the
            // least lossy JPEG setting.
            if (result == null) return
            result.compress(Bitmap.CompressFormat.JPEG, 100, stream)
            stream.toByteArray()
            activity.databaseAccess.open()
            activity.databaseAccess.open()
            var songs : ArrayList<OfflineSong> = ArrayList()
            var toast = Toast.makeText(activity,"success",Toast.LENGTH_SHORT)
            toast.show()
            activity.databaseAccess.insertSongs(songs)
            activity.databaseAccess.close()
            var toast1 = Toast.makeText(activity,result.toString(),Toast.LENGTH_SHORT)
            toast1.show()
        }
    }
}
