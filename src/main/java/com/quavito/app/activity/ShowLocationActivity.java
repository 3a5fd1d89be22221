/*
 * Lists the folder where each kind of received file is stored. itemConfig holds one row per entry.
 * PathAdapter shows each row's icon, its title and the absolute path of the StorageDirs folder
 * chosen by the row's third value.
 */
package com.quavito.app.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.qshareapp.android.R;

import app.media.loader.BaseActivity;

import app.media.StorageDirs;

import app.calendar.ViewInflater;

public class ShowLocationActivity extends BaseActivity {

    public RecyclerView recyclerView = null;

    /**
     * Each row is {icon drawable, title string, type}. Types 0 to 4 pick a specific StorageDirs
     * folder, and any other value falls through to tempDir, so the last row, with type 5, shows
     * tempDir.
     */
    public int[][] itemConfig = new int[][] {
            new int[]{ R.drawable.exchange_ic_apk, R.string.app_title, 0 },
            new int[]{ R.drawable.exchange_ic_pic, R.string.gallery_title, 1 },
            new int[]{ R.drawable.exchange_ic_music, R.string.music_title, 2 },
            new int[]{ R.drawable.exchange_ic_video, R.string.video_title, 3 },
            new int[]{ R.drawable.exchange_ic_folder, R.string.file_title, 4 },
            new int[]{ R.drawable.exchange_ic_doc, R.string.misc_title, 5 }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store_path);
        applyTitleBarStyle(2);
        setTitle(R.string.store_path);

        recyclerView = findViewById(R.id.path_container);
        recyclerView.setLayoutManager(new LinearLayoutManager(getBaseContext()));
        ShowLocationActivity.PathAdapter mAdapter = new ShowLocationActivity.PathAdapter();
        recyclerView.setAdapter(mAdapter);
    }

    public class PathAdapter extends RecyclerView.Adapter {

        @Override
        public int getItemCount() {
            // One list row per itemConfig entry, six in all.
            return ShowLocationActivity.this.itemConfig.length;
        }

        @Override
        public ShowLocationActivity.PathViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            int layoutId = R.layout.path_item;
            View convertView = ViewInflater.inflate(parent, layoutId, parent, false);
            return new ShowLocationActivity.PathViewHolder(convertView);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int index) {
            final ShowLocationActivity.PathViewHolder pathViewHolder = (ShowLocationActivity.PathViewHolder)viewHolder;

            // The position argument is replaced by pathViewHolder.getAdapterPosition() before indexing, so that
            // value must stay within 0 to itemConfig.length - 1.
            index = pathViewHolder.getAdapterPosition();

            int imgResId = ShowLocationActivity.this.itemConfig[index][0];
            int titleResId = ShowLocationActivity.this.itemConfig[index][1];
            int typeValue = ShowLocationActivity.this.itemConfig[index][2];

            // Example: the music row has type 2, so this chain selects musicDir and shows its
            // absolute path.
            String text = "";
            if (typeValue == 0) {
                // The StorageDirs folders are read at bind time, so each row shows the folder
                // value current when it is bound.
                text = StorageDirs.appsDir.getAbsolutePath();
            } else if (typeValue == 2) {
                text = StorageDirs.musicDir.getAbsolutePath();
            } else if (typeValue == 3) {
                text = StorageDirs.videoDir.getAbsolutePath();
            } else if (typeValue == 1) {
                text = StorageDirs.imageDir.getAbsolutePath();
            } else if (typeValue == 4) {
                text = StorageDirs.otherDir.getAbsolutePath();
            } else {
                text = StorageDirs.tempDir.getAbsolutePath();
            }

            // The child views are looked up on every bind because PathViewHolder keeps no
            // references to them.
            ImageView imgView = pathViewHolder.itemView.findViewById(R.id.item_img);
            TextView titleView = pathViewHolder.itemView.findViewById(R.id.item_title);
            TextView textView = pathViewHolder.itemView.findViewById(R.id.item_path);

            imgView.setImageResource(imgResId);
            titleView.setText(titleResId);
            textView.setText(text);
        }

    }

    /**
     * Holds only itemView; onBindViewHolder finds the child views by id each time.
     */
    public static class PathViewHolder extends RecyclerView.ViewHolder {

        public PathViewHolder(View itemView) {
            super(itemView);

        }
    }

}
