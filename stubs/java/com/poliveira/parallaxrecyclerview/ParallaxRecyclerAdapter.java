// Stand-in for ParallaxRecyclerAdapter (com.poliveira.parallaxrecyclerview, not served): a
// RecyclerView adapter whose first row is an optional header that moves at half the scroll speed.
// Subclasses supply the item rows through the *Impl methods; positions given to them and to
// OnClickEvent are data positions (the header not counted).
package com.poliveira.parallaxrecyclerview;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.List;

public abstract class ParallaxRecyclerAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int VIEW_TYPE_HEADER = -1;
    private static final float SCROLL_FRACTION = 0.5f;

    public interface OnClickEvent {
        void onClick(View v, int position);
    }

    private List<T> data;
    private FrameLayout headerContainer;
    private View header;
    private int scrolledY;
    private OnClickEvent onClickEvent;

    public ParallaxRecyclerAdapter(List<T> data) {
        this.data = data;
    }

    public abstract void onBindViewHolderImpl(RecyclerView.ViewHolder holder, ParallaxRecyclerAdapter<T> adapter, int position);

    public abstract RecyclerView.ViewHolder onCreateViewHolderImpl(ViewGroup parent, ParallaxRecyclerAdapter<T> adapter, int viewType);

    public abstract int getItemCountImpl(ParallaxRecyclerAdapter<T> adapter);

    public List<T> getData() {
        return data;
    }

    public void setData(List<T> data) {
        this.data = data;
        notifyDataSetChanged();
    }

    public void setOnClickEvent(OnClickEvent onClickEvent) {
        this.onClickEvent = onClickEvent;
    }

    /** Puts header above the rows of recyclerView and moves it at a fraction of the scroll. */
    public void setParallaxHeader(View header, RecyclerView recyclerView) {
        this.header = header;
        headerContainer = new FrameLayout(header.getContext());
        headerContainer.setLayoutParams(new RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        headerContainer.addView(header);
        scrolledY = 0;
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                scrolledY += dy;
                ParallaxRecyclerAdapter.this.header.setTranslationY(scrolledY * SCROLL_FRACTION);
            }
        });
        notifyDataSetChanged();
    }

    private int headerCount() {
        return headerContainer != null ? 1 : 0;
    }

    @Override
    public int getItemViewType(int position) {
        return position < headerCount() ? VIEW_TYPE_HEADER : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_HEADER) {
            if (headerContainer.getParent() != null) {
                ((ViewGroup) headerContainer.getParent()).removeView(headerContainer);
            }
            return new RecyclerView.ViewHolder(headerContainer) {
            };
        }
        return onCreateViewHolderImpl(parent, this, viewType);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        if (position < headerCount()) {
            return;
        }
        onBindViewHolderImpl(holder, this, position - headerCount());
        if (onClickEvent != null) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int adapterPosition = holder.getAdapterPosition();
                    if (onClickEvent != null && adapterPosition != RecyclerView.NO_POSITION) {
                        onClickEvent.onClick(v, adapterPosition - headerCount());
                    }
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return getItemCountImpl(this) + headerCount();
    }
}
