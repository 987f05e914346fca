/*
 * Shows a list of frequently asked questions, each row pairing questions[i] with answers[i] from
 * two string-array resources. onCreate loads both arrays before attaching FaqAdapter, which reads
 * them directly, and the back title closes the screen.
 */
package ringtone.maker.modules.setting;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import mp3.cutter.ringtone.maker.mp3.R;

import ringtone.maker.modules.BasePermissionActivity;

public class FaqActivity extends BasePermissionActivity implements View.OnClickListener {
    /**
     * Parallel to answers: entry i of each belongs to the same row, and the row count comes from
     * this array.
     */
    private String[] questions;
    private String[] answers;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_title:
                finish();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faq);
        // Both arrays must be loaded before the adapter is attached, because getCount and getView
        // read them.
        answers = getResources().getStringArray(R.array.faq_answer);
        questions = getResources().getStringArray(R.array.faq_question);
        ((ListView) findViewById(R.id.lv_faq)).setAdapter(new FaqAdapter());
        findViewById(R.id.back_title).setOnClickListener(this);
    }

    class FaqAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Counts questions only, so answers needs at least as many entries, or getView throws
            // ArrayIndexOutOfBoundsException on the extra rows.
            return questions.length;
        }

        @Override
        public Object getItem(int position) {
            return questions[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder vh;
            // A recycled row already holds its ViewHolder in its tag, so the view lookups run only
            // when a row is first inflated.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.item_faq, parent, false);
                vh = new ViewHolder();
                vh.questionText = convertView.findViewById(R.id.tv_question);
                vh.answerText = convertView.findViewById(R.id.tv_answer);
                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }
            vh.questionText.setText(questions[position]);
            vh.answerText.setText(answers[position]);
            return convertView;
        }

        class ViewHolder {
            TextView questionText;
            TextView answerText;
        }
    }
}
