// Stand-in for the picker screen of com.nguyenhoanglam.imagepicker (nguyenhoanglam ImagePicker, not
// served): a ListView, built in code, of the image files under the public Pictures and DCIM
// folders (newest first); a tap returns RESULT_OK with that one Image in the parcelable ArrayList
// extra "selectedImages".
package com.nguyenhoanglam.imagepicker.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.nguyenhoanglam.imagepicker.model.Image;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Lists image files from the public Pictures and DCIM folders, found by walking the directories,
 * sorted newest first, with one tap returning that file; in this stub there is only a plain list
 * of names with a single pick, unlike the library's screen, which reads images from MediaStore.
 */
public class ImagePickerActivity extends Activity {
    private static final String[] EXTENSIONS = {".jpg", ".jpeg", ".png", ".gif", ".webp", ".bmp"};
    private static final int MAX_DEPTH = 4;

    final List<File> files = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        collect(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), 0);
        collect(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), 0);
        Collections.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(b.lastModified(), a.lastModified());
            }
        });

        List<String> names = new ArrayList<>();
        for (File file : files)
            names.add(file.getName());

        FrameLayout root = new FrameLayout(this);
        ListView list = new ListView(this);
        TextView empty = new TextView(this);
        empty.setText("No images");
        root.addView(list);
        root.addView(empty);
        list.setEmptyView(empty);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                File file = files.get(position);
                ArrayList<Image> selected = new ArrayList<>();
                selected.add(new Image(file.getAbsolutePath()));
                Intent data = new Intent();
                data.putParcelableArrayListExtra(ImagePicker.EXTRA_SELECTED_IMAGES, selected);
                setResult(RESULT_OK, data);
                finish();
            }
        });
        setContentView(root);
    }

    private void collect(File dir, int depth) {
        File[] children = dir == null ? null : dir.listFiles();
        if (children == null)
            return;
        for (File child : children) {
            // Folders nested more than four levels below Pictures or DCIM are never walked here,
            // so images inside them never appear in the list.
            if (child.isDirectory()) {
                if (depth < MAX_DEPTH)
                    collect(child, depth + 1);
            } else if (isImage(child.getName())) {
                files.add(child);
            }
        }
    }

    private static boolean isImage(String name) {
        String lower = name.toLowerCase(Locale.US);
        for (String extension : EXTENSIONS)
            if (lower.endsWith(extension))
                return true;
        return false;
    }
}
