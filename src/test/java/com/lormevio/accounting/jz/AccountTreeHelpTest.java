/*
 * Opens the tree help screen from the user centre's tree rank and checks its two grids and its
 * guide text.
 */
package com.lormevio.accounting.jz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.GridView;
import android.widget.TextView;

import com.lormevio.accounting.AppHost;
import com.lormevio.accounting.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountTreeHelpTest {

    @Test
    public void treeRankInTheUserCentreOpensTheHelpWithTheNineRanksTheirDaysAndTheGuide() throws Exception {
        JZApp.getCurrentUser();
        UserCenterActivity centre = Robolectric.buildActivity(UserCenterActivity.class).setup().get();
        centre.findViewById(R.id.tree_rank).performClick();
        AccountTreeHelpActivity help = AppHost.openStarted();
        GridView pictures = (GridView) help.findViewById(R.id.account_tree_picture);
        GridView days = (GridView) help.findViewById(R.id.account_tree_rank);
        assertEquals(9, pictures.getAdapter().getCount());
        // The day grid must match the loginDay array and the picture grid the treeRank array; with
        // 9 asserted just above, treeRank is expected to hold nine entries.
        assertEquals(AppHost.app().getResources().getStringArray(R.array.loginDay).length, days.getAdapter().getCount());
        assertEquals(AppHost.app().getResources().getStringArray(R.array.treeRank).length, pictures.getAdapter().getCount());
        // Only a substring of the guide is checked: the text must contain 600天.
        assertTrue(((TextView) help.findViewById(R.id.tree_guide_detail)).getText().toString().contains("600天"));
    }
}
