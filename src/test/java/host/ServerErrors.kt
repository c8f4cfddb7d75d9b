// Tests only: a backend that answers with errors.
package host

import com.tech.mymusicapp.service.APIInitiate
import okhttp3.OkHttpClient

/** From here on every call of the app's client is answered 404 with a plain-text page (the stand-in's "Not Found"). */
fun everyCallAnswersNotFound() {
    val client = (APIInitiate.client.callFactory() as OkHttpClient).newBuilder().addInterceptor { chain ->
        val url = chain.request().url()
        chain.proceed(chain.request().newBuilder().url(url.newBuilder().encodedPath("/media/missing" + url.encodedPath()).build()).build())
    }.build()
    APIInitiate.retrofit = APIInitiate.client.newBuilder().client(client).build()
}
