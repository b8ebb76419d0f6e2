// Stand-in for Realm Java 1.x (io.realm.RealmBaseAdapter): a ListAdapter over a Realm collection
// with the protected inflater and context fields the app's adapters use. While a view observes it,
// the adapter calls notifyDataSetChanged each time its RealmResults are re-evaluated.
package io.realm;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

public abstract class RealmBaseAdapter<T extends RealmObject> extends BaseAdapter {

    protected LayoutInflater inflater;
    protected OrderedRealmCollection<T> adapterData;
    protected Context context;

    private int observers;
    private final Runnable listener = new Runnable() {
        @Override
        public void run() {
            notifyDataSetChanged();
        }
    };

    public RealmBaseAdapter(Context context, OrderedRealmCollection<T> data) {
        this.context = context;
        this.adapterData = data;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return adapterData == null ? 0 : adapterData.size();
    }

    @Override
    public T getItem(int position) {
        return adapterData == null ? null : adapterData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        super.registerDataSetObserver(observer);
        if (observers++ == 0 && adapterData instanceof RealmResults) {
            ((RealmResults<T>) adapterData).addListener(listener);
        }
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        super.unregisterDataSetObserver(observer);
        if (--observers == 0 && adapterData instanceof RealmResults) {
            ((RealmResults<T>) adapterData).removeListener(listener);
        }
    }
}
