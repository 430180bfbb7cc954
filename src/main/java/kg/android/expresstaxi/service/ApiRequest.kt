/*
 * Builds a Retrofit client with a Gson converter and sends orders to the ApiService endpoint
 * without blocking the caller.
 */
package kg.android.expresstaxi.service

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import kg.android.expresstaxi.model.Order
import okhttp3.ResponseBody
import retrofit2.Callback
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class ApiRequest {

    companion object{
        const val API_URL = "https://203.0.113.10:5000/"
    }

    /**
     * Lenient parsing lets Gson accept loosely formed JSON, and dates use year-month-day format.
     */
    private val gson: Gson = GsonBuilder()
        .setLenient()
        .setDateFormat("yyyy-MM-dd")
        .create()

    /**
     * A non-null "api.url" system property overrides API_URL as the base URL.
     */
    private val retrofitBuilder = Retrofit.Builder()
        .baseUrl(System.getProperty("api.url") ?: API_URL)
        .addConverterFactory(GsonConverterFactory.create(gson))

    private val retrofit = retrofitBuilder.build()

    private val service: ApiService = retrofit.create(ApiService::class.java)

    fun createNewOrder(order: Order, callback: Callback<ResponseBody>)
    {
        // enqueue returns at once, and the callback later receives either the response or the
        // failure.
        service.createNewOrder(order)
            .enqueue(callback)
    }
}
