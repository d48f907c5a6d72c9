package com.lormevio.accounting.jz;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lormevio.accounting.R;

/**
 * 首次启动的引导页，点击"开始"后交给StartActivity的监听进入主界面
 */
public class IntroFragment extends BaseFragment implements View.OnClickListener {

    private View.OnClickListener onStartListener;

    public void setOnStartListener(View.OnClickListener listener) {
        this.onStartListener = listener;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_intro, container, false);
        rootView.findViewById(R.id.intro_start).setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onClick(View v) {
        // The listener is usually set right after the transaction is committed, before the view
        // exists, so it is read at click time.
        if (onStartListener != null) {
            onStartListener.onClick(v);
        }
    }
}
