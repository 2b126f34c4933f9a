/*
 * Binds single AppNotification items, showing title, description, icon, formatted time and a
 * selected mark. Selection mode is a global flag in AppSettings that hides the time on every bound
 * row and decides whether a tap or a long press reaches the ToggleListener. The adapter never
 * changes isSelected or the flag itself, so the listener must update them and rebind the rows.
 */
package adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import app.consent.ToggleListener
import app.dialog.AppSettings
import app.dialog.formatTime
import com.lorronia.notificationmanager.R
import com.lorronia.notificationmanager.datalayers.notificationdatabase.entities.AppNotification

class NotificationAdapter(
    private val context: Context,
    var lstModel: List<AppNotification>,
    private val notificationClickListener: ToggleListener,
) :
    RecyclerView.Adapter<NotificationAdapter.NotificationViewHolder>() {

    class NotificationViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val selectedIcon: AppCompatImageView = itemView.findViewById(R.id.ivSelected)
        val timeText: AppCompatTextView = itemView.findViewById(R.id.tvNotifTime)
        val messageText: AppCompatTextView = itemView.findViewById(R.id.tvNotificationMessage)
        val appNameText: AppCompatTextView = itemView.findViewById(R.id.tvApp)
        val appIcon: AppCompatImageView = itemView.findViewById(R.id.ivAppIcon)
    }

    override fun getItemCount(): Int {
        return lstModel.size
    }


    private fun onNotificationClick(position: Int, view: View) {
        // A plain tap only reports in selection mode, and passes true.
        if (AppSettings.isSelectionMode)
        {
            notificationClickListener.onToggled(position, AppSettings.isSelectionMode)
        }
    }

    private fun onNotificationLongClick(position: Int, view: View): Boolean {
        // A long press only reports outside selection mode, so it always passes false and always
        // consumes the event.
        if (!AppSettings.isSelectionMode)
        {
            notificationClickListener.onToggled(position, AppSettings.isSelectionMode)
        }
        return true
    }

    override fun onBindViewHolder(holder: NotificationViewHolder, position: Int) {
        val item = lstModel[position]
        // isSelected only shows or hides the mark, and it is applied again on each bind so a
        // recycled row shows the correct state.
        if (item.isSelected) {
            holder.selectedIcon.visibility = View.VISIBLE

        } else {
            holder.selectedIcon.visibility = View.GONE
        }
        // The time view is hidden in selection mode and shown outside it.
        if (AppSettings.isSelectionMode)
        {
            holder.timeText.visibility = View.GONE
        }
        else{
            holder.timeText.visibility = View.VISIBLE
        }
        holder.messageText.text = item.description
        holder.appNameText.text = item.title
        holder.appIcon.setImageDrawable(item.drawable)
        // formatTime is called as an extension on Context, which is why the adapter keeps the
        // context.
        holder.timeText.text = context.formatTime(item.notifTime)
        // Both listeners are set again on each bind and capture that bind's position.
        holder.itemView.setOnClickListener {onNotificationClick(position, it) }
        holder.itemView.setOnLongClickListener {
            onNotificationLongClick(position,it)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NotificationViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_single_notification, parent, false)

        return NotificationViewHolder(view)
    }
}
