/*
 * Backs a RecyclerView list of DefaultResponse entries: onCreateViewHolder inflates
 * layout_item_default for each new row, and onBindViewHolder writes the entry's name at that
 * position into the row's name view.
 */
package br.com.vallador.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import br.com.vallador.R;
import br.com.vallador.model.DefaultResponse;

import java.util.List;

/**
 * Shows each entry's name on one row. The list passed in is kept as given, so callers must notify
 * the adapter after changing it.
 */
public class DefaultAdapter extends RecyclerView.Adapter<DefaultAdapter.MyViewHolder> {

    private List<DefaultResponse> itemList;
    private Context context;

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView name;

        public MyViewHolder(View view) {
            super(view);
            // The lookup runs once per row, so rebinding a reused row only sets its text.
            name = view.findViewById(R.id.name);
        }
    }

    public DefaultAdapter(List<DefaultResponse> itemList, Context context) {
        this.itemList = itemList;
        this.context = context;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing parent with attachToRoot false gives the row its layout params from the
        // RecyclerView, which attaches the row itself.
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_item_default, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        // Position runs from 0 to getItemCount() - 1, and both read the same list, so the two stay
        // in step only while callers notify after changing it.
        holder.name.setText(itemList.get(position).getNome());
    }

    @Override
    public int getItemCount() {
        return itemList.size();
    }
}
