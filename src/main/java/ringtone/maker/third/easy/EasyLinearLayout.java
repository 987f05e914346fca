/*
 * Shows every item of an EasyAdapter as a child of a LinearLayout, with no scrolling or view
 * recycling. setAdapter moves the data-set observer from the old adapter to the new one and
 * rebuilds the children at once. After that, each onChanged from the adapter rebuilds the whole
 * child list through populate.
 */
package ringtone.maker.third.easy;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class EasyLinearLayout extends LinearLayout {
    EasyAdapter mAdapter;
    private DataSetObserver mDataSetObserver = new DataSetObserver() {
        public void onChanged() {
            EasyLinearLayout.this.populate();
        }

        public void onInvalidated() {
        }
    };

    public EasyLinearLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EasyLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs);
    }

    /**
     * Every rebuild discards all children and asks the adapter for a fresh view for each index, so
     * nothing is reused between rebuilds.
     */
    void populate() {
        removeAllViews();
        if (this.mAdapter != null) {
            int count = this.mAdapter.getCount();
            for (int i = 0; i < count; i++) {
                addItemView(this.mAdapter.getView(i, this));
            }
        }
    }

    void addItemView(View child) {
        addView(child);
    }

    /**
     * The old adapter is unregistered first so its changes stop rebuilding this layout; passing
     * null leaves the layout empty.
     */
    public void setAdapter(EasyAdapter adapter) {
        if (this.mAdapter != null) {
            this.mAdapter.unregisterDataSetObserver(this.mDataSetObserver);
        }
        this.mAdapter = adapter;
        if (this.mAdapter != null) {
            this.mAdapter.registerDataSetObserver(this.mDataSetObserver);
        }
        populate();
    }
}
