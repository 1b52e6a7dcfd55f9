/*
 * Lets the user pick the app language from a list, marking the language stored in Hawk as
 * selected. Taps on the list go through the adapter's callback to a confirmation dialog. Only
 * after the user confirms is the new value written under the Hawk language key and MainActivity
 * started.
 */
package run.flare.dash.app.ui.changeLanguage

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.ImageButton

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.orhanobut.hawk.Hawk

import run.flare.dash.R
import run.flare.dash.app.Constant
import run.flare.dash.app.ui.BaseActivity
import run.flare.dash.app.ui.MainActivity

class ChangeLanguageActivity : BaseActivity() {

    companion object {
        fun createIntent(packageContext: Context): Intent {
            return Intent(packageContext, ChangeLanguageActivity::class.java)
        }
    }

    private val changeLanguageAdapter = ChangeLanguageAdapter()

    /**
     * Stays empty until onCreate loads the stored value; initView must run after that so the
     * adapter receives it.
     */
    private var language = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_language)

        // An empty result means no language has been saved yet.
        language = Hawk.get(Constant.HAWK_LANGUAGE_TYPE, "")

        initView()
    }

    private fun initView() {
        findViewById<ImageButton>(R.id.change_language_back_button).setOnClickListener {
            finish()
        }

        findViewById<RecyclerView>(R.id.change_language_recycler_view).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = changeLanguageAdapter
        }

        // The adapter calls this only for a language other than the one passed in as selected.
        changeLanguageAdapter.onTapClickLanguage =
            { selectLanguage -> showPermissionAlert(selectLanguage) }
        // English is listed first, so when nothing is stored the adapter marks English as selected
        // by position 0.
        changeLanguageAdapter.setData(
            listOf(
                Constant.LANGUAGE_ENGLISH,
                Constant.LANGUAGE_THAI,
                Constant.LANGUAGE_JAPAN
            ),
            language
        )
    }

    /**
     * The parameter shadows the field: it is the tapped language, not the stored one. Dismissing
     * the dialog stores nothing.
     */
    private fun showPermissionAlert(language: String) {
        val builder = AlertDialog.Builder(this)
        builder.setMessage(getString(R.string.change_language_permission_message))
            .setPositiveButton(getString(R.string.ok)) { _, _ ->
                Hawk.put(Constant.HAWK_LANGUAGE_TYPE, language)
                // The choice is written before this start, so it is already stored when
                // MainActivity opens.
                startActivity(MainActivity.createIntent(this))
            }
            .show()
    }
}
