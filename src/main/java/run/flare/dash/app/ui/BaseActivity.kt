/*
 * Gives every activity that extends it a context whose locale comes from the language stored in
 * Hawk, applied in attachBaseContext before the activity loads its resources.
 */
package run.flare.dash.app.ui

import android.content.Context

import androidx.appcompat.app.AppCompatActivity

import com.orhanobut.hawk.Hawk

import run.flare.dash.app.Constant

abstract class BaseActivity : AppCompatActivity() {
    override fun attachBaseContext(newBase: Context?) {
        newBase?.let {
            val language = Hawk.get<String>(Constant.HAWK_LANGUAGE_TYPE, "")
            super.attachBaseContext(DomingerContextWrapper.wrap(it, language))
        }
    }
}
