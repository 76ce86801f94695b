/*
 * Lays a list of face bitmaps out two per ListView row: row r shows items 2r and 2r+1. A tap on a
 * shown cell calls onItemClick with the row and the cell; that method does nothing here, so a
 * subclass overrides it. items is public and is read on every getView, so the rows follow its
 * current content.
 */
package jp.gr.java_conf.siranet.facejudge;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * 顔画像を1行に2つずつ並べるListView用アダプター
 */
public class FaceGridAdapter extends BaseAdapter {
    private final Context context;
    public List<Bitmap> items = new ArrayList<Bitmap>();

    public FaceGridAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        // Rounds up: 3 faces give 2 rows, the last with one cell, and 0 faces give 0 rows.
        return (items.size() + 1) / 2;
    }

    @Override
    public Object getItem(int index) {
        return index;
    }

    @Override
    public long getItemId(int index) {
        return index;
    }

    @Override
    public View getView(final int index, View convertView, ViewGroup parent) {
        // A recycled row keeps its old images, visibility and listeners, so each cell is set again
        // below.
        View row = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.face_grid_row, parent, false);
        ImageView[] cells = {row.findViewById(R.id.face1), row.findViewById(R.id.face2)};
        for (int position = 0; position < 2; position++) {
            final int pos = position;
            ImageView cell = cells[position];
            if (index * 2 + position < items.size()) {
                cell.setVisibility(View.VISIBLE);
                cell.setImageBitmap(items.get(index * 2 + position));
                cell.setOnClickListener(v -> onItemClick(v, index, pos));
            } else {
                cell.setVisibility(View.INVISIBLE);
            }
        }
        return row;
    }

    /**
     * index行目のposition番目(0か1)の顔がタップされた
     */
    protected void onItemClick(View view, int index, int position) {
    }
}
