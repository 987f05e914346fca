/*
 * An abstract source of child views that keeps its observers in a DataSetObservable. Subclasses
 * supply the count, the items and the views, and report changes through notifyDataSetChanged.
 */
package ringtone.maker.third.easy;

import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

/**
 * Supplies the children of an EasyLinearLayout and tells it when they change.
 */
public abstract class EasyAdapter {
    /**
     * Holds every registered observer; the register and unregister methods below add to it and
     * remove from it.
     */
    private final DataSetObservable mDataSetObservable = new DataSetObservable();

    public abstract int getCount();

    public abstract Object getItem(int position);

    public abstract View getView(int position, ViewGroup parent);

    public void registerDataSetObserver(DataSetObserver observer) {
        mDataSetObservable.registerObserver(observer);
    }

    public void unregisterDataSetObserver(DataSetObserver observer) {
        mDataSetObservable.unregisterObserver(observer);
    }

    /**
     * Calls onChanged on each registered observer. Nothing here watches the data, so a subclass
     * must call this itself after every change.
     */
    public void notifyDataSetChanged() {
        mDataSetObservable.notifyChanged();
    }
}
