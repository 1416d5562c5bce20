/*
 * RecyclerView adapter for place results. submit replaces the list and reference point, then
 * refreshes every row. Each bound row splits the name into a title and detail, shows the distance
 * when a reference point exists, and reports taps through onPick.
 */
package com.fenvanor.dashride.ui

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.fenvanor.dashride.databinding.ItemPlaceBinding
import com.fenvanor.dashride.nav.Geo
import com.fenvanor.dashride.nav.LatLng
import com.fenvanor.dashride.nav.Place
import com.fenvanor.dashride.render.DashRenderer

/** Lista de resultados: nombre, detalle y distancia desde el punto dado. */
class PlaceAdapter(private val onPick: (Place) -> Unit) :
    RecyclerView.Adapter<PlaceAdapter.VH>() {

    private var items: List<Place> = emptyList()
    private var near: LatLng? = null

    fun submit(list: List<Place>, near: LatLng?) {
        items = list; this.near = near
        // Refreshes the whole list without diffing, so every visible row is bound again.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
        VH(ItemPlaceBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun getItemCount() = items.size

    override fun onBindViewHolder(h: VH, i: Int) {
        val p = items[i]
        // Splits at the first comma, so "Plaza, Centro, Norte" gives the title "Plaza" and the
        // detail "Centro, Norte". A name with no comma gives an empty detail.
        h.b.placeName.text = p.name.substringBefore(',')
        h.b.placeDetail.text = p.name.substringAfter(',', "").trim()
        // With no reference point, the distance text is empty.
        h.b.placeDistance.text = near?.let { DashRenderer.formatDistance(Geo.distance(it, p.location)) } ?: ""
        h.b.root.setOnClickListener { onPick(p) }
    }

    class VH(val b: ItemPlaceBinding) : RecyclerView.ViewHolder(b.root)
}
