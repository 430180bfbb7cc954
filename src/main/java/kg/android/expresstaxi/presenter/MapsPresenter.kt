/*
 * Passes an order from the view to the repository and, as the repository's listener, forwards
 * success or failure back to the view.
 */
package kg.android.expresstaxi.presenter

import kg.android.expresstaxi.model.Order
import kg.android.expresstaxi.repository.OrdersRepository

class MapsPresenter(private val view : MVPContract.MapsView) : MVPContract.MapsPresenter,MVPContract.OnOrderCreateListener {

    /**
     * Each presenter builds its own repository instance rather than receiving one.
     */
    private val ordersRepository : MVPContract.OrdersRepository = OrdersRepository()

    override fun createNewOrder(order: Order) {

        ordersRepository.createNewOrder(order,this)
    }

    override fun onOrderCreated() {

        view.setOrderCreated()
    }

    override fun onOrderCreateFailed() {
        view.setOrderCreateFailed()
    }


}
