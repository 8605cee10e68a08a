/*
 * Shows the poster grid of a single category, whose id and optional display name arrive as intent
 * extras along with the content type. Items come from ContentStore for that type and are filtered
 * by category id. A poster tap opens the series or movie detail screen.
 */
package com.melmeno.app

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import com.melmeno.app.databinding.ActivityVodGridBinding
import com.melmeno.app.net.PanelApi

/**
 * Grilla de películas/series (carátulas) de una categoría del panel. Se usa para
 * Películas y Series, que comparten este mismo diseño.
 */
class VodGridActivity : AppCompatActivity() {

    private lateinit var binding: ActivityVodGridBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityVodGridBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // A missing type falls back to VOD. An unknown name makes valueOf throw.
        val type = PanelApi.ContentType.valueOf(
            intent.getStringExtra(EXTRA_TYPE) ?: PanelApi.ContentType.VOD.name,
        )
        // If this extra is absent the id is null, so the filter keeps only items whose categoryId
        // equals null.
        val categoryId = intent.getStringExtra(EXTRA_CATEGORY_ID)
        binding.title.text = intent.getStringExtra(EXTRA_CATEGORY_NAME) ?: type.label

        val all = ContentStore.items[type] ?: emptyList()
        val items = all.filter { it.categoryId == categoryId }

        val width = resources.displayMetrics.widthPixels
        // The full width in dp is divided into 142 dp columns. For example, 1280 px at density 1.0
        // gives 9 columns, with a minimum of 2.
        val spanCount = (width / resources.displayMetrics.density / 142f)
            .toInt().coerceAtLeast(2)
        binding.grid.layoutManager = GridLayoutManager(this, spanCount)
        binding.grid.adapter = PosterAdapter(items) { item ->
            if (type == PanelApi.ContentType.SERIES) {
                SeriesDetailActivity.start(this, item)
            } else {
                MovieDetailActivity.start(this, item)
            }
        }

        binding.topbar.btnBack.setOnClickListener { finish() }
        binding.topbar.btnHome.setOnClickListener { goHome() }
    }

    private fun goHome() {
        startActivity(
            Intent(this, HomeActivity::class.java).addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP,
            ),
        )
    }

    /**
     * Callers must put their values under these keys for onCreate to find them.
     */
    companion object {
        const val EXTRA_TYPE = "type"
        const val EXTRA_CATEGORY_ID = "category_id"
        const val EXTRA_CATEGORY_NAME = "category_name"
    }
}
