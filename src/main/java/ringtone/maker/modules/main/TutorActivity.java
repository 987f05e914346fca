/*
 * Shows a back button that closes the screen and a list of the tutorial images in array order,
 * with recycled rows reused through a ViewHolder tag.
 */
package ringtone.maker.modules.main;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import mp3.cutter.ringtone.maker.mp3.R;

import ringtone.maker.modules.BasePermissionActivity;

public class TutorActivity extends BasePermissionActivity {

    private ListView tutorList;
    /**
     * Each entry is a drawable id, and list position i shows tutorImages[i], so the order here is
     * the order on screen.
     */
    private int[] tutorImages = new int[]{R.drawable.usetutorials_1, R.drawable.usetutorials_2, R.drawable.usetutorials_3
            , R.drawable.usetutorials_4};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutor);
        ImageView backButton = findViewById(R.id.back_title);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TutorActivity.this.finish();
            }
        });
        tutorList = findViewById(R.id.tutor_list);
        tutorList.setAdapter(new TutorAdapter());
    }

    class TutorAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return tutorImages.length;
        }

        @Override
        public Object getItem(int i) {
            // Returns the drawable id, boxed as an Integer.
            return tutorImages[i];
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder holder;
            // A recycled row keeps its ViewHolder in its tag, so findViewById runs only when a row
            // is first inflated. Inflating with the parent but false leaves attaching the row to
            // the ListView.
            if(view == null){
                view = getLayoutInflater().inflate(R.layout.item_turtor,viewGroup,false);
                holder = new ViewHolder();
                holder.image = view.findViewById(R.id.iv_tutor);
                view.setTag(holder);
            }else{
                holder = (ViewHolder) view.getTag();
            }
            holder.image.setImageDrawable(getResources().getDrawable(tutorImages[i]));
            return view;
        }

        class ViewHolder{
            ImageView image;
        }
    }
}
