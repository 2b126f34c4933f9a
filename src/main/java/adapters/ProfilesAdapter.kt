/*
 * Binds a list of Profiles to rows of the item_batch_time layout, each showing the profile name
 * with edit and delete icons. Taps do not change any data here. They pass the row position and the
 * action string "edit" or "delete" to the ItemSelectListener, which must match those exact
 * strings. The adapter reads straight from the list given at construction, so that list's size
 * sets both the row count and which row counts as last.
 */
package adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView
import app.consent.ItemSelectListener
import app.dialog.AppSettings
import com.lorronia.notificationmanager.R
import com.lorronia.notificationmanager.datalayers.notificationdatabase.entities.Profiles

class ProfilesAdapter(
    lstModel: List<Profiles>,
    private val listener: ItemSelectListener
) :
    RecyclerView.Adapter<ProfilesAdapter.ProfileViewHolder>() {

    /**
     * Only read in this class: getItemCount and the last-row divider check both depend on its
     * size.
     */
    private var profiles: List<Profiles> = lstModel

    private fun onEditClicked(position: Int, view: View) {
        listener.onItemSelected(position, "edit")
    }

    private fun onDeleteClicked(position: Int, view: View) {
        listener.onItemSelected(position, "delete")
    }

    override fun onBindViewHolder(holder: ProfileViewHolder, position: Int) {
        holder.nameView.text = profiles[position].profileName
        // RecyclerView reuses holders, so both branches are needed. With 5 profiles, the holder
        // that hid its divider at position 4 would keep it hidden when rebound to position 1 if
        // the else branch were removed.
        if (profiles.size - 1 == position) {
            holder.divider.visibility = View.GONE
        } else {
            holder.divider.visibility = View.VISIBLE
        }
        // Profiles named in AppSettings.focusModes, or named exactly "Social", get no delete
        // button and no line. The other rows get both back, for the same recycling reason.
        if (AppSettings.focusModes.contains(profiles[position].profileName) || profiles[position].profileName == "Social") {
            holder.deleteButton.visibility = View.GONE
            holder.line.visibility = View.GONE
        } else {
            holder.deleteButton.visibility = View.VISIBLE
            holder.line.visibility = View.VISIBLE
        }
        // Each bind replaces both listeners, and the lambdas capture the position as it was at
        // bind time, not as it is when the tap happens.
        holder.editButton.setOnClickListener { v -> onEditClicked(position, v) }
        holder.deleteButton.setOnClickListener { v -> onDeleteClicked(position, v) }
    }

    override fun getItemCount(): Int {
        return profiles.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ProfileViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.item_batch_time, parent, false)
        return ProfileViewHolder(itemView)
    }

    class ProfileViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val nameView: TextView = itemView.findViewById(R.id.tvTime)
        val editButton: AppCompatImageView = itemView.findViewById(R.id.ivEdit)
        val line: View = itemView.findViewById(R.id.vLine)
        val divider: View = itemView.findViewById(R.id.vDivider)
        val deleteButton: AppCompatImageView = itemView.findViewById(R.id.ivDeleteProfile)
    }


}
