/*
 * Saves and reads the user's phone, FCM token and address in one private SharedPreferences file,
 * with each value stored as a string under its own key.
 */
package kg.android.expresstaxi.utils

import android.content.Context
import android.content.SharedPreferences

class PreferencesManager(private val context : Context) {


    companion object{

        private const val PREF_NAME = "user_settings"
        private const val PHONE = "phone"
        private const val FCMTOKEN = "fcmToken"
        private const val ADDRESS = "address"
    }

    private val pref : SharedPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
    /**
     * Every setter reuses this single editor and calls commit, which writes synchronously before
     * returning.
     */
    private val editor : SharedPreferences.Editor = pref.edit()

    fun setPhone(phone : String)
    {
        editor.putString(PHONE,phone)
        editor.commit()
    }

    fun setFCMToken(token : String)
    {
        editor.putString(FCMTOKEN,token)
        editor.commit()
    }

    fun setAddress(address : String)
    {
        editor.putString(ADDRESS,address)
        editor.commit()
    }

    /**
     * Returns an empty string, not null, when the key has never been set; the other getters behave
     * the same way.
     */
    fun getAddress(): String?{
        return pref.getString(ADDRESS, "")
    }

    fun getFCMToken(): String?{
        return pref.getString(FCMTOKEN, "")
    }

    fun getPhone() : String? {
        return pref.getString(PHONE, "")
    }

}
