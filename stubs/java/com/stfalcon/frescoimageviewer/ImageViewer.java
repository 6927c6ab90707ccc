// Stand-in for com.stfalcon.frescoimageviewer.ImageViewer (FrescoImageViewer, not served): a
// full-screen Dialog with a Fresco SimpleDraweeView showing one image at a time (String.valueOf
// of the item as its URL), from the start position; a tap shows the next one, Back closes it.
package com.stfalcon.frescoimageviewer;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;

import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the list's items in a full-screen dialog, one Fresco view at a time, loading each item's
 * String.valueOf as its URI; this stub pages by tapping, unlike the library, which pages by
 * swiping in a ViewPager.
 */
public class ImageViewer<T> {
    private final Builder<T> builder;
    private Dialog dialog;
    private int position;

    protected ImageViewer(Builder<T> builder) {
        this.builder = builder;
        this.position = builder.startPosition;
    }

    public void show() {
        final SimpleDraweeView view = builder.hierarchyBuilder != null
                ? new SimpleDraweeView(builder.context, builder.hierarchyBuilder.build())
                : new SimpleDraweeView(builder.context);
        view.setBackgroundColor(Color.BLACK);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!builder.images.isEmpty()) {
                    // A tap past the last image wraps around to index 0, so with three images the
                    // order is 0, 1, 2, 0.
                    position = (position + 1) % builder.images.size();
                    showCurrent(view);
                }
            }
        });
        showCurrent(view);

        dialog = new Dialog(builder.context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(view);
        dialog.show();
    }

    private void showCurrent(SimpleDraweeView view) {
        if (position >= 0 && position < builder.images.size()) {
            T image = builder.images.get(position);
            view.setImageURI(image == null ? null : String.valueOf(image));
        }
    }

    public static class Builder<T> {
        private final Context context;
        private final List<T> images;
        private int startPosition;
        private GenericDraweeHierarchyBuilder hierarchyBuilder;

        public Builder(Context context, List<T> images) {
            this.context = context;
            this.images = new ArrayList<>(images);
        }

        public Builder<T> setStartPosition(int position) {
            this.startPosition = position;
            return this;
        }

        public Builder<T> setCustomDraweeHierarchyBuilder(GenericDraweeHierarchyBuilder hierarchyBuilder) {
            this.hierarchyBuilder = hierarchyBuilder;
            return this;
        }

        public ImageViewer<T> build() {
            return new ImageViewer<>(this);
        }

        public ImageViewer<T> show() {
            ImageViewer<T> viewer = build();
            viewer.show();
            return viewer;
        }
    }
}
