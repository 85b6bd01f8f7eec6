/*
 * Lists the files in the records folder under the app's files directory, plays one on a tap and
 * deletes one after a confirmed long tap. show rebuilds files and the adapter from the folder each
 * time, and the handlers index files by position, so the two must stay in step. player holds at
 * most one MediaPlayer: each new play releases the old one, and onDestroy releases the last.
 */
package com.midetor.midetorApp.ui.view.java.option;

import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.midetor.midetorApp.R;
import com.midetor.midetorApp.service.SipService;
import com.midetor.midetorApp.utils.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The recorded calls (SipService writes them to the files dir, folder records/): a tap plays one,
 * a long tap deletes it after a confirmation.
 */
public class Recording extends AppCompatActivity {

    private List<File> files;
    private ListView list;
    private MediaPlayer player;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.option_list);
        ((TextView) findViewById(R.id.option_title)).setText(R.string.recording_title);
        list = (ListView) findViewById(R.id.option_list);
        // When there are no recordings, the layout's empty view replaces the blank list.
        list.setEmptyView(findViewById(R.id.option_empty));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                play(files.get(position));
            }
        });
        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                new AlertDialog.Builder(Recording.this)
                        .setMessage(R.string.delete_recording)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The result of delete is not checked. show re-reads the folder,
                                // so a file that could not be removed stays in the list.
                                files.get(position).delete();
                                show();
                            }
                        })
                        .setNegativeButton(R.string.cancel, null)
                        .show();
                return true;
            }
        });
        show();
    }

    private void show() {
        // listFiles returns null when the folder is missing or unreadable, and it gives no defined
        // order, so the rows are not sorted.
        File[] found = new File(getFilesDir(), SipService.RECORDS_DIR).listFiles();
        // Copied into an ArrayList so that files is never null and its positions match the names
        // list built next.
        files = new ArrayList<>(found == null ? new ArrayList<File>() : Arrays.asList(found));
        List<String> names = new ArrayList<>();
        for (File file : files) {
            names.add(file.getName());
        }
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
    }

    private void play(File file) {
        try {
            if (player != null) {
                // Releasing the previous player first stops any recording still playing, so only
                // one plays at a time.
                player.release();
            }
            player = new MediaPlayer();
            player.setDataSource(file.getAbsolutePath());
            // prepare blocks until the local file is ready. A failure in any of these steps is
            // logged and nothing plays.
            player.prepare();
            player.start();
        } catch (Exception e) {
            Log.e("Recording", "can't play " + file, e);
        }
    }

    @Override
    protected void onDestroy() {
        // Releases the last player so its resources do not outlive the screen.
        if (player != null) {
            player.release();
        }
        super.onDestroy();
    }
}
