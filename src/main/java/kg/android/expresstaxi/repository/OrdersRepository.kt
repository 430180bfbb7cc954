/*
 * Sends a new order through ApiRequest and turns the asynchronous Retrofit outcome into one
 * listener call: onOrderCreated for a 2xx status, and onOrderCreateFailed for any other status or
 * a network failure.
 */
package kg.android.expresstaxi.repository

import kg.android.expresstaxi.model.Order
import kg.android.expresstaxi.presenter.MVPContract
import kg.android.expresstaxi.service.ApiRequest
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class OrdersRepository : MVPContract.OrdersRepository {

    private val apiRequest = ApiRequest()

    override fun createNewOrder(order: Order, listener: MVPContract.OnOrderCreateListener) {
        apiRequest.createNewOrder(order, object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                // The body is left unread, and only the status code decides the outcome.
                if (response.isSuccessful) listener.onOrderCreated() else listener.onOrderCreateFailed()
            }

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                listener.onOrderCreateFailed()
            }
        })
    }
}
