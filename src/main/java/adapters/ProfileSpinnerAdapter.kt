/*
 * Supplies the dropdown rows of a PowerSpinnerView that lists Profiles by name, implementing
 * PowerSpinnerInterface by hand. A row click goes through notifyItemSelected, which stores the new
 * index, tells the spinner view to show the chosen name and then reports the old and new items to
 * the listener. That listener is always the context cast to NotificationBatchActivity, so the
 * adapter only works inside that activity. setItems does nothing, so the list is fixed when the
 * adapter is constructed.
 */
package adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.lorronia.notificationmanager.R
import com.lorronia.notificationmanager.activities.NotificationBatchActivity
import com.lorronia.notificationmanager.datalayers.notificationdatabase.entities.Profiles
import com.skydoves.powerspinner.OnSpinnerItemSelectedListener
import com.skydoves.powerspinner.PowerSpinnerInterface
import com.skydoves.powerspinner.PowerSpinnerView
import com.lorronia.notificationmanager.R.id as AppViewIds

class ProfileSpinnerAdapter(
    private val view: PowerSpinnerView,
    private val lstProfileNames: List<Profiles>,
    private val context: Context
) : RecyclerView.Adapter<ProfileSpinnerAdapter.ProfileViewHolder>(), PowerSpinnerInterface<Profiles> {

    /**
     * Starts from the spinner view's current selection, so the first callback reports the correct
     * old index.
     */
    private var selectedIndex = view.selectedIndex

    class ProfileViewHolder(view: View) : RecyclerView.ViewHolder(view)

    override fun onBindViewHolder(holder: ProfileViewHolder, position: Int) {
        val profile = lstProfileNames[position]
        holder.itemView.findViewById<AppCompatTextView>(AppViewIds.tvProfileName).text = profile.profileName
        /**
         * Only the last row hides its divider.
         */
        if (position == lstProfileNames.size - 1) {
            holder.itemView.findViewById<View>(AppViewIds.vDivider).visibility = View.GONE
        } else {
            holder.itemView.findViewById<View>(AppViewIds.vDivider).visibility = View.VISIBLE

        }
        holder.itemView.setOnClickListener { onProfileClick(position, it) }
    }


    override fun setItems(itemList: List<Profiles>) {
    }

    private fun onProfileClick(position: Int, view: View) {
        notifyItemSelected(position)

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ProfileViewHolder {
        val inflater = LayoutInflater.from(context)
        return ProfileViewHolder(inflater.inflate(R.layout.item_spinner_profile, parent, false))

    }

    /**
     * Backed by selectedIndex and not bounds-checked; in this class only notifyItemSelected writes
     * it.
     */
    override var index: Int
        get() = selectedIndex
        set(value) {
            this.selectedIndex = value
        }

    override fun getItemCount(): Int = lstProfileNames.size

    /**
     * The getter casts the context on every read and the setter ignores assignments, so a listener
     * that the spinner library sets has no effect.
     */
    override var onSpinnerItemSelectedListener: OnSpinnerItemSelectedListener<Profiles>?
        get() = context as NotificationBatchActivity
        set(value) {}


    override val spinnerView: PowerSpinnerView = view

    override fun notifyItemSelected(index: Int) {
        // -1 means no selection and returns early; any other index must be within lstProfileNames
        // or the lookups below throw.
        if (index == -1) return
        // The old index is read before it is overwritten so the listener gets both; oldItem is
        // null when nothing was chosen before, for example when moving from -1 to 0.
        val oldSelectedIndex = this.index
        this.index = index
        // update view
        spinnerView.notifyItemSelected(index, lstProfileNames[index].profileName)

        // invoke selected listener
        onSpinnerItemSelectedListener?.onItemSelected(
            oldIndex = oldSelectedIndex,
            oldItem = if (oldSelectedIndex != -1) lstProfileNames[oldSelectedIndex] else null,
            newIndex = index,
            newItem = lstProfileNames[index]
        )
    }
}
