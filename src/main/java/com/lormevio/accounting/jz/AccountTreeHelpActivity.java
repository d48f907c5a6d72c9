/*
 * Shows a fixed help page for the account tree. After the base activity's setup, the layout is
 * inflated and the toolbar becomes the action bar. Then two grids get their adapters and a text
 * view receives the guide text. Skinning is turned off for both the page and its toolbar.
 */
package com.lormevio.accounting.jz;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.LoginDayAdapter;
import com.lormevio.accounting.adapter.TreeRankAdapter;
import com.lormevio.accounting.adapter.ViewFinder;
import com.lormevio.accounting.ui.TreeGridView;

public class AccountTreeHelpActivity extends BaseActivity {
    private View treeHelpDetail;
    /**
     * Fixed guide text for the guide view; the doubled newlines leave a blank line between
     * numbered paragraphs.
     */
    String guideText = "1、每天摇一摇签到，就能给树浇水，每天限浇水1次，坚持助种子成功升级吧。\n\n" +
            "2、记账树的成长依据您累计登录客户端的天数而定，系统会自动为您累计，天数越多，树的等级越高。\n\n" +
            "3、时间累计以您实际打开客户端的天数为准；如第1天和第3天登录了客户端，第2天中断，则合计登录天数为2天。\n\n" +
            "4、若您已累计登录达600天以上,即可获得一棵皇冠树。\n\n" +
            "5、温馨提示：仅需您当天登录客户端，即可自动累计天数升级。" +
            "本活动限APP版本号为1.2.0以上用户方可参与。\n\n" +
            "6、活动最终解释归本司所有，如有任何疑问请致电400-123-4567 （工作日：9:00-18:00）。";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_tree_help);
        applyToolbarSkin();
    }

    @Override
    protected boolean isSkinEnabled() {
        return false;
    }

    @Override
    protected boolean isToolbarSkinEnabled() {
        return false;
    }

    /**
     * Sets up the whole page, not just the toolbar. It must run after setContentView, because
     * every lookup searches the inflated layout.
     */
    private void applyToolbarSkin() {
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        treeHelpDetail=findViewById(R.id.tree_help_detail);
      // The growing-way text is made focusable and requests focus, so it holds the initial focus
      // rather than either grid.
      TextView growingWay=  (TextView)ViewFinder.findCachedView(treeHelpDetail,R.id.tree_growing_way);
       growingWay.setFocusable(true);
       growingWay.setFocusableInTouchMode(true);
      growingWay.requestFocus();
        TreeGridView gridView=  (TreeGridView)ViewFinder.findCachedView(treeHelpDetail,R.id.account_tree_picture);
        gridView.setAdapter(new TreeRankAdapter(this));
        // The local variable is reused: the picture grid gets a TreeRankAdapter and the rank grid
        // a LoginDayAdapter.
        gridView=  (TreeGridView)ViewFinder.findCachedView(treeHelpDetail,R.id.account_tree_rank);
        gridView.setAdapter(new LoginDayAdapter(this));
        TextView guideDetail=    (TextView)ViewFinder.findCachedView(treeHelpDetail,R.id.tree_guide_detail);
        guideDetail.setText(guideText);
    }

}
