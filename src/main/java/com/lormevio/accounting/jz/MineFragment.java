/*
 * Shows the "我的" tab: a header with the current user's name and avatar, and a menu grid three
 * columns wide. The header is drawn once when the view is created and again whenever a
 * UserChangedEvent or CurrentUserChangedEvent arrives on the event bus. Tapping the header opens
 * the user center or the login screen, depending on whether the user is registered.
 * MineMenuAdapter reports each menu tap as the item's drawable id, and onMenuClick switches on
 * that id to open a screen, the share dialog or the app-store page.
 */
package com.lormevio.accounting.jz;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.MineMenuAdapter;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.dialog.ShareHelper;
import com.lormevio.accounting.event.UserChangedEvent;
import com.lormevio.accounting.event.CurrentUserChangedEvent;
import com.lormevio.accounting.util.ImageUtil;
import com.lormevio.accounting.util.UrlConfig;
import com.squareup.picasso.Picasso;

import rx.functions.Action1;

/**
 * "我的"页：用户头部和菜单，菜单项打开各自的页面
 */
public class MineFragment extends BaseFragment implements View.OnClickListener, MineMenuAdapter.MenuClickListener {

    /**
     * Kept so showUser can find the header views; it is null until onCreateView runs.
     */
    private View rootView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_mine, container, false);
        rootView.findViewById(R.id.mine_header).setOnClickListener(this);
        RecyclerView menu = (RecyclerView) rootView.findViewById(R.id.mine_menu);
        menu.setLayoutManager(new GridLayoutManager(getContext(), 3));
        menu.setAdapter(new MineMenuAdapter(getContext(), this));
        // Drawn once here, then redrawn by the bus subscription below whenever the user changes.
        showUser(JZApp.getCurrentUser());
        addSubscription(JZApp.getEBus().toObservable().subscribe(new Action1<Object>() {
            @Override
            public void call(Object o) {
                // Other events on the shared bus are ignored.
                if (o instanceof UserChangedEvent || o instanceof CurrentUserChangedEvent) {
                    showUser(JZApp.getCurrentUser());
                }
            }
        }));
        return rootView;
    }

    private void showUser(User user) {
        // A call before the view exists, or without a user, leaves the header as it is.
        if (rootView == null || user == null) {
            return;
        }
        TextView name = (TextView) rootView.findViewById(R.id.mine_name);
        ImageView avatar = (ImageView) rootView.findViewById(R.id.mine_avatar);
        // An unregistered user sees the login prompt; a registered one sees the real name, or the
        // mobile number when no real name is set.
        if (!user.isUserRegistered()) {
            name.setText("登录/注册");
        } else if (!TextUtils.isEmpty(user.getRealName())) {
            name.setText(user.getRealName());
        } else {
            name.setText(user.getMobileNo());
        }
        if (TextUtils.isEmpty(user.getIcon())) {
            avatar.setImageResource(R.drawable.ic_touxiang);
        } else {
            String icon = user.getIcon();
            // A relative icon path gets the image URL prefix; a value that starts with "http",
            // including "https", is used as it is.
            if (!icon.startsWith("http")) {
                icon = UrlConfig.getImageUrlPrefix() + icon;
            }
            // The default avatar shows while the image loads, and the image is transformed and
            // fitted to the view's size.
            Picasso.with(getContext()).load(Uri.parse(icon)).placeholder(R.drawable.ic_touxiang)
                    .transform(new ImageUtil.IconTransformation()).fit().into(avatar);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.mine_header:
                // Registered users go to the user center, others to the login screen in login mode
                // with no phone number.
                if (JZApp.getCurrentUser().isUserRegistered()) {
                    startActivity(new Intent(getContext(), UserCenterActivity.class));
                } else {
                    startActivity(LoginActivity.createIntent(getContext(), null, false, LoginActivity.PARAM_TYPE_LOGIN));
                }
                break;
        }
    }

    @Override
    public void onMenuClick(int drawable) {
        // The case values must match the drawables MineMenuAdapter passes back; an unknown id does
        // nothing.
        switch (drawable) {
            case R.drawable.ic_tixing_mine:
                startActivity(new Intent(getContext(), RemindActivity.class));
                break;
            case R.drawable.ic_pifu:
                startActivity(new Intent(getContext(), SkinListActivity.class));
                break;
            case R.drawable.ic_zhouqi_mine:
                startActivity(new Intent(getContext(), AutoAccountActivity.class));
                break;
            case R.drawable.ic_daochu:
                startActivity(new Intent(getContext(), DataExportActivity.class));
                break;
            case R.drawable.ic_share:
                new ShareHelper(getActivity(), getString(R.string.app_name), getString(R.string.mine_share_content),
                        getString(R.string.mine_share_url)).show(getActivity());
                break;
            case R.drawable.ic_fankui:
                startActivity(new Intent(getContext(), SuggestActivity.class));
                break;
            case R.drawable.ic_haoping:
                try {
                    // Opens the store page for this package; with no app able to handle market
                    // links, a toast is shown instead.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getContext().getPackageName())));
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(getContext(), "没有找到应用市场", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.drawable.ic_shezhi:
                startActivity(new Intent(getContext(), SetupMoreActivity.class));
                break;
        }
    }
}
