/*
 * Shows the handbook screen with a white status bar and opens the full question list when its row
 * is tapped.
 */
package com.obroro.miya.controller.my;

import android.content.Intent;
import android.view.View;

import com.obroro.miya.R;
import com.obroro.miya.common.BaseBackActivity;
import com.obroro.miya.controller.callcenter.AllQuestionActivity_;
import com.obroro.miya.util.StatusUtil;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;

@EActivity(R.layout.activity_handbook)
public class HandbookActivity extends BaseBackActivity {


    @AfterViews
    void initUI() {
        StatusUtil.setStatus(this,"#FFFFFF",true);
    }

    @Override
    @Click(R.id.layout_allquestion)
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()){
            case R.id.layout_allquestion:
                // Each tap starts a new question-list activity, and this screen stays open beneath
                // it.
                startActivity(new Intent(HandbookActivity.this, AllQuestionActivity_.class));
                break;
        }
    }
}
