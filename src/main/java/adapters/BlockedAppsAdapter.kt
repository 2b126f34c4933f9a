/*
 * Displays a read-only list of AppsRestrictionCategory entries, with each row showing just the
 * app's icon and name and no click handling. The backing list is a public var that callers can
 * replace.
 */
package adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.lorronia.notificationmanager.R
import com.lorronia.notificationmanager.datalayers.notificationdatabase.entities.AppsRestrictionCategory

class BlockedAppsAdapter(
    context: Context,
    lstModel: List<AppsRestrictionCategory>
) : RecyclerView.Adapter<BlockedAppsAdapter.BlockedAppViewHolder>() {

    /**
     * Both binding and getItemCount read this list, so a newly assigned list only shows after the
     * caller notifies the adapter; assigning it does not notify by itself.
     */
    var blockedApps: List<AppsRestrictionCategory> = lstModel


    class BlockedAppViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val appIcon: AppCompatImageView = itemView.findViewById(R.id.ivAppIcon)
        val appName: AppCompatTextView = itemView.findViewById(R.id.tvAppName)

    }

    override fun onBindViewHolder(holder: BlockedAppViewHolder, position: Int) {
        holder.appIcon.setImageDrawable(blockedApps[position].appIcon)
        holder.appName.text = blockedApps[position].appName

    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BlockedAppViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.item_blockedapps, parent, false)


        return BlockedAppViewHolder(view)
    }

    override fun getItemCount(): Int = blockedApps.size
}
