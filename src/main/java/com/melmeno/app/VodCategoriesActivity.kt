/*
 * Shows the categories of one content type as a list beside a poster grid for the chosen category,
 * reading both from ContentStore, which must already hold data for that type. Category ids locked
 * by ParentalControl are passed to the adapter so it can mark them. A tap goes through
 * selectCategory, which asks for the PIN first when the category is locked. showCategory then
 * marks the selection, sets the grid title and replaces the grid adapter. A poster tap opens the
 * series or movie detail screen depending on the type.
 */
package com.melmeno.app

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import com.melmeno.app.databinding.ActivityVodCategoriesBinding
import com.melmeno.app.net.PanelApi

/**
 * Picker de categorías compartido para Películas y Series: lista de categorías y los
 * posters de la categoría elegida en la misma pantalla. Las categorías vetadas
 * piden el PIN antes de mostrarse.
 */
class VodCategoriesActivity : AppCompatActivity() {

    private lateinit var binding: ActivityVodCategoriesBinding
    private lateinit var categoryAdapter: LiveCategoryAdapter
    private lateinit var type: PanelApi.ContentType
    /**
     * If no credentials are stored this is empty, and it is still used as the key for every
     * parental-control lookup.
     */
    private var username = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityVodCategoriesBinding.inflate(layoutInflater)
        setContentView(binding.root)

        username = CredentialStore.get(this)?.first ?: ""
        // A missing extra defaults to "VOD". A string that names no enum constant makes valueOf
        // throw IllegalArgumentException.
        type = PanelApi.ContentType.valueOf(intent.getStringExtra(EXTRA_TYPE) ?: "VOD")
        binding.title.text = type.label

        val categories = ContentStore.categories[type] ?: emptyList()
        // Stored keys look like "TYPE:id". For SERIES, "SERIES:12" becomes "12", and keys for
        // other types are dropped.
        val lockedKeys = ParentalControl.lockedCategories(this, username)
            .filter { it.startsWith("${type.name}:") }
            .map { it.substringAfter(":") }.toSet()

        categoryAdapter = LiveCategoryAdapter(categories, "títulos", lockedKeys) { category ->
            selectCategory(category)
        }
        binding.categoryList.layoutManager = LinearLayoutManager(this)
        binding.categoryList.adapter = categoryAdapter

        binding.contentGrid.layoutManager = GridLayoutManager(this, gridSpanCount())
        // The first unlocked category opens on start; a locked one opens only through the PIN.
        categories.firstOrNull { it.id !in lockedKeys }?.let { showCategory(it) }

        binding.topbar.btnBack.setOnClickListener { finish() }
        binding.topbar.btnHome.setOnClickListener { goHome() }
    }

    private fun selectCategory(category: PanelApi.Category) {
        // The lock is checked again at tap time. verifyPin is the check, and showCategory runs
        // only as the success callback; the return stops the unlocked path from running as well.
        if (ParentalControl.isLocked(this, username, type, category.id)) {
            PinDialogs.verify(this, { ParentalControl.verifyPin(this, username, it) }) {
                showCategory(category)
            }
            return
        }
        showCategory(category)
    }

    private fun showCategory(category: PanelApi.Category) {
        categoryAdapter.selectedId = category.id
        binding.gridTitle.text = category.name
        // The full item list for the type is filtered again on each selection.
        val items = (ContentStore.items[type] ?: emptyList())
            .filter { it.categoryId == category.id }
        // A new PosterAdapter replaces the previous one, so the grid shows only this category.
        binding.contentGrid.adapter = PosterAdapter(items) { item ->
            if (type == PanelApi.ContentType.SERIES) {
                SeriesDetailActivity.start(this, item)
            } else {
                MovieDetailActivity.start(this, item)
            }
        }
    }

    private fun gridSpanCount(): Int {
        val width = resources.displayMetrics.widthPixels
        val pane = width / resources.displayMetrics.density * 0.7  // ~70% del ancho útil
        // The screen width in pixels is converted to dp, 70% of it is kept for the grid, and each
        // column takes 142 dp. For example, 1920 px at density 2.0 gives 960 dp, then 672 dp, then
        // 4 columns. There are never fewer than 2.
        return (pane / 142.0).toInt().coerceAtLeast(2)
    }

    private fun goHome() {
        // With CLEAR_TOP and SINGLE_TOP, an existing HomeActivity in the task is brought forward
        // with the activities above it cleared, instead of a new instance being stacked.
        startActivity(
            Intent(this, HomeActivity::class.java).addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP,
            ),
        )
    }

    companion object { const val EXTRA_TYPE = "type" }
}
