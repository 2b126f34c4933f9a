/*
 * Lists AppsRestrictionCategory entries with an icon, a name and a switch that mirrors each
 * entry's isSelected. Tapping the switch does not change the model here; it hands the entry and
 * its position to the CategoryClickListener, which decides what to store and must refresh the list
 * to show the change.
 */
package adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import app.consent.CategoryClickListener
import com.lorronia.notificationmanager.R
import com.lorronia.notificationmanager.datalayers.notificationdatabase.entities.AppsRestrictionCategory

class CategoryAppAdapter(
    context: Context,
    lstModel: List<AppsRestrictionCategory>,
    private var categoryAppClickListener: CategoryClickListener,
    type: Int
) : RecyclerView.Adapter<CategoryAppAdapter.CategoryAppViewHolder>() {
    /**
     * Replaceable list that backs both binding and the item count; callers swap it and then notify
     * the adapter.
     */
    var categoryApps: List<AppsRestrictionCategory> = lstModel


    class CategoryAppViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val appIcon: AppCompatImageView = itemView.findViewById(R.id.ivAppIcon)
        val appName: AppCompatTextView = itemView.findViewById(R.id.tvAppName)
        val stateSwitch: SwitchCompat = itemView.findViewById(R.id.swCategoryState)

    }

    override fun onBindViewHolder(holder: CategoryAppViewHolder, position: Int) {
        // The switch is reset from the model on every bind, so a recycled row does not keep the
        // previous row's toggle state.
        holder.stateSwitch.isChecked = categoryApps[position].isSelected
        holder.appIcon.setImageDrawable(categoryApps[position].appIcon)
        holder.appName.text = categoryApps[position].appName
        // This is a click listener, not a checked-change listener, so setting isChecked above
        // fires no callback and only user taps are reported.
        holder.stateSwitch.setOnClickListener {
            onCategoryAppClick(position,it)
        }

    }

    private fun onCategoryAppClick(position: Int, view: View){
        // The entry is read from categoryApps when the click happens, using the position captured
        // at bind time.
        categoryAppClickListener.onCategoryClick(categoryApps[position],position)

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CategoryAppViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_block_whitelist_common, parent, false)


        return CategoryAppViewHolder(view)
    }

    override fun getItemCount(): Int = categoryApps.size

}
