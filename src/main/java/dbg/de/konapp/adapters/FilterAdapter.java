/*
 * Shows a list of toggleable filters as cells with an icon, a title and a subtitle action word,
 * and flips each filter's active flag when its cell is tapped. onCreateViewHolder inflates a cell
 * and wraps its views in a FilterViewHolder. onBindViewHolder paints the cell from the filter's
 * current state and installs a click listener. That listener changes both the Filter object and
 * the cell in place, without any notify call. The Filter objects in the passed list are mutated
 * directly, so the caller's list reflects every toggle.
 */
package dbg.de.konapp.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import dbg.de.konapp.R;
import dbg.de.konapp.models.Filter;

import java.util.ArrayList;

public class FilterAdapter extends RecyclerView.Adapter {
    /**
     * Held by reference: position i is list element i, and getItemCount follows the list's current
     * size.
     */
    private ArrayList<Filter> filters;
    private Context context;

    public FilterAdapter(Context context, ArrayList<Filter> filters) {
        this.context = context;
        this.filters = filters;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        View view = inflater.inflate(R.layout.cell_filter, viewGroup, false);
        // Each holder looks up its child views once here, so binding does not repeat findViewById.
        return new FilterViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        final Filter filter = filters.get(position);

        FilterViewHolder filterViewHolder = (FilterViewHolder) viewHolder;
        filterViewHolder.textTitle.setText(filter.getTitle());

        filterViewHolder.imgIcon.setImageDrawable(filter.getIcon());

        // Inactive cells get a fresh circle background from resources, which also drops any tint
        // left on a recycled view. Active cells get a primary-colour background and a white icon.
        // The subtitle names what a tap would do: "anzeigen" to show, "entfernen" to remove.
        if (!filter.isActive()) {
            filterViewHolder.imgIcon.setBackground(context.getResources().getDrawable(R.drawable.circle_background));
            filterViewHolder.textSubTitle.setText("anzeigen");
        }
        else {
            Drawable unwrappedDrawable = filterViewHolder.imgIcon.getBackground();
            // mutate() gives this view its own drawable state, so the tint does not spread to
            // other cells using the same background resource.
            Drawable wrappedDrawable = unwrappedDrawable.mutate();
            wrappedDrawable.setTint(context.getResources().getColor(R.color.colorPrimary));
            filterViewHolder.imgIcon.setBackground(wrappedDrawable);
            filterViewHolder.imgIcon.getDrawable().mutate().setTint(Color.WHITE);
            filterViewHolder.textSubTitle.setText("entfernen");
        }

        // The listener captures this position's filter. Each bind replaces the previous listener
        // on a recycled cell.
        filterViewHolder.layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!filter.isActive()) {
                    filter.setActive(true);
                    Drawable unwrappedDrawable = filterViewHolder.imgIcon.getBackground();
                    Drawable wrappedDrawable = unwrappedDrawable.mutate();
                    wrappedDrawable.setTint(context.getResources().getColor(R.color.colorPrimary));
                    filterViewHolder.imgIcon.setBackground(wrappedDrawable);
                    filterViewHolder.imgIcon.getDrawable().mutate().setTint(Color.WHITE);
                    filterViewHolder.textSubTitle.setText("entfernen");
                }
                else {
                    // Deactivating mirrors the inactive branch above, so a later rebind shows the
                    // same state the tap produced.
                    filter.setActive(false);
                    filterViewHolder.imgIcon.setBackground(context.getResources().getDrawable(R.drawable.circle_background));
                    filterViewHolder.imgIcon.setImageDrawable(filter.getIcon());
                    filterViewHolder.textSubTitle.setText("anzeigen");
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return filters.size();
    }

    /**
     * Inner (non-static) class holding the four views of one filter cell, found by id in the
     * constructor.
     */
    class FilterViewHolder extends RecyclerView.ViewHolder {
        private ImageView imgIcon;
        private TextView textTitle;
        private TextView textSubTitle;
        private ConstraintLayout layout;

        public FilterViewHolder(@NonNull View itemView) {
            super(itemView);
            imgIcon = itemView.findViewById(R.id.imageFilterCell);
            textTitle = itemView.findViewById(R.id.textFilterCellTitle);
            textSubTitle = itemView.findViewById(R.id.textFilterCellSubTitle);
            layout = itemView.findViewById(R.id.layoutFilterCell);
        }
    }
}
