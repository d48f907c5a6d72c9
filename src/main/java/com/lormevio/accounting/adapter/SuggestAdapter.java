/*
 * Shows a list that mixes three kinds of SuggestData: calendar items, client items and server
 * items. replaceItems copies a set into the list, and getItemViewType maps each item's class to 0,
 * 1 or 2. onCreateViewHolder and onBindViewHolder use that number to pick a layout and to cast the
 * item back to its class. Client items also show the current user's avatar, loaded with Picasso.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.SuggestCalendarData;
import com.lormevio.accounting.data.SuggestClientData;
import com.lormevio.accounting.data.SuggestData;
import com.lormevio.accounting.data.SuggestServerData;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.util.ImageTransforms;
import com.lormevio.accounting.util.ServerConfig;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class SuggestAdapter extends RecyclerView.Adapter<SuggestAdapter.SuggestViewHolder> {

    private final Context context;
    private List<SuggestData> suggestItems = new ArrayList<>();

    public SuggestAdapter(Context context) {
        this.context = context;
    }


    /**
     * Rows follow the set's iteration order, so a stable order needs a Set that keeps one, such as
     * LinkedHashSet or TreeSet.
     */
    public void replaceItems(Set<SuggestData> items) {
        suggestItems.clear();
        for (SuggestData item : items) {
            suggestItems.add(item);
        }
        notifyDataSetChanged();
    }

    @Override
    public SuggestViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = null;
        switch (viewType) {
            case 0:
                view = LayoutInflater.from(context).inflate(R.layout.item_suggest_calendar, parent, false);
                break;
            case 1:
                view = LayoutInflater.from(context).inflate(R.layout.item_suggest_client, parent, false);
                break;
            case 2:
                view = LayoutInflater.from(context).inflate(R.layout.item_suggest_server, parent, false);
                break;
        }
        return new SuggestViewHolder(view);
    }

    @Override
    public void onBindViewHolder(SuggestViewHolder holder, int position) {
        // The holder's view type comes from getItemViewType for this position, so each cast
        // targets the class that produced that type.
        switch (holder.getItemViewType()) {
            case 0:
                SuggestCalendarData calendarData = (SuggestCalendarData) suggestItems.get(position);
                holder.calendarText.setText(calendarData.getStrDate());
                break;
            case 1:
                SuggestClientData clientData = (SuggestClientData) suggestItems.get(position);
                holder.contentText.setText(clientData.getContent());
                loadAvatar(holder.userHead);
                break;
            case 2:
                SuggestServerData serverData = (SuggestServerData) suggestItems.get(position);
                holder.contentText.setText(serverData.getContent());
                break;

        }
    }

    /**
     * A user with no icon gets the default drawable. Otherwise the icon is loaded circle-cropped
     * and sized to fit the view, with the same drawable as a placeholder.
     */
    private void loadAvatar(final JZImageView head) {
        User user = JZApp.getCurrentUser();
        if (TextUtils.isEmpty(user.getIcon())) {
            head.setImageResource(R.drawable.ic_touxiang);
        } else {
            String imgUrl = user.getIcon();
            // Any value starting with "http", https included, is used as is. Other values are
            // taken as server paths, so "/a.png" becomes the server URL followed by "/a.png".
            if (!imgUrl.startsWith("http")) {
                imgUrl = ServerConfig.getServerUrl() + imgUrl;
            }
            // The callback holds the view only weakly, so a pending load does not keep a discarded
            // view alive. The white stroke is set only if the view still exists.
            final WeakReference<JZImageView> weakView = new WeakReference<>(head);
            Picasso.with(context).load(Uri.parse(imgUrl)).placeholder(R.drawable.ic_touxiang).transform(new ImageTransforms.CircleTransform())
                    .fit().into(head, new Callback() {
                @Override
                public void onSuccess() {
                    if (weakView.get() != null) {
                        weakView.get().setStroke(Color.WHITE);
                    }
                }

                @Override
                public void onError() {
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return suggestItems.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Classes are tested in this order. Any other SuggestData gets -1, which has no case in
        // onCreateViewHolder.
        if (suggestItems.get(position) instanceof SuggestCalendarData) {
            return 0;
        } else if (suggestItems.get(position) instanceof SuggestClientData) {
            return 1;
        } else if (suggestItems.get(position) instanceof SuggestServerData) {
            return 2;
        }
        return -1;
    }


    public class SuggestViewHolder extends RecyclerView.ViewHolder {
        private TextView calendarText;
        private TextView contentText;
        private JZImageView userHead;

        public SuggestViewHolder(View itemView) {
            super(itemView);
            calendarText = (TextView) itemView.findViewById(R.id.tv_calendar);
            contentText = (TextView) itemView.findViewById(R.id.content);
            userHead= (JZImageView) itemView.findViewById(R.id.user_head);

        }

    }
}
