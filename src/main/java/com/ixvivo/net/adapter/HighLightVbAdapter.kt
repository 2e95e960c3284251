/*
 * Fills list rows inflated from item_highlight with the name, thumbnail and formatted time of each
 * HighLightVb. The adapter is typed for Match, but getCount and getView both read the list
 * property, so the rows shown come from that list and not from ArrayAdapter's own item store. The
 * views of each row are looked up once and then kept in a HighLightHolder stored in the row's tag.
 */
package com.ixvivo.net.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.ixvivo.net.R
import com.ixvivo.net.commons.Utils
import com.ixvivo.net.model.HighLightVb
import com.ixvivo.net.model.Match

class HighLightVbAdapter(context: Context,var list : ArrayList<HighLightVb>) : ArrayAdapter<Match>(context,0) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var view = convertView
        val holder : HighLightHolder
        // A recycled convertView already carries its holder in its tag, so findViewById runs only
        // when a row is first inflated.
        if(convertView == null){
            view = LayoutInflater.from(context).inflate(R.layout.item_highlight,parent,false)
            holder = HighLightHolder(view!!)
            view.tag = holder
        }else{
            view = convertView
            holder = view.tag as HighLightHolder
        }
        val highLightVb = list[position]
        holder.tvTitle?.text = highLightVb.name
        holder.imgThumb?.let {
            Glide.with(context).load(highLightVb.image).into(it)
        }
        holder.tvDate?.text = Utils.checkDate(highLightVb.time)

        return view
    }
    /**
     * The row count follows list, so changes to list appear only after the adapter is told its
     * data changed.
     */
    override fun getCount(): Int {
        return list.size
    }
    /**
     * A layout without one of these ids leaves that field null, and getView then skips it through
     * safe calls.
     */
    class HighLightHolder(itemView:View){
        val tvTitle : TextView? = itemView.findViewById(R.id.tvTitle)
        val tvDate : TextView? = itemView.findViewById(R.id.tvDate)
        val imgThumb :ImageView? = itemView.findViewById(R.id.img_thumb)
    }
}
