/*
 * Shows a dropdown list of titled items in a PopupWindow anchored to a view, and dims the activity
 * window while it is open. Items appended with addItem back the ListView adapter, and row clicks
 * go to the listener set through setOnItemClickListener. Each Item's id is carried along but never
 * read by the adapter. show places the window, then dims the window and installs a dismiss
 * listener that restores it, so undimming happens whether the popup is closed by dismiss or by the
 * window itself.
 */
package ringtone.maker.modules.main;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;

import mp3.cutter.ringtone.maker.mp3.R;

public class PopupMenu {
    private Activity activity;
    private PopupWindow popupWindow;
    private ListView listView;
    private ArrayList<Item> items;

    public PopupMenu(Activity activity) {
        this.activity = activity;
        items = new ArrayList<Item>(4);

        // The menu layout is inflated without a parent, and only its ListView is kept for later
        // use.
        View view = LayoutInflater.from(this.activity).inflate(R.layout.popupwindow_main_menu, null);
        listView = view.findViewById(R.id.popup_view_listView);
        listView.setAdapter(new MenuAdapter());
        listView.setFocusableInTouchMode(true);
        listView.setFocusable(true);
        popupWindow = new PopupWindow(view, 100, WindowManager.LayoutParams.WRAP_CONTENT);
        // The window width comes from the popup_menu_with dimension and the height wraps the
        // content.
        popupWindow = new PopupWindow(view, this.activity.getResources().getDimensionPixelSize(R.dimen.popup_menu_with), WindowManager.LayoutParams.WRAP_CONTENT);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
    }

    /**
     * Halves the whole activity window's alpha. The dismiss listener set here restores it when the
     * popup closes by any route, such as an outside touch.
     */
    private void dimBackground() {
        WindowManager.LayoutParams params = activity.getWindow().getAttributes();
        params.alpha = 0.5f;
        params.dimAmount = 0.5f;
        activity.getWindow().setAttributes(params);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                restoreBackground();
            }
        });
    }

    /**
     * Puts the window's alpha and dimAmount back to 1. It is called both from dismiss and from the
     * dismiss listener.
     */
    private void restoreBackground() {
        WindowManager.LayoutParams params = activity.getWindow().getAttributes();
        params.alpha = 1f;
        params.dimAmount = 1f;
        activity.getWindow().setAttributes(params);
    }

    public void dismiss() {
        popupWindow.dismiss();
        restoreBackground();

    }

    /**
     * Both offsets are the negated popup_menu_xoff and popup_menu_yoff dimensions. For example, an
     * xoff of 8px shifts the popup 8px left of the anchor's left edge. The overload taking
     * Gravity.TOP is used only above API 18 (JELLY_BEAN_MR2).
     */
    public void show(View v) {
        Log.d("POPMENU", "SIZE  ==" +
                -this.activity.getResources().getDimensionPixelSize(R.dimen.popup_menu_xoff) + " and " +
                -this.activity.getResources().getDimensionPixelSize(R.dimen.popup_menu_yoff)
        );
        if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
            popupWindow.showAsDropDown(v,
                    -this.activity.getResources().getDimensionPixelSize(R.dimen.popup_menu_xoff),
                    -this.activity.getResources().getDimensionPixelSize(R.dimen.popup_menu_yoff), Gravity.TOP);
        } else {
            popupWindow.showAsDropDown(v,
                    -this.activity.getResources().getDimensionPixelSize(R.dimen.popup_menu_xoff),
                    -this.activity.getResources().getDimensionPixelSize(R.dimen.popup_menu_yoff));
        }
        // Focus and outside touch are set after the window is shown, so update() is needed to
        // apply them to the window already on screen.
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.update();
        dimBackground();
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        this.listView.setOnItemClickListener(listener);
    }

    public void addItem(Item item) {
        // Items are only appended. The adapter reads the list live through getCount and getView.
        items.add(item);
    }

    /**
     * One menu row. The adapter shows only the title.
     */
    public static class Item {
        public String title;
        public int id;

        public Item(String title, int id) {
            this.title = title;
            this.id = id;
        }
    }

    /**
     * Row ids are simply positions. getView inflates a row and looks up its TextView only for new
     * rows; recycled rows reuse the holder stored in their tag.
     */
    private final class MenuAdapter extends BaseAdapter {

        public int getCount() {
            return items.size();
        }

        public Object getItem(int position) {
            return items.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            MenuItemHolder holder = null;
            if (convertView == null) {
                convertView = LayoutInflater.from(activity).inflate(R.layout.item_popup_menu, null);
                holder = new MenuItemHolder();
                convertView.setTag(holder);
                holder.label = convertView.findViewById(R.id.pop_menu_item);
            } else {
                holder = (MenuItemHolder) convertView.getTag();
            }

            holder.label.setText(items.get(position).title);

            return convertView;
        }

        private final class MenuItemHolder {
            TextView label;
        }
    }
}
