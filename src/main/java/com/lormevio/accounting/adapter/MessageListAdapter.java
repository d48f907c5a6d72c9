/*
 * Lists announcements and opens a tapped one in WebActivity. Titles of announcements already
 * opened are drawn in the secondary text color. Opened ids are kept as a comma-separated list in a
 * file under the app cache directory: cacheClickedId appends to it on each tap, and loadClickedIds
 * reads it back into clickedIds. Incoming announcements are merged into a set to drop duplicates
 * and then copied to the list the adapter displays.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.MessageData;
import com.lormevio.accounting.jz.WebActivity;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.Analytics;
import com.lormevio.accounting.util.Logger;
import com.skin.loader.SkinResources;
import com.skin.loader.SkinManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MessageListAdapter extends RecyclerView.Adapter {

    /**
     * Every announcement received so far, with duplicates removed by Announcement's own equality.
     */
    private Set<MessageData.Announcement> messages = new HashSet<>();
    /**
     * Snapshot of messages that backs positions and getItemCount. Its order is the set's iteration
     * order, not the order messages arrived in.
     */
    private List<MessageData.Announcement> visibleMessages = new ArrayList<>(0);
    /**
     * Ids (as strings) of announcements already opened, filled from the cache file by
     * loadClickedIds.
     */
    private List<String> clickedIds = new ArrayList<>();

    private Context context;
    private SkinResources skinResources = SkinManager.getInstance().getResources();

    public MessageListAdapter(Context context) {
        this.context = context;
    }


    /**
     * A null list is ignored. Otherwise the new entries are merged, the visible list is rebuilt
     * and the whole list is redrawn.
     */
    public void addMessages(List<MessageData.Announcement> messageList) {
        if (messageList != null) {
            messages.addAll(messageList);
            visibleMessages = new ArrayList<>(messages);
            notifyDataSetChanged();
        }
    }

    public MessageViewHolder buildViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.view_message_list_item, parent, false);
        return new MessageViewHolder(view);
    }

    public void bindMessage(MessageViewHolder holder, int position) {
        final MessageData.Announcement announcement = visibleMessages.get(position);
        holder.title.setText(announcement.getAnnouncementTitle());
        holder.content.setText(announcement.getAnnouncementContent());
        holder.date.setText(announcement.getAnnouncementDate());
        // Unopened announcements get the primary title color and opened ones the secondary color.
        // In either case a skin value of -1 falls back to the app's own color resource.
        if (!clickedIds.contains(String.valueOf(announcement.getAid()))) {
            int color = skinResources.getColor("skin_color_text_primary");
            if (color == -1) {
                color = ContextCompat.getColor(context, R.color.skin_color_text_primary);
            }
            holder.title.setTextColor(color);
        } else {
            int color = skinResources.getColor("skin_color_text_second");
            if (color == -1) {
                color = ContextCompat.getColor(context, R.color.skin_color_text_second);
            }
            holder.title.setTextColor(color);
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, WebActivity.class);
                intent.putExtra("WEBPAGE_URL", announcement.getAnnouncementUrl());
                intent.putExtra("WEBPAGE_TITLE", announcement.getAnnouncementTitle());
                intent.putExtra("WEBPAGE_CONTENT", announcement.getAnnouncementContent());
                intent.putExtra("WEBPAGE_SHARE", true);
                context.startActivity(intent);
                // Only the cache file is updated here, not clickedIds, so the title color changes
                // only after loadClickedIds runs again and the row is rebound.
                cacheClickedId(String.valueOf(announcement.getAid()));
                Analytics.onEvent(context, "message_click", "点击公告");
            }
        });
    }

    /**
     * Reads the whole file, joins its lines, and appends the id plus a trailing comma if the id is
     * not already present, then rewrites the file. For example, "12,15," with id 20 becomes
     * "12,15,20,"; String.split drops the trailing empty piece, so the check still works. Errors
     * are logged and not rethrown.
     */
    private void cacheClickedId(String aid) {
        BufferedReader br = null;
        BufferedWriter wr = null;
        try {
            File directory = new File(context.getCacheDir().getAbsolutePath() + File.separator + "messageCache");
            directory.mkdirs();
            File cachePath = new File(directory.getAbsolutePath() + File.separator + "message_clicked.txt");
            if (!cachePath.exists()) {
                cachePath.createNewFile();
            }
            br = new BufferedReader(new FileReader(cachePath));
            StringBuilder clickedPos = new StringBuilder();
            String line = br.readLine();
            while (line != null) {
                clickedPos.append(line);
                line = br.readLine();
            }
            List<String> current = Arrays.asList(clickedPos.toString().split(","));
            if (!current.contains(aid)) {
                clickedPos.append(aid);
                clickedPos.append(",");
            }
            wr = new BufferedWriter(new FileWriter(cachePath));
            wr.write(clickedPos.toString());
            wr.flush();
        } catch (Exception e) {
            new Logger().error("cacheClickedPos failed->", e);
        } finally {
            AppUtils.closeQuietly(br);
            AppUtils.closeQuietly(wr);
        }
    }

    /**
     * When the file does not exist, clickedIds stays as it was. Otherwise it is replaced by the
     * fixed-size list produced by splitting the file's contents on commas.
     */
    public void loadClickedIds() {
        BufferedReader br = null;
        try {
            File cachePath = new File(context.getCacheDir().getAbsolutePath() + File.separator + "messageCache"
                    + File.separator + "message_clicked.txt");
            if (!cachePath.exists()) {
                return;
            }
            br = new BufferedReader(new FileReader(cachePath));
            StringBuilder clickedPos = new StringBuilder();
            String line = br.readLine();
            while (line != null) {
                clickedPos.append(line);
                line = br.readLine();
            }
            clickedIds = Arrays.asList(clickedPos.toString().split(","));
        } catch (Exception e) {
            new Logger().error("setClickedPos failed->", e);
        } finally {
            AppUtils.closeQuietly(br);
        }
    }

    @Override
    public int getItemCount() {
        return visibleMessages.size();
    }

    @Override
    public MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return buildViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindMessage((MessageViewHolder) holder, position);
    }

    static class MessageViewHolder extends RecyclerView.ViewHolder {
        public TextView title;
        public TextView content;
        public TextView date;

        public MessageViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.title);
            content = (TextView) itemView.findViewById(R.id.content);
            date = (TextView) itemView.findViewById(R.id.date);
        }
    }
}
