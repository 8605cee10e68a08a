/*
 * Holds typed references to the category list, content grid, two title texts and a nested top-bar
 * binding of activity_vod_categories. inflate creates the layout and hands the root to bind, which
 * resolves the ids in a fixed order and throws on the first one missing. Callers therefore get
 * either a fully populated binding or an exception that names the missing id.
 */
package com.melmeno.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.melmeno.app.R;

/**
 * Handles for activity_vod_categories with a LinearLayout root. Every view is required.
 */
public final class ActivityVodCategoriesBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RecyclerView categoryList;

  @NonNull
  public final RecyclerView contentGrid;

  @NonNull
  public final TextView gridTitle;

  @NonNull
  public final TextView title;

  /**
   * Nested binding for the view with id topbar; its parts are reached as fields of this object.
   */
  @NonNull
  public final TopbarNavBinding topbar;

  private ActivityVodCategoriesBinding(@NonNull LinearLayout rootView,
      @NonNull RecyclerView categoryList, @NonNull RecyclerView contentGrid,
      @NonNull TextView gridTitle, @NonNull TextView title, @NonNull TopbarNavBinding topbar) {
    this.rootView = rootView;
    this.categoryList = categoryList;
    this.contentGrid = contentGrid;
    this.gridTitle = gridTitle;
    this.title = title;
    this.topbar = topbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityVodCategoriesBinding inflate(@NonNull LayoutInflater inflater) {
    // Single-argument form for setContentView: no parent and no attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityVodCategoriesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // A given parent only provides layout params here; attaching happens separately when
    // attachToParent is true.
    View root = inflater.inflate(R.layout.activity_vod_categories, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityVodCategoriesBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is missing.
    int id;
    missingId: {
      // Order of checks: category_list, content_grid, grid_title, title, topbar. With more than
      // one missing, the error names the earliest.
      id = R.id.category_list;
      RecyclerView categoryList = ViewBindings.findChildViewById(rootView, id);
      if (categoryList == null) {
        break missingId;
      }

      id = R.id.content_grid;
      RecyclerView contentGrid = ViewBindings.findChildViewById(rootView, id);
      if (contentGrid == null) {
        break missingId;
      }

      id = R.id.grid_title;
      TextView gridTitle = ViewBindings.findChildViewById(rootView, id);
      if (gridTitle == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.topbar;
      // Only the presence of the topbar view is checked here; its contents are resolved by
      // TopbarNavBinding.bind.
      View topbar = ViewBindings.findChildViewById(rootView, id);
      if (topbar == null) {
        break missingId;
      }
      TopbarNavBinding binding_topbar = TopbarNavBinding.bind(topbar);

      // The cast expects a LinearLayout root; any other root type makes it throw
      // ClassCastException.
      return new ActivityVodCategoriesBinding((LinearLayout) rootView, categoryList, contentGrid,
          gridTitle, title, binding_topbar);
    }
    // Converts the failing id to its resource name, so the message ends in a name such as
    // id/content_grid.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
