/*
 * Declares the Retrofit call that POSTs an Order as the request body to the orders path.
 */
package kg.android.expresstaxi.service

import kg.android.expresstaxi.model.Order
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

interface ApiService {

    @POST("orders")
    fun createNewOrder(@Body order: Order): Call<ResponseBody>
}
