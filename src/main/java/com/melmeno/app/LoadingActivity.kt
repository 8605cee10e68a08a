package com.melmeno.app

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.melmeno.app.databinding.ActivityLoadingBinding
import com.melmeno.app.net.PanelApi
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Pantalla de carga. Si quedó una lista fresca en disco, la usa al instante;
 * si no, descarga el catálogo completo en paralelo (todas las categorías y
 * canales) mostrando el progreso porcentual, y lo guarda en caché para el
 * siguiente acceso.
 */
class LoadingActivity : AppCompatActivity() {

    private lateinit var binding: ActivityLoadingBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityLoadingBinding.inflate(layoutInflater)
        setContentView(binding.root)

        val creds = CredentialStore.get(this)
        val server = CredentialStore.getServer(this)
        if (creds == null || server == null) {
            goLogin()
            return
        }
        val (user, pass) = creds

        // force=true salta el caché y vuelve a bajar el catálogo entero.
        val force = intent.getBooleanExtra(EXTRA_FORCE, false)

        lifecycleScope.launch {
            if (!force) {
                // Freshness check and load both run off the main thread. A stale cache yields null
                // and falls through to a full download.
                val cached = withContext(Dispatchers.IO) {
                    if (ContentCache.isFresh(this@LoadingActivity, user)) {
                        ContentCache.load(this@LoadingActivity, user)
                    } else null
                }
                if (cached != null) {
                    ContentStore.categories = cached.categories
                    ContentStore.items = cached.items
                    ContentStore.accountInfo = cached.accountInfo
                    goHome()
                    return@launch
                }
            }

            loadContent(server, user, pass)
        }
    }

    private suspend fun loadContent(server: String, user: String, pass: String) {
        val types = PanelApi.ContentType.values()
        // Cuenta (1) + categorías (types) + canales (types) = 2*types + 1 pasos.
        val total = types.size * 2 + 1
        val done = AtomicInteger(0)

        binding.status.text = "Cargando catálogo…"

        val categoriesByType = mutableMapOf<PanelApi.ContentType, List<PanelApi.Category>>()
        val itemsByType = mutableMapOf<PanelApi.ContentType, List<PanelApi.ContentItem>>()

        // If any request throws, coroutineScope cancels the sibling requests and rethrows, so
        // ContentStore and the cache are left untouched and goHome is never reached.
        val accountInfo = coroutineScope {
            // Datos de la cuenta y categorías de todos los tipos, todo en paralelo
            // en Dispatchers.IO.
            val infoDef = async(Dispatchers.IO) {
                val info = PanelApi.getAccountInfo(server, user, pass)
                step(done, total); info
            }
            val catDefs = types.associateWith { type ->
                async(Dispatchers.IO) {
                    val cats = PanelApi.getCategories(server, user, pass, type)
                    step(done, total); cats
                }
            }
            // Canales de todos los tipos, también en paralelo.
            val itemDefs = types.associateWith { type ->
                async(Dispatchers.IO) {
                    val items = PanelApi.getStreams(server, user, pass, type)
                    step(done, total); items
                }
            }
            // Every request is already running, so awaiting in type order only sets the order
            // results are read, not the order they are fetched. The maps are filled here on the
            // launching coroutine, never from the IO workers.
            for (type in types) {
                categoriesByType[type] = catDefs.getValue(type).await()
                itemsByType[type] = itemDefs.getValue(type).await()
            }
            infoDef.await()
        }

        ContentStore.accountInfo = accountInfo
        ContentStore.categories = categoriesByType
        ContentStore.items = itemsByType
        withContext(Dispatchers.IO) {
            ContentCache.save(
                this@LoadingActivity, user,
                categoriesByType, itemsByType, accountInfo
            )
        }
        goHome()
    }

    /** Marca un paso completado y actualiza la barra + porcentaje. */
    private suspend fun step(done: AtomicInteger, total: Int) {
        // Several IO coroutines finish concurrently, so the counter must be atomic. The UI is only
        // touched after switching to Main.
        val completed = done.incrementAndGet()
        withContext(Dispatchers.Main) {
            updateProgress(completed, total)
        }
    }

    /** Al acabar la carga, pasa a la pantalla principal. */
    private fun goHome() {
        startActivity(Intent(this, HomeActivity::class.java))
        // Finishing keeps Back from returning to the loading screen.
        finish()
    }

    /** Refleja el avance real en la barra y el porcentaje. */
    private fun updateProgress(done: Int, total: Int) {
        // Integer division: 1 of 7 shows 14%. It reaches 100 only when done equals total.
        val percent = (done * 100) / total
        binding.progress.progress = percent
        binding.percent.text = "$percent%"
    }

    private fun goLogin() {
        startActivity(Intent(this, LoginActivity::class.java))
        finish()
    }

    companion object {
        const val EXTRA_FORCE = "force"
    }
}
