/*
 * Holds one taxi order as sent to the server; driver may be null.
 */
package kg.android.expresstaxi.model

data class Order(val address: String,
                 val phone: String,
                 val latitude: String,
                 val longitude: String,
                 val token: String,
                 val driver: Int?,
                 val status: Int)
