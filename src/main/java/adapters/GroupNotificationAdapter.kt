/*
 * Shows notification history grouped by app. Each row holds the app name, its icon, a time-ago
 * label for the latest notification and a nested list of that group's short notifications. Row
 * taps and long presses go out by position through ToggleListener, while the share and pin icons
 * send "share" or "pin" through PackageActionListener. Selection mode is read from and set on the
 * hosting NotificationHistoryActivity, so the context passed in must be that activity or the casts
 * in the click handlers throw.
 */
package adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.common.module.view.CustomRecyclerView
import com.lorronia.notificationmanager.R
import com.lorronia.notificationmanager.activities.NotificationHistoryActivity
import com.lorronia.notificationmanager.datalayers.notificationdatabase.models.GroupNotificationHistoryModel
import app.consent.PackageActionListener
import app.consent.ToggleListener
import app.dialog.getTimeAgo
import com.lorronia.notificationmanager.R.id as AppViewIds

class GroupNotificationAdapter(
    context: Context,
    lstModel: List<GroupNotificationHistoryModel>,
    private val notificationClickListener: ToggleListener,
    private val actionListener: PackageActionListener,
) :
    RecyclerView.Adapter<GroupNotificationAdapter.GroupNotificationViewHolder>() {

    var groupNotifications: List<GroupNotificationHistoryModel> = lstModel
    /**
     * Kept so the click handlers can cast it to NotificationHistoryActivity and so each nested
     * ShortNotificationAdapter gets a context.
     */
    private val context = context

    class GroupNotificationViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val appNameText: AppCompatTextView = itemView.findViewById(R.id.tvApp)
        val appIcon: AppCompatImageView = itemView.findViewById(R.id.ivAppIcon)
        val shareIcon: AppCompatImageView = itemView.findViewById(R.id.ivShare)
        val recentTimeText: AppCompatTextView = itemView.findViewById(R.id.tvGroupRecentNotifTime)
        val pinIcon: AppCompatImageView = itemView.findViewById(R.id.ivPin)
        val selectedIcon: AppCompatImageView = itemView.findViewById(R.id.ivSelected)
        val notificationsList: RecyclerView = itemView.findViewById(R.id.rvNotifications)
    }

    override fun onBindViewHolder(holder: GroupNotificationViewHolder, position: Int) {
        // A selected group swaps its share and pin icons for the selected mark; an unselected
        // group shows the reverse.
        if (groupNotifications[position].isSelected) {
            holder.shareIcon.visibility = View.GONE
            holder.pinIcon.visibility = View.GONE
            holder.selectedIcon.visibility = View.VISIBLE
        } else {
            holder.shareIcon.visibility = View.VISIBLE
            holder.pinIcon.visibility = View.VISIBLE
            holder.selectedIcon.visibility = View.GONE
        }
        // isPinned only chooses the pin icon image; this adapter does not order the groups.
        if (groupNotifications[position].isPinned) {
            holder.pinIcon.setImageResource(R.drawable.ic_pin)
        } else {
            holder.pinIcon.setImageResource(R.drawable.ic_unpin)
        }
        val recentTime = groupNotifications[position].lastNotificationTime
        holder.recentTimeText.text = getTimeAgo(recentTime)
        holder.appNameText.text = groupNotifications[position].appName
        holder.appIcon.setImageDrawable(groupNotifications[position].appIcon)
        holder.shareIcon.setOnClickListener { onShareClick(position, it) }
        // A new nested adapter is built on every bind; lstShortNotifications must be non-null here
        // or the !! throws.
        val notificationAdapter =
            ShortNotificationAdapter(
                context,
                groupNotifications[position].lstShortNotifications!!
            )
        holder.notificationsList.adapter = notificationAdapter
        holder.itemView.setOnClickListener { onGroupClick(position, it) }

        holder.pinIcon.setOnClickListener { onPinClick(position, it) }

        // Layout suppression is applied to the nested list, which is looked up again by id as a
        // CustomRecyclerView rather than through holder.notificationsList.
        holder.itemView.findViewById<CustomRecyclerView>(AppViewIds.rvNotifications).suppressLayout(true)
        holder.itemView.setOnLongClickListener { onGroupLongClick(position, it) }

    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): GroupNotificationViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_notification_history, parent, false)
        return GroupNotificationViewHolder(view)
    }

    override fun getItemCount(): Int = groupNotifications.size

    /**
     * In selection mode a tap passes isSelectionMode(), which is true there; otherwise it passes
     * false, and the listener tells the two cases apart by that flag.
     */
    private fun onGroupClick(position: Int, view: View) {
        if ((context as NotificationHistoryActivity).isSelectionMode()) {
            notificationClickListener.onToggled(position, context.isSelectionMode())
        } else {
            notificationClickListener.onToggled(position, false)

        }
    }

    /**
     * A long press outside selection mode first turns the mode on in the activity and then reports
     * the position with true; inside selection mode it reports nothing. Returning true consumes
     * the long press, so the normal tap handler is not also run.
     */
    private fun onGroupLongClick(position: Int, view: View): Boolean {
        val groupNotificationHistoryActivity = context as NotificationHistoryActivity
        if (!groupNotificationHistoryActivity.isSelectionMode()) {
            groupNotificationHistoryActivity.setSelectionMode(true)
            notificationClickListener.onToggled(position, groupNotificationHistoryActivity.isSelectionMode())
        }
        return true
    }

    private fun onShareClick(position: Int, view: View) {
        // Actions are sent as plain strings, so the listener has to match "share" and "pin"
        // exactly.
        actionListener.onPackageAction("share", position)
    }

    private fun onPinClick(position: Int, view: View) {
        actionListener.onPackageAction("pin", position)
    }
}
