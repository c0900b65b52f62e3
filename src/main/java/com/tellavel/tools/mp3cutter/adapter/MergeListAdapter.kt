/*
 * Shows a list of file items in a RecyclerView followed by one extra row holding an add button.
 * The item count is data.size plus one, and getItemViewType gives the button type only to the
 * position equal to data.size. Both row kinds send taps to the single listener with their
 * position, so the caller tells a data-row tap from the add tap by comparing the position with
 * data.size. The list is held by reference, so edits to it appear only after the caller notifies
 * the adapter.
 */
package com.tellavel.tools.mp3cutter.adapter

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import com.tellavel.tools.mp3cutter.R

class MergeListAdapter(mContext: Context, data: ArrayList<FileItem>) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    var mContext: Context
    /**
     * onCreateViewHolder treats every view type other than TYPE_DATA as the add button, so this
     * value must stay different from TYPE_ADD_BUTTON.
     */
    var TYPE_DATA = 0
        private set
    val TYPE_ADD_BUTTON = 1
    var data: ArrayList<FileItem>
    var listener: OnClickListener? = null

    init {
        this.mContext = mContext
        this.data = data
    }

    override fun getItemViewType(position: Int): Int {
        // With 3 items, positions 0 to 2 are data rows and position 3 is the add button.
        return if (position == data.size) {
            TYPE_ADD_BUTTON
        } else TYPE_DATA
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return if (viewType == TYPE_DATA) {
            val view = inflater.inflate(R.layout.rrow_merge, parent, false)
            DataViewHolder(view)
        } else {
            val view = inflater.inflate(R.layout.rrow_merge_add, parent, false)
            ButtonViewHolder(view)
        }
    }

    // One extra row at the end holds the "add" button
    override fun getItemCount(): Int {
        val len = data.size + 1
        Log.i("Beka", "Count: $len")
        return len
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is DataViewHolder) {
            // The name is set only for positions inside data, but the click handler below is
            // attached either way.
            if (position < data.size) {
                holder.text.text = data[position].name
            }
            // The position sent is the one captured when this row was bound.
            holder.button.setOnClickListener { if (listener != null) listener!!.onClick(position) }
        } else if (holder is ButtonViewHolder) {
            // For the add row the reported position equals data.size.
            holder.button.setOnClickListener { if (listener != null) listener!!.onClick(position) }
        }
    }

    interface OnClickListener {
        fun onClick(position: Int)
    }

    class DataViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val card: CardView = view.findViewById(R.id.card_row)
        val text: TextView = view.findViewById(R.id.text)
        val button: ImageButton = view.findViewById(R.id.button)
    }

    class ButtonViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val button: Button = view.findViewById(R.id.button)
    }

    /**
     * Pairs a file path with the name shown in the row; only name is read by this adapter.
     */
    class FileItem(path: String, name: String) {
        var path: String = path
        var name: String = name
    }
}
