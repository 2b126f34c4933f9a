/*
 * Shows BatchTime entries as RecyclerView rows, each with its clock time split into a number part
 * and an AM/PM part. The delete control on a row sends that row's position to the
 * ItemSelectListener with the action "delete", and the listener is left to change the list. A row
 * hides its delete button when only one entry exists, and the last row hides its divider.
 */
package adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView
import app.consent.ItemSelectListener
import app.dialog.formatClockTime
import com.lorronia.notificationmanager.R
import com.lorronia.notificationmanager.datalayers.notificationdatabase.entities.BatchTime

class BatchTimeAdapter(
    context: Context,
    private var lstModel: List<BatchTime>,
    private val batchSelectionListener: ItemSelectListener
) : RecyclerView.Adapter<BatchTimeAdapter.BatchTimeViewHolder>() {

    class BatchTimeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val timeText: TextView = itemView.findViewById(R.id.tvTime)
        val amPmText: TextView = itemView.findViewById(R.id.tvAmPm)
        private val editIcon: AppCompatImageView =
            itemView.findViewById(R.id.ivEdit)
        val divider: View = itemView.findViewById(R.id.vDivider)
        val deleteButton: AppCompatImageView = itemView.findViewById(R.id.ivDeleteProfile)
    }

    override fun onBindViewHolder(holder: BatchTimeViewHolder, position: Int) {
        // With a single entry the delete button is hidden, so this adapter never offers to delete
        // the last remaining entry.
        if (lstModel.size == 1) {
            holder.deleteButton.visibility = View.GONE
        } else {
            holder.deleteButton.visibility = View.VISIBLE

        }

        // Only the last row loses its divider; with three entries, only position 2 hides it.
        if (lstModel.size - 1 == position) {
            holder.divider.visibility = View.GONE
        } else {
            holder.divider.visibility = View.VISIBLE
        }
        val time = lstModel[position].time
        val formattedTime = formatClockTime(time)
        // The formatted time is split on spaces, with the first token going to timeText and the
        // second to amPmText, so formatClockTime's result must contain a space or reading index 1
        // throws.
        holder.timeText.text = formattedTime.split(" ")[0]
        holder.amPmText.text = formattedTime.split(" ")[1]
        // The click listener captures the position from this bind and is replaced each time the
        // row is bound again.
        holder.deleteButton.setOnClickListener { onDeleteClick(position, it) }
    }

    private fun onDeleteClick(position: Int, view: View) {
        batchSelectionListener.onItemSelected(position, "delete")
    }

    /**
     * ivEdit and vLine are hidden once, when the row is inflated, so no row in this list shows
     * them.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BatchTimeViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.item_batch_time, parent, false)
        val ivEdit = view.findViewById<AppCompatImageView>(R.id.ivEdit)
        ivEdit.visibility = View.GONE
        val vLine = view.findViewById<View>(R.id.vLine)
        vLine.visibility = View.GONE

        return BatchTimeViewHolder(view)
    }

    override fun getItemCount(): Int = lstModel.size
}
