/*
 * Handles login. The two text fields copy their text into LoginViewModel on every edit, the login
 * button calls login, and two event streams from the view model deliver the outcome. On success,
 * the worker's locale is mapped to a stored language setting. The app then opens MainActivity if
 * both location checks pass, or LocationAccessActivity if not. On failure, the keyboard is closed
 * and the error is shown in a Snackbar. An intent extra marks an account switch, and only in that
 * mode is a close button shown, since back presses are ignored.
 */
package run.flare.dash.app.ui.login

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.google.android.material.snackbar.Snackbar
import com.orhanobut.hawk.Hawk
import run.flare.dash.R
import run.flare.dash.app.Constant
import run.flare.dash.app.DomingerApplication
import run.flare.dash.app.ext.observeUnhandledEvent
import run.flare.dash.app.ui.BaseActivity
import run.flare.dash.app.ui.MainActivity
import run.flare.dash.app.ui.locationAccess.LocationAccessActivity
import run.flare.dash.app.util.KeyboardUtil
import run.flare.dash.app.util.LocationUtil

class LoginActivity : BaseActivity() {

    companion object {
        /**
         * Extra key read in onCreate. When it is absent the value is false, meaning a normal login
         * rather than an account switch.
         */
        public const val EXTRA_IS_SWITCH_ACCOUNT = "EXTRA_IS_SWITCH_ACCOUNT"
        fun createIntent(packageContext: Context, isSwitchAccount: Boolean) =
            Intent(packageContext, LoginActivity::class.java).apply {
                putExtra(EXTRA_IS_SWITCH_ACCOUNT, isSwitchAccount)
            }
    }

    /**
     * Constructed with the activity, so each new instance of this activity, including one made on
     * recreation, gets a fresh view model.
     */
    private val loginViewModel = LoginViewModel()
    private var isSwitchAccount = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_login)

        // Read before the close button's visibility is set on the next line and before initView
        // wires that button.
        isSwitchAccount = intent.getBooleanExtra(EXTRA_IS_SWITCH_ACCOUNT, false)

        findViewById<Button>(R.id.close_button).visibility = if (isSwitchAccount) View.VISIBLE else View.GONE

        initView()
        observeViewModel()
    }

    private fun initView() {
        // login works with whatever email and password the text watchers last copied into the view
        // model. Fields the user never edited keep the view model's initial values.
        findViewById<Button>(R.id.login_button).setOnClickListener {
            loginViewModel.login()
        }

        findViewById<EditText>(R.id.login_email_edit_text_view).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                // do nothing
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // do nothing
            }

            override fun afterTextChanged(s: Editable?) {
                // Each edit replaces the view model's email with the full current text, not just
                // the changed part.
                loginViewModel.email = s.toString()
            }
        })

        findViewById<EditText>(R.id.login_password_edit_text_view).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                // do nothing
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // do nothing
            }

            override fun afterTextChanged(s: Editable?) {
                loginViewModel.password = s.toString()
            }
        })

        findViewById<Button>(R.id.close_button).setOnClickListener {
            finish()
        }
    }

    private fun observeViewModel() {
        loginViewModel.doneLogin.observeUnhandledEvent(this) {
            // Only a true value acts here; a false login result causes no language change and no
            // navigation.
            if (it) {
                // A null worker, or any locale not matched below, falls to the else branch and
                // stores English. For example, the Myanmar locale constant stores
                // LANGUAGE_MYANMAR.
                when (loginViewModel.worker?.locale) {
                    Constant.LANGUAGE_LOCALE_THAI -> {
                        Hawk.put(
                            Constant.HAWK_LANGUAGE_TYPE,
                            Constant.LANGUAGE_THAI
                        )
                    }
                    Constant.LANGUAGE_LOCALE_MYANMAR -> {
                        Hawk.put(
                            Constant.HAWK_LANGUAGE_TYPE,
                            Constant.LANGUAGE_MYANMAR
                        )
                    }
                    Constant.LANGUAGE_LOCALE_JAPAN -> {
                        Hawk.put(
                            Constant.HAWK_LANGUAGE_TYPE,
                            Constant.LANGUAGE_JAPAN
                        )
                    }
                    else -> {
                        Hawk.put(
                            Constant.HAWK_LANGUAGE_TYPE,
                            Constant.LANGUAGE_ENGLISH
                        )
                    }
                }

                // Both checks must pass to skip the permission screen. For example, fine granted
                // but background reported false leads to LocationAccessActivity.
                val isForegroundLocationPermissionGranted =
                    ContextCompat.checkSelfPermission(
                        DomingerApplication.instance,
                        Manifest.permission.ACCESS_FINE_LOCATION
                    ) == PackageManager.PERMISSION_GRANTED
                // An unknown background permission state counts as granted
                val isBackgroundLocationPermissionGranted =
                    LocationUtil.isBackgroundLocationPermission(DomingerApplication.instance) ?: true

                if (isForegroundLocationPermissionGranted &&
                    isBackgroundLocationPermissionGranted
                ) {
                    // Neither branch finishes this activity after startActivity, so it stays in
                    // the back stack below the next screen.
                    startActivity(MainActivity.createIntent(this))
                } else {
                    startActivity(LocationAccessActivity.createIntent(this))
                }
            }
        }

        // The keyboard is closed before the Snackbar is shown on the root layout, and the event's
        // value becomes its message text.
        loginViewModel.errorLogin.observeUnhandledEvent(this) {
            KeyboardUtil.close(this)
            Snackbar.make(findViewById<ConstraintLayout>(R.id.login_root_view), it, Snackbar.LENGTH_LONG).show()
        }
    }

    /**
     * Ignored so back cannot dismiss login. In account-switch mode, the close button is the way
     * out.
     */
    override fun onBackPressed() {
        // do nothing
    }
}
