/*
 * Shows and edits the signed-in user's profile. onCreate reads the stored token and social-login
 * flag from shared preferences and wires the buttons, and getUserInfo fetches the profile through
 * Retrofit to fill the form, the gender spinner and the round avatar. Saving hands the form values
 * and the token to UpdateTask, which enqueues the update and then shows either a result dialog or
 * per-field error labels. Changing the avatar runs a permission check, then the image picker, then
 * onActivityResult, which decodes, rotates and displays the picture before PostProfile uploads
 * whatever bitmap profile_logo holds. The fields gender, dob, token, apiService and is_pick carry
 * state between these steps.
 */
package com.tech.mymusicapp.activity

import android.Manifest
import android.accounts.NetworkErrorException
import android.app.Activity
import android.app.DatePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.media.ExifInterface
import android.net.ConnectivityManager
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.util.Log
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.load.resource.bitmap.TransformationUtils
import com.bumptech.glide.request.RequestOptions
import com.facebook.login.LoginManager
import com.github.dhaval2404.imagepicker.ImagePicker
import com.tech.mymusicapp.MusicPlayerRemote
import com.tech.mymusicapp.R
import com.tech.mymusicapp.models.ProfileEditResponse
import com.tech.mymusicapp.models.ProfileUpdateResponse
import com.tech.mymusicapp.models.UserProfileModel
import com.tech.mymusicapp.service.APIInitiate
import com.tech.mymusicapp.service.APIService
import com.tech.mymusicapp.utils.PrefUtil

