/*
 * Builds the app's object graph in dependency order. The database and its repository come first,
 * then the vault, settings and event bus that use it, then the engine that combines them, and
 * finally the API, sender and media access built on the engine. Property initializers run top to
 * bottom, so each member may use only those declared above it.
 */
package io.github.galtetor.walmobile.data

import android.util.Log
import io.github.galtetor.walmobile.WaLoggerApp
import io.github.galtetor.walmobile.engine.EventBus
import io.github.galtetor.walmobile.engine.LocalSender
import io.github.galtetor.walmobile.engine.WaEngine
import io.github.galtetor.walmobile.media.MediaAccess
import io.github.galtetor.walmobile.security.Vault
import io.github.galtetor.walmobile.store.Db
import io.github.galtetor.walmobile.store.LocalApi
import io.github.galtetor.walmobile.store.Repo
import io.github.galtetor.walmobile.store.SettingsStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * The app's objects, created once per process by [WaLoggerApp] and shared by the activity, the
 * logging service and the screens.
 */
class AppGraph(app: WaLoggerApp, val diagnostics: Diagnostics) {
    val context: WaLoggerApp = app

    /** Lives as long as the process. Main by default: the engine builds its WebView and the
     *  session releases its player from here. */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * The database version is the number of migrations, so adding a migration raises the version.
     */
    val repo = Repo(Db(app, DB_NAME, null, Db.MIGRATIONS.size))
    val vault = Vault(repo)
    val prefs = Prefs(app)
    val events = EventBus()
    val settings = SettingsStore(repo)

    /**
     * Engine failures are logged as warnings with their tag and stack trace; nothing else in the
     * graph handles them.
     */
    val engine = WaEngine(app, repo, vault, settings, events, scope) { tag, t ->
        Log.w(TAG, "$tag: ${t.message}", t)
    }

    val api = LocalApi(repo, vault, engine, settings, events)
    val sender = LocalSender(app, engine)
    val mediaAccess = MediaAccess(engine.files, vault)

    /** Created last: its init reads the members above and registers the process observer once. */
    val controller = AppController(this)

    private companion object {
        const val DB_NAME = "walm.db"
        const val TAG = "walm"
    }
}
