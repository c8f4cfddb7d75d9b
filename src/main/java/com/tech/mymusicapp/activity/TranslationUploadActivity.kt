/*
 * Lets the user pick a payment screenshot from the gallery, preview it, and upload it as a
 * multipart request together with an amount, an album id and a payment method id. onCreate reads a
 * stored token and the intent extras. The choose-file image asks for storage permission and then
 * opens the picker. onActivityResult decodes the chosen image, rotates it by its EXIF orientation,
 * shows it in the ImageView and sets is_pick. The upload button starts TranslationTask, which
 * reads the bitmap back out of that ImageView, so the view is the state shared between picking and
 * uploading.
 */
package com.tech.mymusicapp.activity

import android.Manifest
import android.accounts.NetworkErrorException
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.media.ExifInterface
import android.net.ConnectivityManager
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.bumptech.glide.load.resource.bitmap.TransformationUtils
import com.tech.mymusicapp.R
import com.tech.mymusicapp.models.ManualPaymentSlipModel
import com.tech.mymusicapp.service.APIInitiate
import com.tech.mymusicapp.service.APIService
import com.tech.mymusicapp.utils.PrefUtil

import java.io.ByteArrayOutputStream
import java.util.Calendar

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response

class TranslationUploadActivity : BaseActivity() {
    /**
     * Set only in onActivityResult: true after the picker returns data, false when it returns
     * none. Both the upload button and doInBackground check it before sending anything.
     */
    var is_pick: Boolean = false
    private var sharedPref: SharedPreferences? = null
    /**
     * Both storage permissions are requested together, and arePermissionGranted counts either one
     * of them as enough.
     */
    private val PERMISSIONS_REQUIRED = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE)
    /**
     * Request codes matched in onActivityResult and onRequestPermissionsResult to tell the picker
     * result and the permission result apart.
     */
    private val RC_SELECT_IMAGE = 103
    private val RC_PERMISSIONS = 101
    /**
     * Bearer token read once in onCreate and passed to TranslationTask as its first parameter.
     */
    var token: String = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_translation_upload)
        sharedPref = getSharedPreferences(PrefUtil().PREFS_NAME, Context.MODE_PRIVATE)
        // Falls back to an empty string when no TokenKey entry is stored.
        token = sharedPref!!.getString("TokenKey","").toString()

        var toolbar = findViewById<Toolbar>(R.id.slip_upload_toolbar)
        toolbar.setNavigationOnClickListener {
            onBackPressed()
        }
        val amount = intent.getStringExtra("amount")
        // Missing int extras default to 0, so an absent album_id or payment_method_id is sent as
        // the text "0".
        var albumId = intent.getIntExtra("album_id",0)
        var paymentMethodId = intent.getIntExtra("payment_method_id",0)

        var uploadBtn = findViewById<ImageView>(R.id.tr_upload_choose_file)
        uploadBtn.setOnClickListener {
            if(arePermissionGranted()) pickImage()
            else askRequiredPermissions()
        }
        var btnUpload = findViewById<Button>(R.id.tr_btn_upload)
        btnUpload.setOnClickListener {
            if (isOnline())
            {
                // With nothing picked, only the error text is shown and no request is made.
                if (!is_pick)
                    findViewById<TextView>(R.id.slip_upload_error).visibility = View.VISIBLE
                else
                    TranslationTask(this).execute(
                        token,
                        amount,
                        albumId.toString(),
                        paymentMethodId.toString()
                    )
            }else
            {
                Toast.makeText(this, "Network Unavailable!", Toast.LENGTH_SHORT).show()
            }
        }



    }
    /**
     * True only when an active network exists and reports itself connected. With no active network
     * it returns false, and the click shows the toast.
     */
    private fun isOnline(): Boolean {
        val connectivityManager: ConnectivityManager =
            this.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return connectivityManager.activeNetworkInfo != null && connectivityManager.activeNetworkInfo!!.isConnected

    }
    fun pickImage(){
        // ACTION_PICK over external images. EXTRA_MIME_TYPES narrows the choice to JPEG and PNG.
        var gallery = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        gallery.setType("image/*")
        gallery.putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("image/jpeg", "image/png", "image/jpg"))
        startActivityForResult(gallery, RC_SELECT_IMAGE)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when (requestCode) {
            RC_PERMISSIONS -> {
                // Opens the picker when either of the two requested permissions was granted, which
                // matches the either-or check in arePermissionGranted.
                if (grantResults.isNotEmpty() && (grantResults[0] == PackageManager.PERMISSION_GRANTED || grantResults[1] == PackageManager.PERMISSION_GRANTED)) {
                    Toast.makeText(this, "Permission Granted", Toast.LENGTH_SHORT).show()
                    pickImage()
                }
                else {
                    Toast.makeText(this, "Permission Denied", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == RC_SELECT_IMAGE)
        {
            // The picker returns null data when the user backs out, and is_pick is then cleared.
            if(data != null)
            {
                is_pick = true
                val selectedImage: Uri = data.data!!
                val selectedImageBitmap: Bitmap = getBitmapFromUri(selectedImage)
                displaySelectedImage(selectedImageBitmap, selectedImage)
            }else
            {
                is_pick = false
            }

        }
        else{
            super.onActivityResult(requestCode, resultCode, data)
        }
    }
    private fun displaySelectedImage(bitmap: Bitmap, uri: Uri) {
        var image = bitmap
        // The file path needed for EXIF comes from the MediaStore DATA column. Any exception here
        // leaves the unrotated bitmap in place.
        try{  image = rotateImageIfRequired(bitmap, getPath(uri))
            Log.i("ImageRotate", " in try")}
        catch (e: Exception)
        {   Log.i("ImageRotate", " in catch")}
        // TranslationTask later reads its bitmap from this ImageView, so the rotated image shown
        // here is the image that gets uploaded.
        findViewById<ImageView>(R.id.tr_upload_choose_file).setImageBitmap(image)
    }
    /**
     * Queries the DATA column for the uri and returns its value from the first row.
     */
    private fun getPath(uri: Uri): String {
        val projection = arrayOf(MediaStore.Images.Media.DATA)
        val cursor = managedQuery(uri, projection, null, null, null)
        val column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
        cursor.moveToFirst()
        return cursor.getString(column_index)
    }
    // Rotates the bitmap according to the EXIF orientation of the file at the given path
    private fun rotateImageIfRequired(img: Bitmap, path: String): Bitmap {
        val ei = ExifInterface(path)
        val orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)

        var rotatedImg:Bitmap = img
        // A missing tag reads as ORIENTATION_NORMAL. ROTATE_90 gives a 90-degree rotation. Any
        // other value, such as a mirrored orientation, returns img unchanged.
        when(orientation)
        {
            ExifInterface.ORIENTATION_ROTATE_90 -> rotatedImg = TransformationUtils.rotateImage(img, 90)
            ExifInterface.ORIENTATION_ROTATE_180 -> rotatedImg = TransformationUtils.rotateImage(img, 180)
            ExifInterface.ORIENTATION_ROTATE_270 -> rotatedImg = TransformationUtils.rotateImage(img, 270)
        }
        return rotatedImg
    }
    private fun getBitmapFromUri(uri: Uri): Bitmap {
        // Opens a read-only descriptor, decodes the full-size bitmap from it, then closes the
        // descriptor.
        var parcelFileDescriptor = contentResolver.openFileDescriptor(uri, "r")
        var bitmap: Bitmap? = BitmapFactory.decodeFileDescriptor(parcelFileDescriptor?.fileDescriptor)
        parcelFileDescriptor!!.close()
        return bitmap!!
    }

    private fun askRequiredPermissions() {
        ActivityCompat.requestPermissions(this, PERMISSIONS_REQUIRED, RC_PERMISSIONS)
    }
    private fun arePermissionGranted(): Boolean {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
    }
    /**
     * Runs the upload. Its parameters arrive in the order token, amount, album id, payment method
     * id, which is the order onCreate passes them to execute.
     */
    class TranslationTask(slipActivity: TranslationUploadActivity) : AsyncTask<String, String, String>() {
        val slipActivity: TranslationUploadActivity
        var dialog: ProgressDialog?

        init {
            this.slipActivity = slipActivity
            // The dialog is built here with the CustomDialog style, so it already exists when
            // onPreExecute shows it.
            dialog = ProgressDialog(slipActivity, R.style.CustomDialog)
        }

        override fun onPreExecute() {
            dialog!!.setMessage("Uploading Payment Screenshoot, please wait.")
            // The dialog cannot be cancelled, so it stays up until one of the Retrofit callbacks
            // dismisses it.
            dialog!!.setCancelable(false)
            dialog!!.show()
        }

        override fun doInBackground(vararg params: String?): String {
            var token = params[0]
            val requestFile =
                RequestBody.create(MediaType.parse("multipart/form-data"), params[1])
            val requestFile2 =
                RequestBody.create(MediaType.parse("multipart/form-data"), params[2])

            val requestFile3 =
                RequestBody.create(MediaType.parse("multipart/form-data"), params[3])

            var paymentSlipService = APIInitiate.client.create(APIService::class.java)
            // A request is built only when an image was picked.
            if(slipActivity.is_pick)
            {
                try {
                    slipActivity.apply {
                        findViewById<ImageView>(R.id.tr_upload_choose_file).isDrawingCacheEnabled = true
                        findViewById<ImageView>(R.id.tr_upload_choose_file).buildDrawingCache()
                        // The bitmap comes from the BitmapDrawable that displaySelectedImage set
                        // on the view.
                        val bitmap = (findViewById<ImageView>(R.id.tr_upload_choose_file).drawable as BitmapDrawable).bitmap
                        val stream = ByteArrayOutputStream()
                        // Compressed as JPEG at quality 100 into an in-memory byte array, which
                        // becomes the file part.
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream)
                        val slip_image = stream.toByteArray()
                        val slipRequestFile = RequestBody.create(MediaType.parse("multipart/form-data"), slip_image)
                        val c: Calendar = Calendar.getInstance()
                        // Sent under the form field payment_screenshot. The filename is the
                        // current time's toString followed by ".png".
                        val body = MultipartBody.Part.createFormData("payment_screenshot",c.time.toString() + ".png", slipRequestFile)
                        var headers: HashMap<String,String> = HashMap<String, String>()
                        // The token is sent as a Bearer Authorization header.
                        headers["Authorization"] = "Bearer $token"
                        // enqueue returns at once and Retrofit runs the call asynchronously. On
                        // Android, the callbacks below are delivered on the main thread.
                        paymentSlipService.uploadPaymentSlip(headers,body,requestFile,requestFile2,requestFile3).enqueue(object: Callback<ManualPaymentSlipModel>{
                            override fun onResponse(
                                call: Call<ManualPaymentSlipModel>,
                                response: Response<ManualPaymentSlipModel>
                            ) {
                                // Non-2xx responses are routed to onFailure as an HttpException,
                                // so they get the same dismiss and toast as transport errors.
                                if(response.isSuccessful)
                                {
                                    var paymentSlipUploadResponse:ManualPaymentSlipModel = response.body()!!

                                    // On "success", the status is toasted. The success screen
                                    // opens and this activity finishes only when the dialog is
                                    // still showing.
                                    if(paymentSlipUploadResponse.status =="success")
                                    {
                                        Toast.makeText(slipActivity, paymentSlipUploadResponse.status, Toast.LENGTH_SHORT).show()

                                        if (dialog!!.isShowing) {
                                            dialog!!.dismiss()
                                            startActivity(Intent(applicationContext,SlipUploadSuccessActivity::class.java))
                                            finish()
                                        }
                                    }else
                                    {
                                        // For any other status, the dialog is dismissed. If the
                                        // server sent payment_screenshot messages, the first one
                                        // is shown in the error TextView.
                                        dialog!!.dismiss()
                                        if(null != paymentSlipUploadResponse.messages) {

                                            if (paymentSlipUploadResponse.messages!!.payment_screenshot != null)
                                            {
                                                findViewById<TextView>(R.id.slip_upload_error).visibility = View.VISIBLE
                                                findViewById<TextView>(R.id.slip_upload_error).setText(paymentSlipUploadResponse.messages!!.payment_screenshot!!.get(0))
                                            }
                                        }
                                    }
                                } else onFailure(call, HttpException(response))
                            }

                            override fun onFailure(
                                call: Call<ManualPaymentSlipModel>,
                                t: Throwable
                            ) {
                                // Network, conversion and HTTP errors all end here: the dialog is
                                // dismissed and the throwable's message is shown.
                                dialog!!.dismiss()
                                Toast.makeText(applicationContext,t.message.toString(),Toast.LENGTH_LONG).show()
                            }

                        })
                    }

                 }catch (e: IllegalArgumentException)
                 {
                     // These handlers cover only exceptions thrown while the request is being
                     // built and enqueued. Errors from the call itself arrive in onFailure.
                     Toast.makeText(slipActivity, "Illegal Image format", Toast.LENGTH_SHORT).show()
                 }
                 catch (e: NetworkErrorException)
                 {
                     Toast.makeText(slipActivity,"Network Error", Toast.LENGTH_SHORT).show()
                 }

            }
            // The return value is passed to onPostExecute, which does nothing with it.
            return "hello"
        }

        /**
         * Left empty because the dialog and navigation are handled in the Retrofit callbacks,
         * which run after this task has already returned.
         */
        override fun onPostExecute(result: String) {

        }
    }
}
