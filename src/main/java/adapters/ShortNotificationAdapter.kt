/*
 * Shows a list of AppNotification records as single-line rows of the item_solo_notification
 * layout. Both the row count and each row's text are read from the list passed at construction.
 */
package adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.lorronia.notificationmanager.R
import com.lorronia.notificationmanager.datalayers.notificationdatabase.entities.AppNotification

class ShortNotificationAdapter(context: Context, lstModel: List<AppNotification>) : RecyclerView.Adapter<ShortNotificationAdapter.NotificationViewHolder>() {

    private var notifications: List<AppNotification>

    init{
        notifications = lstModel
    }

    override fun onBindViewHolder(holder: NotificationViewHolder, position: Int) {
        val notificationItem = notifications[position]
        // Title and description are joined with a bare colon, e.g. "Mail" and "New message" give
        // "Mail:New message".
        val text = notificationItem.title + ":" + notificationItem.description
        holder.messageView.text = text
        // Only the final position hides the divider; a recycled holder shows it again.
        if (position == notifications.size - 1) {
            holder.divider.visibility = View.GONE
        } else {
            holder.divider.visibility = View.VISIBLE
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NotificationViewHolder {
        // attachToRoot is false because RecyclerView adds the row itself; passing parent still
        // lets the row get layout params suited to it.
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.item_solo_notification, parent, false)
        return NotificationViewHolder(itemView)
    }

    override fun getItemCount() = notifications.size

    /**
     * Views are looked up once per holder, so binding does not repeat findViewById.
     */
    class NotificationViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val appNameView = itemView.findViewById<AppCompatTextView>(R.id.tvAppName)
        val messageView = itemView.findViewById<AppCompatTextView>(R.id.tvNotificationMessage)
        val divider = itemView.findViewById<View>(R.id.vDivider)
    }
}
