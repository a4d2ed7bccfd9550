/*
 * Binds the station list to item_station rows and reports taps through onClick. submit swaps the
 * whole list and the highlighted id together and redraws every row. Each bind fills the name,
 * subtitle, quality and logo or initial from the Station alone, so no per-row state is kept.
 */
package gr.peldero.tv2radio

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import gr.peldero.tv2radio.databinding.ItemStationBinding

/** The rows of MainActivity's station list; the current station's name is in the accent colour. */
class StationAdapter(private val onClick: (Station) -> Unit) :
    RecyclerView.Adapter<StationAdapter.Holder>() {

    class Holder(val b: ItemStationBinding) : RecyclerView.ViewHolder(b.root)

    private var items: List<Station> = emptyList()
    private var currentId: String? = null

    fun submit(list: List<Station>, currentId: String?) {
        items = list
        this.currentId = currentId
        notifyDataSetChanged()
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(ItemStationBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val s = items[position]
        val b = holder.b
        b.name.text = s.name
        b.name.setTextColor(ContextCompat.getColor(b.root.context,
            if (s.id == currentId) R.color.accent else R.color.text))
        // Example: a null frequency, a blank place and the area Αττική give just Αττική. Blank
        // parts and a null frequency leave no stray separator.
        b.sub.text = listOfNotNull(StationFilter.formatFrequency(s.frequency), s.place.ifBlank { s.area })
            .filter { it.isNotBlank() }.joinToString(" · ")
        // Example: 128 and mp3 give 128 kbps MP3, while a zero bitrate and a blank codec give an
        // empty line.
        b.quality.text = listOf(if (s.bitrate > 0) "${s.bitrate} kbps" else "", s.codec.uppercase())
            .filter { it.isNotBlank() }.joinToString(" ")
        // Without a logo the row shows the name's initial instead.
        ImageLoader.load(s.logo, b.logo)
        // The load call above also runs for blank logos, which clears a recycled view's bitmap and
        // its url tag.
        b.logo.visibility = if (s.logo.isBlank()) View.GONE else View.VISIBLE
        b.initial.visibility = if (s.logo.isBlank()) View.VISIBLE else View.GONE
        // An empty name leaves the initial empty.
        b.initial.text = s.name.take(1).uppercase()
        // The listener is set again on each bind, so it captures this row's current station.
        b.root.setOnClickListener { onClick(s) }
    }
}
