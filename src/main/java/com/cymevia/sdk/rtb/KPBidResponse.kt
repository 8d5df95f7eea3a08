/*
 * Parses a bid response JSON into seat bids and their bids, and keeps the raw string alongside.
 * decode() needs id, bidid, cur and seatbid at the top level, plus seat, group, bid, price and exp
 * inside; it returns null if any of them is missing or mistyped. price and exp read only the first
 * bid of the first seat bid.
 */
package com.cymevia.sdk.rtb

import org.json.JSONArray
import org.json.JSONObject

class KPBidResponse(
    val id: String,
    val bidid: String,
    val cur: String,
    val seatbid: List<Seatbid>,
) {
    class Seatbid(
        val seat: String,
        val group: Int,
        val bid: List<Bid>
    )
    class Bid(
        val price: Double,
        val exp: Int,
    )

    /**
     * decode sets this to the exact input string; it stays null for instances built directly.
     */
    var jsonStr: String? = null

    /**
     * -1.0 means no first bid. For example, seatbid [{bid: []}, {bid: [{price: 2.5}]}] gives -1.0,
     * because later seat bids are ignored.
     */
    val price: Double
        get() = firstBid()?.price ?: -1.0

    val exp: Int
        get() = firstBid()?.exp ?: -1

    private fun firstBid() = seatbid.firstOrNull()?.bid?.firstOrNull()

    companion object {
        fun decode(jsonString: String): KPBidResponse? {
            try {
                val json = JSONObject(jsonString)
                val id = json.getString("id")
                val bidid = json.getString("bidid")
                val cur = json.getString("cur")
                val seatbidArray = json.getJSONArray("seatbid")
                val seatbids = ArrayList<Seatbid>()

                // Empty arrays are accepted and give a response with no seat bids.
                for (i in 0 until seatbidArray.length()) {
                    val seatbidObj = seatbidArray.getJSONObject(i)
                    val seat = seatbidObj.getString("seat")
                    val group = seatbidObj.getInt("group")

                    val bidArray = seatbidObj.getJSONArray("bid")
                    val bids = ArrayList<Bid>()

                    for (j in 0 until bidArray.length()) {
                        val bidObj = bidArray.getJSONObject(j)
                        val price = bidObj.getDouble("price")
                        val exp = bidObj.getInt("exp")
                        bids.add(Bid(price, exp))
                    }
                    seatbids.add(Seatbid(seat, group, bids))
                }
                val result = KPBidResponse(id, bidid, cur, seatbids)
                result.jsonStr = jsonString
                return result
            } catch (e: Exception) {
                println("Decoding error: $e")
                return null
            }
        }
    }
}
