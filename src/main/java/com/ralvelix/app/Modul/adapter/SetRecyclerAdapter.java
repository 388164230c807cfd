/*
 * Lists strings as single-text rows and reports taps on a row's text to an OnRecyclerViewListener
 * by position. setItems swaps in a new list and redraws it, and the listener interface is also
 * used by the video download adapter.
 */
package com.ralvelix.app.Modul.adapter;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralvelix.app.R;

import java.util.List;

public class SetRecyclerAdapter extends RecyclerView.Adapter {

    private List<String> items;
    private OnRecyclerViewListener listener;

    /**
     * Keeps the caller's list by reference, so later changes to it appear only after another
     * notify.
     */
    public void setItems(List<String> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public void setOnRecyclerViewListener(OnRecyclerViewListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public TextViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_view_set_item, null);

        return new TextViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        TextViewHolder textViewHolder = (TextViewHolder) holder;
        // Only reached when getItemCount is above 0, so items is non-null here.
        String item = items.get(position);


        textViewHolder.contentView.setText(item);
    }


    @Override
    public int getItemCount() {
        // Returns 0 until setItems is called, so nothing is bound before then.
        return items != null ? items.size() : 0;
    }

   public interface OnRecyclerViewListener{
        void onItemClick(int position);
    }

    class TextViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView contentView;

        public TextViewHolder(@NonNull View itemView) {
            super(itemView);
            contentView = itemView.findViewById(R.id.tv_content);
            // Only the text view takes clicks, not the whole item view.
            contentView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (listener != null) {
                listener.onItemClick(getLayoutPosition());
            }
        }
    }
}
