/*
 * Dashboard screen: after the base onCreate has set the dashboard layout, it finds the recycler
 * view, gives it a column grid and fills it with one tile per class name from
 * getActivityClasses(). Each tile shows the title TitleProvider gives for its position and, when
 * clicked, starts the activity named by the app package plus that class name. Tile order is the
 * order of the array.
 */
package com.ixlerel.dev499794.app950031;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A screen showing the app's other screens as a grid of tiles, one per entry of
 * getActivityClasses(). A tile is titled with its screen's title and starts that screen.
 */
public abstract class AndromoRecyclerActivity extends AndromoActivity {

    /** Columns of the grid on a phone; ColumnGridLayoutManager widens it on tablets. */
    static final int SPAN_COUNT = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Works only because setContentLayout, called from super.onCreate, has already set
        // dashboard_main, which holds R.id.recycler.
        final RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new ColumnGridLayoutManager(this, SPAN_COUNT));
        // The adapter keeps this array reference; both the tile count and the class a tile opens
        // are read from it.
        recyclerView.setAdapter(new TileAdapter(getActivityClasses()));
    }

    @Override
    protected void setContentLayout() {
        setContentView(R.layout.dashboard_main);
    }

    private final class TileAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final String[] activityClasses;

        TileAdapter(String[] activityClasses) {
            this.activityClasses = activityClasses;
        }

        @Override
        public int getItemCount() {
            return activityClasses.length;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // attachToRoot is false because the recycler view adds the tile to the parent itself.
            final View tile = LayoutInflater.from(parent.getContext()).inflate(R.layout.dashboard_tile, parent, false);
            // An empty anonymous subclass, since RecyclerView.ViewHolder is abstract and a tile
            // needs no extra fields.
            return new RecyclerView.ViewHolder(tile) {
            };
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            ((TextView) holder.itemView).setText(TitleProvider.getTitle(AndromoRecyclerActivity.this, position));
            // The position is read again at click time through getAdapterPosition, because the
            // position passed to onBindViewHolder can be out of date once the holder is reused.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final Intent intent = new Intent();
                    // Entries must be simple names within the app package: with package
                    // com.ixlerel.dev499794.app950031 and entry "AudioActivity" the intent targets
                    // com.ixlerel.dev499794.app950031.AudioActivity.
                    intent.setClassName(AndromoRecyclerActivity.this,
                            getPackageName() + "." + activityClasses[holder.getAdapterPosition()]);
                    startActivity(intent);
                }
            });
        }
    }
}
