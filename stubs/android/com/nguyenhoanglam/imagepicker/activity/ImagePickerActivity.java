// Stand-in for the image picker: lists image files on external storage, returns the tapped one.
package com.nguyenhoanglam.imagepicker.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.nguyenhoanglam.imagepicker.model.Image;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class ImagePickerActivity extends Activity {
    private final List<File> files = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        setTitle(intent.getStringExtra("imageTitle"));
        String directory = intent.getBooleanExtra("folderMode", false)
                ? intent.getStringExtra("imageDirectory") : null;
        List<File> others = new ArrayList<>();
        collect(Environment.getExternalStorageDirectory(), directory, others);
        files.addAll(others);

        List<String> names = new ArrayList<>();
        for (File file : files) {
            names.add(file.getName());
        }
        // Files show as a plain list of names, unlike the library's picker, which shows a grid of
        // image thumbnails.
        ListView listView = new ListView(this);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                File file = files.get(position);
                ArrayList<Image> images = new ArrayList<>();
                images.add(new Image(file.getName(), file.getPath()));
                setResult(RESULT_OK, new Intent().putParcelableArrayListExtra("selectedImages", images));
                finish();
            }
        });
        setContentView(listView);
    }

    private void collect(File dir, String directory, List<File> others) {
        File[] children = dir == null ? null : dir.listFiles();
        if (children == null) {
            return;
        }
        Arrays.sort(children);
        for (File child : children) {
            String name = child.getName().toLowerCase(Locale.ROOT);
            if (child.isDirectory()) {
                collect(child, directory, others);
            } else if (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png")) {
                (dir.getName().equals(directory) ? files : others).add(child);
            }
        }
    }
}
