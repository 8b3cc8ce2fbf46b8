package io.github.galtetor.walmobile.ui.screens

import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Updater
import io.github.galtetor.walmobile.core.Message
import io.github.galtetor.walmobile.core.SearchResponse
import io.github.galtetor.walmobile.ui.components.ComposerKt

/**
 * The two constructors put different values in the same fields. Detail holds the error text for
 * classId 0 and a callback for classId 1, and payload holds a nullable response or a callback.
 */
class PagesLambda3 : Function2<GapComposer, Int, Unit> {
    // Selects which of the merged lambda bodies runs.
    val classId: Byte
    val target: Any
    val flag: Boolean
    val onAction: Function0<*>
    val detail: Any
    val onValue: Function1<*, *>
    val payload: Any?
    val handler: Function<*>

    /**
     * Sets classId 1, so invoke renders MessageMenu and casts detail, payload and handler to
     * Function0.
     */
    constructor(
        message: Message,
        flag: Boolean,
        onAction: Function0<*>,
        detail: Function0<*>,
        onValue: Function1<*, *>,
        payload: Function0<*>,
        handler: Function0<*>,
        changed: Int,
    ) {
        classId = 1
        this.target = message
        this.flag = flag
        this.onAction = onAction
        this.detail = detail
        this.onValue = onValue
        this.payload = payload
        this.handler = handler
    }

    override fun invoke(composer: GapComposer, changed: Int) {
        when (classId.toInt()) {
            0 -> {
                val query = target as String
                // The response may be null, and the nullable cast passes it to SearchScreen as is.
                val response = payload as SearchResponse?
                val error = detail as String
                val onOpenHit = handler as Function2<*, *, *>
                // The callee gets updateChangedFlags(1), not the incoming changed value.
                val updateChangedFlags = Updater.updateChangedFlags(1)
                PagesKt.SearchScreen(query, onValue, response, error, flag, onAction, onOpenHit, composer, updateChangedFlags)
            }
            else -> {
                val message = target as Message
                val secondAction = detail as Function0<*>
                val thirdAction = payload as Function0<*>
                val fourthAction = handler as Function0<*>
                val updateChangedFlags = Updater.updateChangedFlags(1)
                ComposerKt.MessageMenu(
                    message,
                    flag,
                    onAction,
                    secondAction,
                    onValue,
                    thirdAction,
                    fourthAction,
                    composer,
                    updateChangedFlags,
                )
            }
        }
    }

    /**
     * Sets classId 0, so invoke casts target, detail and payload back to query, error and response
     * for SearchScreen.
     */
    constructor(
        query: String,
        onQueryChange: Function1<*, *>,
        response: SearchResponse?,
        error: String,
        busy: Boolean,
        onSearch: Function0<*>,
        onOpenHit: Function2<*, *, *>,
        changed: Int,
    ) {
        classId = 0
        this.target = query
        this.onValue = onQueryChange
        this.payload = response
        this.detail = error
        this.flag = busy
        this.onAction = onSearch
        this.handler = onOpenHit
    }
}
