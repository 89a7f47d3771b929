package net.rdrei.android.dirchooser;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;

/**
 * Stand-in for the directory chooser library: lists the folders of the current directory, opens
 * one on a tap, creates the folder named by the "directory_name" extra, and returns the current
 * directory with result code 1 and the extra "selected_dir".
 */
public class DirectoryChooserActivity extends Activity {

    public static final int RESULT_CODE_DIR_SELECTED = 1;

    private File current;
    private TextView pathView;
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        pathView = new TextView(this);
        Button newFolder = new Button(this);
        newFolder.setText("New folder");
        newFolder.setOnClickListener(v -> createFolder());
        Button select = new Button(this);
        select.setText("Select");
        select.setOnClickListener(v -> select());
        ListView list = new ListView(this);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> open(
                "..".equals(adapter.getItem(position)) ? current.getParentFile() : new File(current, adapter.getItem(position))));
        root.addView(pathView);
        root.addView(newFolder);
        root.addView(select);
        root.addView(list);
        setContentView(root);
        open(Environment.getExternalStorageDirectory());
    }

    void open(File directory) {
        current = directory;
        pathView.setText(directory.getAbsolutePath());
        adapter.clear();
        if (directory.getParentFile() != null) {
            adapter.add("..");
        }
        String[] names = directory.list((dir, name) -> new File(dir, name).isDirectory());
        if (names != null) {
            Arrays.sort(names);
            adapter.addAll(names);
        }
    }

    /**
     * The folder is made at once here; the library first asks for confirmation in a dialog before
     * creating it.
     */
    void createFolder() {
        String name = getIntent().getStringExtra("directory_name");
        if (name != null) {
            File folder = new File(current, name);
            if (folder.isDirectory() || folder.mkdirs()) {
                open(folder);
            }
        }
    }

    void select() {
        setResult(RESULT_CODE_DIR_SELECTED, new Intent().putExtra("selected_dir", current.getAbsolutePath()));
        finish();
    }
}
