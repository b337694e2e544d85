/*
 * Shows a list of topics as cards, each with its title and number, and opens TopicDetail for the
 * tapped topic. onBindViewHolder fills a card from the TopicGetSet at that position and attaches a
 * click handler. The handler passes the page, title and topic number on as intent extras.
 */
package welvirex.theeasylearn.com.onlineearn;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class TopicAdapter extends RecyclerView.Adapter<TopicAdapter.MyViewHolder> {

    private Context mContext;
    /**
     * The caller's list is kept as given; binding and getItemCount read it directly.
     */
    private List<TopicGetSet> topicList;
    DataStorage storage;

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView title, topicno;
        public ImageView overflow;
        public LinearLayout lay_data;

        public MyViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.lbltitle);
            topicno = view.findViewById(R.id.lbltopicno);
            lay_data = view.findViewById(R.id.lay_data);
        }
    }


    public TopicAdapter(Context mContext, List<TopicGetSet> topicList) {
        this.mContext = mContext;
        this.topicList = topicList;
        storage = new DataStorage("welvirex", mContext);
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.topic_card, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {
        final TopicGetSet CurrentTopic = topicList.get(position);
        holder.title.setText(CurrentTopic.getTitle());
        // Concatenation turns the topic number into text for the label.
        holder.topicno.setText(CurrentTopic.getTopicno() + "");
        holder.lay_data.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Intent intent = new Intent(mContext, TopicDetail.class);
                // With CLEAR_TOP, if a TopicDetail is already in the task, the activities above it
                // are cleared.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                intent.putExtra("EXIT", true);
                intent.putExtra("pageurl", CurrentTopic.getPageurl());
                intent.putExtra("title", CurrentTopic.getTitle());
                // Sent as text because TopicDetail reads it with getString for the favourites
                // request.
                intent.putExtra("topicno", CurrentTopic.getTopicno() + "");

                mContext.startActivity(intent);
            }
        });

    }

    @Override
    public int getItemCount() {
        return topicList.size();
    }
}
