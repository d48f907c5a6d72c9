/*
 * Builds the menu grid on the "我的" page from built-in entries and optional server-supplied
 * entries, all stored as UpdateInfo. The fields are reused for other purposes: versionCode holds
 * an icon resource id, url holds the title, md5 holds an encoded image address, and savePath holds
 * an encoded link. Built-in taps report the icon id to MenuClickListener. Entries with a savePath
 * open that link instead. setItems places remote entries at the front and pads the list to a
 * multiple of three.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.UpdateInfo;
import com.lormevio.accounting.tinker.app.AppConfig;
import com.lormevio.accounting.util.AppUtils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * 我的页面菜单
 */

public class MineMenuAdapter extends RecyclerView.Adapter<MineMenuAdapter.MenuViewHolder> {

    private final MenuClickListener listener;
    private List<UpdateInfo> items;

    /**
     * Parallel to titles: entry i pairs icons[i] with titles[i], and the icon id is what
     * onMenuClick later receives.
     */
    private int[] icons = new int[]{R.drawable.ic_tixing_mine, R.drawable.ic_pifu, R.drawable.ic_zhouqi_mine,R.drawable.ic_daochu,
            R.drawable.ic_share, R.drawable.ic_fankui, R.drawable.ic_haoping, R.drawable.ic_shezhi};
    /**
     * Remote entries from the last setItems call, kept so the next call can remove them before
     * adding the new ones.
     */
    private List<UpdateInfo> previousItems;
    private String[] titles = new String[]{"提醒","主题皮肤","周期记账","数据导出","分享APP", "建议与咨询","给个好评","设置"};
    private boolean showFeedback = false;
    private Context context;
    private boolean showTheme = false;

    public int getTitleCount(){
        return titles.length;
    }

    /**
     * Finds the feedback row by its title and redraws only that row so its new-message dot
     * reflects the flag.
     */
    public void setShowFeedback(boolean showFeedback){
        this.showFeedback = showFeedback;
        if (items != null){
            for (int i=0;i<items.size();i++) {
                if ("建议与咨询".equals(items.get(i).getUrl())){
                    notifyItemChanged(i);
                    break;
                }
            }
        }
    }

    public void setShowTheme(boolean showTheme){
        this.showTheme = showTheme;
        if (items != null){
            for (int i=0;i<items.size();i++) {
                if ("主题皮肤".equals(items.get(i).getUrl())){
                    notifyItemChanged(i);
                    break;
                }
            }
        }
    }

    public interface MenuClickListener {
        void onMenuClick(int drawable);
    }

    public MineMenuAdapter(Context context, MenuClickListener listener) {
        this.listener = listener;
        this.context = context;
        // Creates one built-in entry per icon. The "分享APP" entry is left out when sharing is
        // disabled in AppConfig, so items can hold one fewer entry than titles.
        if (items == null) {
            items = new ArrayList<>();
        }
        for (int i = 0; i < icons.length; i++) {
            if ("分享APP".equals(titles[i]) && !AppConfig.shareEnabled){
                continue;
            }
            UpdateInfo info = new UpdateInfo();
            info.setVersionCode(icons[i]);
            info.setUrl(titles[i]);
            items.add(info);
        }
    }

    @Override
    public MenuViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.recyclerview_item_mine_menu, parent, false);
        return new MenuViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MenuViewHolder holder, final int position) {
        // The dot is reset first so a recycled holder does not carry it over. Only the feedback
        // and theme rows can turn it back on from their flags.
        holder.newMessageDot.setVisibility(View.GONE);
        if ("建议与咨询".equals(items.get(position).getUrl())){
            holder.feedbackQq.setVisibility(AppConfig.feedbackEnabled ? View.VISIBLE : View.GONE);
            holder.feedbackQq.setText("反馈群:123456789");
            holder.newMessageDot.setVisibility(showFeedback ? View.VISIBLE : View.GONE);
        }else {
            holder.feedbackQq.setVisibility(View.GONE);
        }
        if ("主题皮肤".equals(items.get(position).getUrl())){
            holder.newMessageDot.setVisibility(showTheme ? View.VISIBLE : View.GONE);
        }
        holder.name.setText(items.get(position).getUrl());
        // A non-empty md5 is decoded and loaded by Picasso as the icon. Built-in entries have
        // none, so they use the resource id kept in versionCode.
        if (!TextUtils.isEmpty(items.get(position).getMd5())) {
            Picasso.with(context).load(
                    Uri.decode(AppUtils.decodeUrl(items.get(position).getMd5())))
                    .into(holder.icon);
        } else {
            holder.icon.setImageResource(items.get(position).getVersionCode());
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A non-null savePath makes the row a link opened with versionName as its title.
                // Otherwise the row's icon id goes to the listener.
                if(items.get(position).getSavePath()!=null){
                    AppUtils.openUrl(context,
                            items.get(position).getVersionName(),
                            AppUtils.decodeUrl(items.get(position).getSavePath()));
                }else{
                    listener.onMenuClick(items.get(position).getVersionCode());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Synchronized on the adapter. For example, 8 built-in entries plus 2 remote entries make 10;
     * 10 % 3 is 1, so 2 blank UpdateInfo placeholders are appended to make 12.
     */
    public void setItems(List<UpdateInfo> items) {
        synchronized (this) {
            if (previousItems != null) {
                this.items.removeAll(previousItems);
            }
            previousItems = items;
            this.items.addAll(0,items);
            //不够三个部分填充空的占位项
            int mod = this.items.size() % 3;
            if (mod != 0) {
                for (int i = 0,count = 3 - mod;i<count; i++) {
                    this.items.add(new UpdateInfo());
                }
            }
            notifyDataSetChanged();
        }
    }

    public class MenuViewHolder extends RecyclerView.ViewHolder {
        private ImageView icon;
        private TextView name;
        private TextView feedbackQq;
        private View newMessageDot;

        public MenuViewHolder(View itemView) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(R.id.mine_menu_icon);
            name = (TextView) itemView.findViewById(R.id.mine_menu_name);
            feedbackQq = (TextView) itemView.findViewById(R.id.tv_fankui_qq);
            newMessageDot = itemView.findViewById(R.id.new_message_dot);
        }
    }
}