import kotlinx.android.synthetic.main.activity_profile.*

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileDescriptor
import java.io.IOException
import java.util.Calendar

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ProfileActivity : BaseActivity() {

    /**
     * Assigned in onCreate before any other use; every later access dereferences it with !!.
     */
    private var sharedPref: SharedPreferences?=null
    /**
     * Raw token stored under "TokenKey", or an empty string when none is stored; each request adds
     * the "Bearer " prefix itself.
     */
    var token = ""
    /**
     * A non-empty value marks a Facebook or Google sign-in; logout removes the key.
     */
    var loginWithFbGoogle = ""

    /**
     * Both permissions are requested together by askRequiredPermissions, but arePermissionGranted
     * and onRequestPermissionsResult accept either one being granted.
     */
    private val PERMISSIONS_REQUIRED = arrayOf(
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE
    )
    /**
     * RC_SELECT_IMAGE is matched in onActivityResult and RC_PERMISSIONS in
     * onRequestPermissionsResult.
     */
    private val RC_SELECT_IMAGE=103
    private val RC_PERMISSIONS=101

    /**
     * Set only by the spinner's selection listener to the label text, and null until that listener
     * first fires.
     */
    var gender:String?= null
    /**
     * Holds the picked birthday as year-month-day with no zero padding, or an empty string until a
     * date is picked, in which case saving falls back to the text already in profile_ed_bd.
     */
    var dob = ""
    /**
     * Today's date, refreshed on each tap and used only as the date picker's starting date.
     */
    var mYear = 0
    var mMonth = 0
    var mDay = 0
    /**
     * Assigned in getUserInfo; PostProfile also uses this instance for the avatar upload.
     */
    lateinit var apiService: APIService
    /**
     * True only after the picker returned data; PostProfile uploads only while it is true.
     */
    var is_pick = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile)

        sharedPref = getSharedPreferences(PrefUtil().PREFS_NAME, Context.MODE_PRIVATE)
        profile_toolbar.setNavigationOnClickListener { onBackPressed() }
        token=sharedPref!!.getString("TokenKey","").toString()
        loginWithFbGoogle=sharedPref!!.getString("LoginWithFbGoogle","").toString()
        // On "Yes", the Facebook session is ended and both keys are removed. Playback is paused
        // and navigation happens only if the token removal commits.
        profile_btn_logout.setOnClickListener {

            var builder=AlertDialog.Builder(this@ProfileActivity, R.style.CustomDialog)
            builder.setTitle("Confirm Message")
            builder.setMessage("Are you sure, you want to logout!")
            builder.setPositiveButton("Yes",DialogInterface.OnClickListener{

                    di, i ->
                LoginManager.getInstance().logOut()
                // commit writes synchronously, so the keys are gone before LoginActivity starts.
                sharedPref!!.edit().remove("LoginWithFbGoogle").commit()
                if ( sharedPref!!.edit().remove("TokenKey").commit()) {
                    // The player adapter may not exist yet, so forcePause runs only when an
                    // adapter exists and is playing.
                    if (MusicPlayerRemote.mPlayerAdapter!=null)
                    {
                        if (MusicPlayerRemote.mPlayerAdapter!!.isPlaying){
                            MusicPlayerRemote.mPlayerAdapter!!.forcePause()
                        }
                    }
                    startActivity(Intent(this@ProfileActivity, LoginActivity::class.java))
                    // finishAffinity closes every activity in the task, so Back cannot return to
                    // this signed-out screen.
                    finishAffinity()
                }

            })
            builder.setNegativeButton("No",DialogInterface.OnClickListener{
                    di, i ->

            })

            builder.show()

        }

        // Password change is only offered to accounts not signed in via Facebook/Google
        if (loginWithFbGoogle!="")
        {
            profile_btn_change_psw.visibility= View.GONE
            view1.visibility= View.GONE
        }else{
            profile_btn_change_psw.visibility= View.VISIBLE
            view1.visibility= View.VISIBLE
        }

        profile_btn_change_psw.setOnClickListener {
            startActivity(Intent(this@ProfileActivity, ChangePasswordActivity::class.java))

        }

        // With either storage permission held, the picker opens at once. Otherwise permissions are
        // requested, and onRequestPermissionsResult opens the picker if either one is granted.
        profile_btn_edit.setOnClickListener {
            if (arePermissionGranted())
                pickImage()
            else
            {
                askRequiredPermissions()
            }
        }

        // The dialog always opens on today's date, not on the birthday already shown.
        profile_ed_bd.setOnClickListener {
            val c: Calendar = Calendar.getInstance()
            mYear = c.get(Calendar.YEAR)
            mMonth = c.get(Calendar.MONTH)
            mDay = c.get(Calendar.DAY_OF_MONTH)
            hideKeyboard()
            val datePickerDialog = DatePickerDialog(
                this, R.style.CustomDialog,
                DatePickerDialog.OnDateSetListener { view, year, monthOfYear, dayOfMonth ->

                    profile_ed_bd.setText("$year-${monthOfYear+1}-$dayOfMonth")
                    dob="$year-${monthOfYear+1}-$dayOfMonth"
                },
                mYear,
                mMonth,
                mDay
            )
            datePickerDialog.show()
        }

        // getGender(0) selects Male right away. The asynchronous profile response may later
        // rebuild the spinner with the server's gender.
        getUserInfo()
        getGender(0)
        profile_btn_save.setOnClickListener {
            hideKeyboard()

            // When no date was picked in this session, the birthday shown in the field is sent
            // instead, which may be the server's value or an empty string.
            if (dob==""){
                dob=profile_ed_bd.text.toString()
            }
            if (isOnline()) {

                // The argument order must match the indices read in UpdateTask.doInBackground:
                // name, email, gender, dob, address, city, country, token. The mobile number is
                // not sent.
                UpdateTask(this@ProfileActivity).execute(
                    profile_ed_name.text.toString(),
                    profile_ed_email.text.toString(),
                    gender,
                    dob,
                    profile_ed_address.text.toString(),
                    profile_ed_city.text.toString(),
                    profile_ed_country.text.toString(),
                    token
                )


            } else {
                Toast.makeText(this@ProfileActivity, "Network Unavailable!", Toast.LENGTH_SHORT)
                    .show()
            }

        }
        
    }
    
    /**
     * Each call builds a fresh adapter and listener and selects index position, where 0 is Male, 1
     * is Female and 2 is Other. It is called from onCreate and again from the profile response.
     */
    fun getGender(position:Int){
        var genders= arrayOf("Male","Female","Other")
        val genderAdapter: ArrayAdapter<String> = ArrayAdapter<String>(this,
            R.layout.spinner_item_row, genders)

        genderAdapter.setDropDownViewResource(R.layout.spinner_item_row)
        profile_sp_gender.adapter=genderAdapter
        profile_sp_gender.setSelection(position)
        profile_sp_gender.onItemSelectedListener = object :
            AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?, position: Int, id: Long
            ) {
                // Greys the selected row and stores its label in gender. If the selected view is
                // not a TextView, the cast throws before gender is assigned and the exception is
                // dropped.
                var item = parent!!.getItemAtPosition(position).toString()
                try {
                    (profile_sp_gender.selectedView as TextView).setTextColor(Color.GRAY)
                    gender=item
                } catch (e:Exception){
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) { }
        }

    }

    /**
     * Creates apiService, then, only when online, requests the profile with the bearer token and
     * fills the form from the response. When offline, only a toast is shown.
     */
    fun getUserInfo(){
        apiService = APIInitiate.client.create(APIService::class.java)
        if (isOnline()){
            try {
                // On Android, Retrofit delivers these callbacks on the main thread, so they update
                // views directly.
                apiService.getUserProfile("Bearer " + token).enqueue(object : Callback<UserProfileModel>{
                    override fun onFailure(call: Call<UserProfileModel>, t: Throwable) {
                        Toast.makeText(this@ProfileActivity,t.message.toString(),Toast.LENGTH_SHORT).show()
                    }

                    override fun onResponse(call: Call<UserProfileModel>, response: Response<UserProfileModel>) {
                        if (response.isSuccessful) {
                            var result=response.body()!!
                            // Any exception while filling stops the remaining fields from being
                            // filled and is silently dropped.
                            try {
                                profile_ed_name.setText(response.body()!!.user.nick_name)
                                if (response.body()!!.user.mobile_no != null) {
                                    profile_ed_mobile_no.setText(response.body()!!.user.mobile_no)
                                    profile_ed_mobile_no.visibility= View.VISIBLE
                                }

                                if (result.user.dob!=null)
                                {
                                    profile_ed_bd.setText(response.body()!!.user.dob.toString())
                                }
                                // Null or "Male" maps to index 0 and "Female" to 1. Any other
                                // string, however spelled, maps to 2, Other.
                                if (result.user.gender==null){
                                    getGender(0)
                                }else{
                                    if (result.user.gender.toString()=="Male")
                                    {
                                        getGender(0)
                                    }
                                    else if (result.user.gender.toString()=="Female")
                                    {
                                        getGender(1)
                                    }
                                    else{
                                        getGender(2)
                                    }
                                }
                                // The email and mobile fields are made visible only when the
                                // server has a value. City, address and country keep their current
                                // text when null.
                                if (result.user!!.email != null) {
                                    profile_ed_email.visibility= View.VISIBLE
                                    profile_ed_email.setText(response.body()!!.user!!.email.toString())
                                }
                                if (result.user!!.city != null) {
                                    profile_ed_city.setText(response.body()!!.user!!.city.toString())
                                }
                                if (result.user!!.address != null) {
                                    profile_ed_address.setText(response.body()!!.user!!.address.toString())
                                }
                                if (result.user!!.country != null) {
                                    profile_ed_country.setText(response.body()!!.user!!.country.toString())
                                }

                                // The avatar URL is base_url concatenated with the avator path.
                                // Without an avatar, the ic_person placeholder is shown, and both
                                // cases are circle-cropped.
                                if (result.user!!.avator==null){

                                    Glide.with(view.context)
                                        .load(R.drawable.ic_person)
                                        .apply( RequestOptions().circleCrop())
                                        .into(profile_logo)

                                }else{
                                    Glide.with(view.context)
                                        .load(response.body()!!.base_url+response.body()!!.user!!.avator)
                                        .apply( RequestOptions().circleCrop())
                                        .into(profile_logo)

                                }

                            } catch (e: Exception) {
                            }

                        } else {
                            Toast.makeText(this@ProfileActivity, "fail error", Toast.LENGTH_SHORT).show()
                        }
                    }

                })
            }catch (e: Exception){}
        }
        else{
            Toast.makeText(this, "Network Unavailable!", Toast.LENGTH_SHORT).show()
        }
    }


    /**
     * doInBackground only enqueues the request. Retrofit later calls onResponse or onFailure,
     * which act on profileActivity's views and toasts.
     */
    class UpdateTask(val profileActivity: ProfileActivity) :
        AsyncTask<String?, String?, String?>() {

        override fun onPreExecute() {

        }

        override fun doInBackground(vararg params: String?): String? {
            // The indices follow the argument order of the execute call in onCreate's save
            // listener.
            val name=params[0]
            val email=params[1]
            val gender=params[2]
            val dob=params[3]
            val address=params[4]
            val city=params[5]
            val country=params[6]
            val token = params[7]
            var status:ProfileUpdateResponse? = null

            var profileApiService = APIInitiate.client.create(APIService::class.java)

            // Every value is asserted non-null, so a null gender (spinner listener never fired)
            // throws here before any request is sent.
            profileApiService.saveProfile("Bearer "+token,name!!,email!!,gender!!,dob!!,address!!,city!!,country!!).enqueue(object : Callback<ProfileUpdateResponse> {
                override fun onResponse(call: Call<ProfileUpdateResponse>, response: Response<ProfileUpdateResponse>) {
                    if (response.isSuccessful)
                    {
                        status = response.body()!!
                        // On "success", the server's status and message appear in a dialog and all
                        // three error labels are hidden. Any other status takes the field-error
                        // path.
                        if (status!!.status == "success")
                        {
                            profileActivity.alertDialog(status!!)

                            profileActivity.profile_txt_name_error.visibility = View.GONE
                            profileActivity.profile_txt_dob_error.visibility = View.GONE
                            profileActivity.profile_txt_gender_error.visibility = View.GONE
                        }
                        else
                        {
                                try {
                                    // messages holds a list of errors per field. All three labels
                                    // are hidden first, so errors from an earlier attempt
                                    // disappear, then only the first error of nick_name, dob and
                                    // gender is shown.
                                    var message = status!!.messages
                                    if (message!= null)
                                    {
                                        profileActivity.profile_txt_name_error.visibility = View.GONE
                                        profileActivity.profile_txt_dob_error.visibility = View.GONE
                                        profileActivity.profile_txt_gender_error.visibility = View.GONE

                                        if (message.nick_name!= null)
                                        {
                                            profileActivity.profile_txt_name_error.visibility = View.VISIBLE
                                            profileActivity.profile_txt_name_error.text=message.nick_name!![0]
                                        }
                                        if (message.dob!= null)
                                        {
                                            profileActivity.profile_txt_dob_error.visibility = View.VISIBLE
                                            profileActivity.profile_txt_dob_error.text=message.dob!![0]
                                        }
                                        if (message.gender!= null)
                                        {
                                            profileActivity.profile_txt_gender_error.visibility = View.VISIBLE
                                            profileActivity.profile_txt_gender_error.text=message.gender!![0]
                                        }
                                    }
                                } catch (ex:Exception) {
                                    Toast.makeText(profileActivity,ex.message.toString(),Toast.LENGTH_SHORT).show()
                                }
                        }
                    }
                }
                // A transport failure shows the throwable's message through the application
                // context.
                override fun onFailure(call: Call<ProfileUpdateResponse>, t: Throwable) {
                    Toast.makeText(profileActivity.applicationContext, t.message, Toast.LENGTH_LONG)
                        .show()
                }
            })

            return "hello"
        }

        override fun onPostExecute(result: String?) {
        }
    }

    /**
     * The title is the raw status string, such as "success", and the body is the server's message.
     * "Ok" only closes the dialog.
     */
    fun alertDialog( status: ProfileUpdateResponse) {
        val alertBox: AlertDialog.Builder = AlertDialog.Builder(this@ProfileActivity,
            R.style.CustomDialog)
        alertBox.setTitle(status.status)
        alertBox.setMessage(status.message)
        alertBox.setPositiveButton("Ok", DialogInterface.OnClickListener { dialog, which ->
        })
        var dialog: AlertDialog = alertBox.create()
        dialog.show()

    }

    /**
     * Square crop with a 512x512 limit keeps the uploaded image small. The result comes back in
     * onActivityResult under RC_SELECT_IMAGE.
     */
    private fun pickImage() {
        ImagePicker.with(this)
            .cropSquare()
            .setImageProviderInterceptor {
                    imageProvider ->
                Log.d("ImagePicker","Selected ImageProvider: ${imageProvider.name}")
            }
            .maxResultSize(512,512)
            .start(RC_SELECT_IMAGE)

    }

    /**
     * Returns false when there is no active network and true only when the active one is
     * connected. It is checked before each request.
     */
    private fun isOnline(): Boolean {
        val connMgr = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo = connMgr.activeNetworkInfo
        return networkInfo != null && networkInfo.isConnected
    }
    /**
     * The grant results follow the order of PERMISSIONS_REQUIRED: 0 is read and 1 is write. The
     * picker opens if the first or second is granted, and a toast reports the outcome.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode==RC_PERMISSIONS) {
            if (grantResults.isNotEmpty() &&
                (grantResults[0] == PackageManager.PERMISSION_GRANTED ||
                        grantResults[1] == PackageManager.PERMISSION_GRANTED)) {
                Toast.makeText(this@ProfileActivity, "Permission Granted", Toast.LENGTH_SHORT).show()
                pickImage()

            } else {
                Toast.makeText(this@ProfileActivity, "Permission Denied", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * A successful RC_SELECT_IMAGE result marks is_pick, displays the image and starts the upload.
     * RESULT_ERROR shows the picker's error, and every other non-OK code is reported as a
     * cancelled task.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if(resultCode== Activity.RESULT_OK){
            Log.e("TAG","Path:${ImagePicker.getFilePath(data)}")

            if (requestCode==RC_SELECT_IMAGE){
                if (data!=null) {
                    // The picker must have produced a file
                    ImagePicker.getFile(data)!!
                    is_pick=true
                    // data.data is the content Uri of the picked image. Decoding and the EXIF path
                    // lookup both read from it.
                    val uri = data.data!!
                    displaySelectedImage(getBitmapFromUri(uri), uri)
                    if (isOnline()) {
                        // The upload starts only after displaySelectedImage, because PostProfile
                        // encodes profile_logo's drawable rather than the file.
                        PostProfile(this@ProfileActivity).execute(token)
                    } else {
                        Toast.makeText(this@ProfileActivity, "Network Unavailable!", Toast.LENGTH_SHORT).show()
                    }
                }else{
                    is_pick=false
                }
            }
        }else if (resultCode== ImagePicker.RESULT_ERROR){
            Toast.makeText(this,ImagePicker.getError(data),Toast.LENGTH_SHORT).show()
        }else{
            Toast.makeText(this,"Task Cancelled",Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Loads a local file into this ImageView through Glide, circle-cropped only when applyCircle
     * is true.
     */
    fun ImageView.setLocalImage(file: File, applyCircle: Boolean = false) {

        val builder: RequestBuilder<Drawable> =  Glide.with(this)
            .load(file)

        if (applyCircle) {
            builder.apply(RequestOptions.circleCropTransform()).into(this)
        } else {
            builder.into(this)
        }
    }

    /**
     * If the path lookup or EXIF read throws, the exception is caught and the bitmap is shown
     * unrotated.
     */
    private fun displaySelectedImage(bitmapFromUri: Bitmap, uri: Uri) {
        var myBitmap = bitmapFromUri
        try {
            myBitmap = rotateImageIfRequired(myBitmap, getPath(uri))
            Log.i("ImageRotate", " in try")
        } catch (ex: Exception) {
            Log.i("ImageRotate", " in catch")
        }
        profile_logo.setImageBitmap(myBitmap)
    }

    /**
     * Queries the Uri's MediaStore DATA column and returns the path from the first row. If the
     * column is absent, getColumnIndexOrThrow throws, and displaySelectedImage catches that.
     */
    private fun getPath(uri: Uri): String? {
        val projection = arrayOf(MediaStore.Images.Media.DATA)
        val cursor = managedQuery(uri, projection, null, null, null)
        val column_index = cursor
            .getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
        cursor.moveToFirst()
        return cursor.getString(column_index)
    }

    // Rotates the bitmap according to the EXIF orientation of the file
    @Throws(IOException::class)
    private fun rotateImageIfRequired(img: Bitmap, path: String?): Bitmap {
        // A file with no orientation tag reads as ORIENTATION_NORMAL and takes the else branch,
        // returning img unchanged. ROTATE_90, for example, returns a new bitmap turned by 90
        // degrees.
        val ei = ExifInterface(path)
        val orientation: Int = ei.getAttributeInt(
            ExifInterface.TAG_ORIENTATION,
            ExifInterface.ORIENTATION_NORMAL
        )
        return when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> TransformationUtils.rotateImage(img, 90)
            ExifInterface.ORIENTATION_ROTATE_180 -> TransformationUtils.rotateImage(
                img,
                180
            )
            ExifInterface.ORIENTATION_ROTATE_270 -> TransformationUtils.rotateImage(
                img,
                270
            )
            else -> img
        }
    }
    /**
     * Opens the Uri read-only through the content resolver, decodes the whole image, then closes
     * the descriptor. The !! throws when the resolver returned no descriptor.
     */
    @Throws(IOException::class)
    private fun getBitmapFromUri(uri: Uri): Bitmap {
        val parcelFileDescriptor: ParcelFileDescriptor? =
            contentResolver.openFileDescriptor(uri, "r")
        val fileDescriptor: FileDescriptor? = parcelFileDescriptor?.fileDescriptor
        val image: Bitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor)
        parcelFileDescriptor!!.close()
        return image
    }

    private fun askRequiredPermissions()
    {
        ActivityCompat.requestPermissions(this@ProfileActivity, PERMISSIONS_REQUIRED, RC_PERMISSIONS)
    }

    /**
     * Returns true when either storage permission is held.
     */
    private fun arePermissionGranted(): Boolean {
        return (ContextCompat.checkSelfPermission(this@ProfileActivity, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED ||
                        ContextCompat.checkSelfPermission(this@ProfileActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED )
    }


    /**
     * onPreExecute shows the progress bar. doInBackground compresses the avatar bitmap and
     * enqueues the upload, and the response callback hides the bar again.
     */
    class PostProfile(val profileActivity: ProfileActivity) :
        AsyncTask<String?, String?, String?>() {

        override fun onPreExecute() {
            profileActivity.progress_bar.visibility = View.VISIBLE
        }

        override fun doInBackground(vararg params: String?): String? {
            val token = params[0]
            // When is_pick is false, nothing is encoded or sent.
            if (profileActivity.is_pick) {
                try {
                    profileActivity.profile_logo.isDrawingCacheEnabled = true
                    profileActivity.profile_logo.buildDrawingCache()
                    // displaySelectedImage set this drawable with setImageBitmap, so it is a
                    // BitmapDrawable holding the rotated picture.
                    var bitmap = (profileActivity.profile_logo.drawable as BitmapDrawable).bitmap

                    var stream = ByteArrayOutputStream()
                    // At quality 100, the JPEG bytes become the body of the "avator" form part.
                    // The file name is the current Calendar time string with ".png" appended.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream)
                    var byteArray = stream.toByteArray()

                    var reqFile = RequestBody.create(MediaType.parse("multipart/form-data"), byteArray)
                    var avator =
                        MultipartBody.Part.createFormData("avator",
                            "${Calendar.getInstance().time}.png", reqFile)

                    var header = HashMap<String,String>()
                    // Unlike the other calls, this one receives the bearer token inside a header
                    // map.
                    header["Authorization"]="Bearer "+token
                    // apiService is assigned in getUserInfo, which onCreate calls.
                    profileActivity.apiService.editPhoto(header, avator)
                        .enqueue(object : Callback<ProfileEditResponse> {
                            override fun onFailure(call: Call<ProfileEditResponse>, t: Throwable) {
                                Toast.makeText(
                                    profileActivity,
                                    "Connection lose. !!Try again",
                                    Toast.LENGTH_SHORT
                                ).show()

                            }

                            override fun onResponse(
                                call: Call<ProfileEditResponse>,
                                response: Response<ProfileEditResponse>
                            ) {
                                if (response.isSuccessful) {
                                    var result = response.body()!!
                                    if (result.status == "success") {

                                        Toast.makeText(profileActivity, result.status, Toast.LENGTH_SHORT).show()
                                        profileActivity.progress_bar.visibility = View.GONE

                                    } else {
                                        Toast.makeText(profileActivity, "Fail to upload", Toast.LENGTH_SHORT)
                                            .show()

                                    }
                                } else {
                                    Toast.makeText(profileActivity, "Fail to upload", Toast.LENGTH_SHORT)
                                        .show()
                                }
                                // Runs after any HTTP response, successful or not, so the bar is
                                // hidden in both cases.
                                profileActivity.progress_bar.visibility = View.GONE

                            }

                        })

                }
                catch (e: IllegalArgumentException) {
                    // Covers an IllegalArgumentException raised while preparing or enqueuing the
                    // upload.
                    Toast.makeText(profileActivity, "Illegal Image format", Toast.LENGTH_SHORT)
                        .show()
                }catch (e: NetworkErrorException) {
                    Toast.makeText(profileActivity, "Network Error", Toast.LENGTH_SHORT)
                        .show()
                }
            }

            return "hello"
        }

        override fun onPostExecute(result: String?) {

        }
    }
}
