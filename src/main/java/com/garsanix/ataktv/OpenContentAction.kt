/*
 * Function object that forwards each featured-content selection to the activity's openContent,
 * usable wherever a (FeaturedContent) -> Unit is expected.
 */
package com.garsanix.ataktv

import app.browse.FeaturedContent

class OpenContentAction(private val activity: MainMenuActivity) : (FeaturedContent) -> Unit {
    override fun invoke(content: FeaturedContent) {
        activity.openContent(content)
    }
}
