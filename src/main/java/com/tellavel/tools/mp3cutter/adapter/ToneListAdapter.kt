/*
 * Binds Tone records to rows that show the label, the file-name part of the tone path and a delete
 * button. Rows at positions 0 to 2 hide the button, and other rows send DELETE with their tone to
 * the listener. The adapter never removes the item itself: the listener must handle the deletion
 * and then replace or notify the list.
 */
package com.tellavel.tools.mp3cutter.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.tellavel.tools.mp3cutter.R
import com.tellavel.tools.mp3cutter.data.Tone

class ToneListAdapter(data: ArrayList<Tone>) :
    RecyclerView.Adapter<ToneListAdapter.ViewHolder>() {
    var data: ArrayList<Tone>
    var listener: OnClickListener? = null

    init {
        this.data = data
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.tone_list_row, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return data.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        if (position < data.size) {
            val tone = data[position]
            holder.title.text = tone.label
            // Subtitle shows only the file name after the last '/'
            var endSlash = tone.tone.lastIndexOf('/')
            // Moves the start index past the last slash. For "music/a.mp3" the slash is at 5, the
            // start becomes 6 and the text is "a.mp3". With no slash, -1 becomes 0 and the whole
            // string is shown. For "dir/" the start equals the length, so "-" is shown.
            endSlash = (if (endSlash < 0) -1 else endSlash) + 1
            if (endSlash < tone.tone.length) holder.subtitle.text =
                tone.tone.substring(endSlash) else holder.subtitle.text = "-"
            // The first three tones are built in and cannot be deleted
            if (position < 3) {
                // Rows are recycled, so both branches set the visibility. INVISIBLE keeps the
                // button's space, and an old click listener left on a hidden button cannot be
                // tapped.
                holder.button.visibility = View.INVISIBLE
            } else {
                holder.button.visibility = View.VISIBLE
                holder.button.setOnClickListener {
                    if (listener != null) listener!!.onClickListener(
                        DELETE,
                        tone
                    )
                }
            }
        }
    }

    interface OnClickListener {
        /**
         * The which value is an action code, and this adapter only ever sends DELETE.
         */
        fun onClickListener(which: Int, tone: Tone?)
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var layout: ConstraintLayout
        var title: TextView
        var subtitle: TextView
        var button: ImageButton

        init {
            // The cast needs the root of tone_list_row to be a ConstraintLayout, or it throws
            // ClassCastException.
            layout = itemView as ConstraintLayout
            title = itemView.findViewById(R.id.textTitle)
            subtitle = itemView.findViewById(R.id.textSubtitle)
            button = itemView.findViewById(R.id.buttonDelete)
        }
    }

    companion object {
        const val DELETE = 0
    }
}
