/*
 * Base for fragments hosted by MainActivity. Subclasses supply a layout id and a setup hook; the
 * base inflates the layout and calls the hook once the view exists. It also carries a title and an
 * icon resource id for the host to read.
 */
package ringtone.maker.modules;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ringtone.maker.modules.main.MainActivity;

public abstract class BaseFragment extends Fragment {

    protected abstract int getLayoutId();
    protected abstract void onViewReady(View mainView, Bundle savedInstanceState);

    protected MainActivity activity;

    private String title = "";
    private int selectedColor = Color.BLUE;
    private int unselectedColor = Color.GRAY;
    /**
     * Stays 0 until setIconResId is called.
     */
    private int iconResId = 0;

    public void setTitle(String title){
        this.title = title;
    }

    public String getTitle(){
        return title;
    }

    public void setIconResId(int iconResId) {
        this.iconResId = iconResId;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the host is any other Activity, and activity stays
        // null until attach.
        this.activity = (MainActivity)activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(getLayoutId(), container,false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Subclasses set up their views here, after inflation, with the same saved state.
        onViewReady(view,savedInstanceState);
    }

    public int getIconResId() {
        return iconResId;
    }
}
