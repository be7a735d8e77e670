package com.valrebex.player.ott.models.video

import com.valrebex.player.ott.models.Item

open class OttVideo : Item {
    override var id: Long = 0
    override var title: String? = null
}
