/*
 * Builds the info screen in code. A full-screen layout becomes the content view, and HeaderBuilder
 * adds a header whose back action finishes the activity. A second layout, anchored below the
 * header by its id, holds one LayoutBuilder row that asks FeedbackMailer to send feedback.
 */
package com.sytenia.supercarlivewallpaper

import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.view.ViewGroup
import android.widget.RelativeLayout

/**
 * The info screen that MainMenu's info button opens: a header and a row that sends feedback.
 */
class InfoGeneral : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val tools = LayoutBuilder(this)
        val mainLayout = RelativeLayout(this)
        mainLayout.layoutParams = RelativeLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        mainLayout.setBackgroundColor(Color.parseColor("#fafafa"))
        setContentView(mainLayout)

        val header = HeaderBuilder(this)
            .buildHeader(mainLayout, "Info")
            {
                finish()
            }

        val listLayout = RelativeLayout(this)
        listLayout.layoutParams = RelativeLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply {
            addRule(RelativeLayout.BELOW, header.id)
        }
        mainLayout.addView(listLayout)

        // rowId gives a fresh view id. This is the first row in listLayout, so it gets no BELOW
        // rule and sits at the top of the list.
        tools.row(tools.rowId(), listLayout, tools.listPadding(),
            isSelected = false,
            text = "  Send feedback",
            onSelect = { FeedbackMailer(this).sendFeedback() })
    }
}
