/*
 * Declares the interfaces linking the maps screen, its presenter and the order repository, with
 * OnOrderCreateListener carrying the result of an order creation back.
 */
package kg.android.expresstaxi.presenter

import kg.android.expresstaxi.model.Order

interface MVPContract {

    interface MapsView{
        fun setOrderCreated()
        fun setOrderCreateFailed()
    }

    interface MapsPresenter{
        fun createNewOrder(order : Order)
    }

    interface OrdersRepository{
        fun createNewOrder(order : Order,
                           listener : OnOrderCreateListener)
    }

    interface OnOrderCreateListener{

        fun onOrderCreated()
        fun onOrderCreateFailed()
    }

}
