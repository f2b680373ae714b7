// Stand-in for Realm's RealmRecyclerViewAdapter (Realm's native library cannot load on a desktop JVM):
// an adapter over results; with autoUpdate it redraws the list whenever the results change.
package io.realm;

import android.support.v7.widget.RecyclerView;

/**
 * With autoUpdate, every change redraws the whole list through notifyDataSetChanged, unlike
 * Realm's adapter, which notifies item ranges. A RealmList given as data is never watched here.
 */
public abstract class RealmRecyclerViewAdapter<T extends RealmModel, S extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<S> {
    private final boolean autoUpdate;
    private final RealmChangeListener<RealmResults<T>> listener = results -> notifyDataSetChanged();
    private OrderedRealmCollection<T> data;
    private boolean listening;

    public RealmRecyclerViewAdapter(OrderedRealmCollection<T> data, boolean autoUpdate) {
        this.data = data;
        this.autoUpdate = autoUpdate;
    }

    private void listen(boolean on) {
        if (data instanceof RealmResults) {
            if (on) ((RealmResults<T>) data).addChangeListener(listener);
            else ((RealmResults<T>) data).removeChangeListener(listener);
        }
        listening = on;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        if (autoUpdate) listen(true);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        if (listening) listen(false);
    }

    @Override
    public int getItemCount() {
        return data == null ? 0 : data.size();
    }

    public T getItem(int index) {
        return data == null || index < 0 || index >= data.size() ? null : data.get(index);
    }

    public OrderedRealmCollection<T> getData() {
        return data;
    }

    public void updateData(OrderedRealmCollection<T> data) {
        boolean wasListening = listening;
        if (wasListening) listen(false);
        this.data = data;
        if (wasListening) listen(true);
        notifyDataSetChanged();
    }
}
