package gr.peldero.tv2radio

import android.app.Application

/** Seeds the in-memory catalog from disk. */
class Tv2RadioApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // Runs before any activity is created, so screens can read Catalog.stations at once.
        Catalog.stations = CatalogStore.load(this)
    }
}
