/*
 * Shows a list of language codes as localized names, each with a check icon that marks the
 * selected code. setData supplies both the list and the selected code, and nothing is shown until
 * it is called. A tap on a row passes that row's code to onTapClickLanguage, unless the row is
 * already the selected one.
 */
package run.flare.dash.app.ui.changeLanguage

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import run.flare.dash.R
import run.flare.dash.app.Constant

class ChangeLanguageAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Left null, taps on rows are ignored.
     */
    var onTapClickLanguage: ((String) -> Unit)? = null

    private var languageList = listOf<String>()

    private var selectedLanguage = ""

    /**
     * Replaces the whole list and redraws every row. An empty selected code makes the row at
     * position 0 show as checked.
     */
    fun setData(languageList: List<String>, selectedLanguage: String) {
        this.languageList = languageList
        this.selectedLanguage = selectedLanguage
        this.notifyDataSetChanged()
    }

    /**
     * All rows use the same layout, so viewType is not read.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.item_language_sheet, parent, false)
        return LanguageListViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is LanguageListViewHolder -> {
                val item = languageList[position]

                // Any code not matched here, including English and unknown values, gets the
                // English label.
                when (item) {
                    Constant.LANGUAGE_THAI -> holder.itemView
                        .findViewById<TextView>(R.id.item_language_text_view).text =
                        holder.itemView.context.getString(R.string.language_thai)

                    Constant.LANGUAGE_MYANMAR -> holder.itemView
                        .findViewById<TextView>(R.id.item_language_text_view).text =
                        holder.itemView.context.getString(R.string.language_myanmar)

                    Constant.LANGUAGE_JAPAN -> holder.itemView
                        .findViewById<TextView>(R.id.item_language_text_view).text =
                        holder.itemView.context.getString(R.string.language_japanese)

                    else -> holder.itemView
                        .findViewById<TextView>(R.id.item_language_text_view).text =
                        holder.itemView.context.getString(R.string.language_english)
                }

                // With no saved language, the first entry is shown as selected
                if (selectedLanguage.isEmpty()) {
                    holder.itemView
                        .findViewById<ImageButton>(R.id.item_language_check_image_button).visibility =
                        if (position == 0) View.VISIBLE else View.GONE
                } else {
                    // For example, with the list [English, Thai, Japan] and Thai selected, only
                    // position 1 shows the check. A selected code that is not in the list leaves
                    // every row unchecked.
                    holder.itemView
                        .findViewById<ImageButton>(R.id.item_language_check_image_button).visibility =
                        if (selectedLanguage == item) View.VISIBLE else View.GONE
                }

                // The listener is reset on each bind because recycled views would otherwise keep
                // the code from an earlier row.
                holder.itemView.setOnClickListener {
                    // When the selected code is empty, the first row shows a check but still
                    // reaches the callback, because "" never equals a list item.
                    if (selectedLanguage != item) {
                        onTapClickLanguage?.invoke(item)
                    }
                }
            }
        }
    }

    /**
     * This is zero until setData is called.
     */
    override fun getItemCount(): Int {
        return languageList.size
    }

    class LanguageListViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
