// Stand-in for Twitter Kit's timeline adapter (not served): a RecyclerView adapter holding no tweets; no network.
package com.twitter.sdk.android.tweetui;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

public class TweetTimelineRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    @Override
    public int getItemCount() {
        // Always zero here, while Twitter Kit's adapter counts the tweets its timeline has loaded.
        return 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RecyclerView.ViewHolder(new View(parent.getContext())) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    }

    public static class Builder {
        public Builder(Context context) {
        }

        public void setTimeline(UserTimeline timeline) {
        }

        public void setViewStyle(int styleResId) {
        }

        public TweetTimelineRecyclerViewAdapter build() {
            return new TweetTimelineRecyclerViewAdapter();
        }
    }
}
