/*
 * Fills list rows inflated from item_match with one Match each: league name, live state, date and
 * time derived from timestamp by Utils, both team names, scores and logos. getCount and getView
 * read the list property directly, not ArrayAdapter's internal items. Each row's views are found
 * once and cached in a MatchHolder in the view's tag, so recycled rows skip the lookup and are
 * simply rebound.
 */
package com.ixvivo.net.adapter

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.ixvivo.net.R
import com.ixvivo.net.commons.Utils
import com.ixvivo.net.model.Match

class MatchAdapter(context:Context, var list : ArrayList<Match>) : ArrayAdapter<Match>(context,0) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var view = convertView
        val holder : MatchHolder
        // Inflating with attachToRoot false lets the ListView add the row itself, and the holder
        // is stored in the tag before the row is first returned.
        if(convertView == null){
            view = LayoutInflater.from(context).inflate(R.layout.item_match,parent,false)
            holder = MatchHolder(view!!)
            view?.tag = holder
        }else{
            view = convertView
            holder = view.tag as MatchHolder
        }
        val match = list[position]
        holder.tvLeague?.text = match.tournament?.name
        // The match is treated as live when match_status equals "live" ignoring case, so "LIVE"
        // counts too. Both branches set both views because a recycled row may still show the
        // previous match's state. GONE also removes imgStatus from the layout.
        if(match.match_status.equals("live",true)){
            holder.vStatus?.isActivated = true
            holder.imgStatus?.visibility = View.VISIBLE
        }else {
            holder.imgStatus?.visibility = View.GONE
            holder.vStatus?.isActivated = false
        }
        holder.tvStatus?.text = match.match_status

        holder.tvDate?.setTextColor(Color.WHITE)
        holder.tvDate?.text = Utils.getTodayTitle(match.timestamp)

        holder.tvTime?.setTextColor(Color.WHITE)
        holder.tvTime?.text = Utils.getTimePlay(match.timestamp)
        holder.tvAwayName?.text = match.away?.name
        holder.tvHomeName?.text = match.home?.name
        // A null scores object or a null side score makes the text null, which TextView shows as
        // empty.
        holder.tvScoreAway?.text = match.scores?.away?.toString()
        holder.tvScoreHome?.text = match.scores?.home?.toString()
        holder.imgAway?.let {
            Glide.with(context).load(match.away?.logo).into(it)
        }
        holder.imgHome?.let {
            Glide.with(context).load(match.home?.logo).into(it)
        }
        // view is never null here, because it was either inflated above or taken from convertView.
        return view!!
    }

    override fun getCount(): Int {
        return list.size
    }

    /**
     * Fields are nullable, so a missing id leaves that field null and its binding is skipped.
     */
    class MatchHolder(itemView : View){
        val tvTime : TextView? = itemView.findViewById(R.id.tvTime)
        val vStatus :View? = itemView.findViewById(R.id.vStatus)
        val imgStatus : ImageView? = itemView.findViewById(R.id.imgStatus)
        val tvDate : TextView? = itemView.findViewById(R.id.tvDate)
        val tvHomeName : TextView? = itemView.findViewById(R.id.tvNameHome)
        val tvAwayName : TextView? = itemView.findViewById(R.id.tvNameAway)
        val imgHome : ImageView? = itemView.findViewById(R.id.imgHome)
        val imgAway : ImageView? = itemView.findViewById(R.id.imgAway)
        val tvStatus :TextView? = itemView.findViewById(R.id.tvStatus)
        val tvScoreAway : TextView? = itemView.findViewById(R.id.tvScoreAway)
        val tvScoreHome : TextView? = itemView.findViewById(R.id.tvScoreHome)
        val tvLeague : TextView? = itemView.findViewById(R.id.tvLeague)
    }
}
