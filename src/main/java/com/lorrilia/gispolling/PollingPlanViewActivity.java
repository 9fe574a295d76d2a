/*
 * Loads one plan by id, fills a PollingPlanViewPop with it and uses that view as the whole screen,
 * wiring its create button to the task creation screen.
 */
package com.lorrilia.gispolling;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.syvatec.dao.PollingDao;

import org.dalnono.leas.entity.PollingPlan;

/**
 * 计划详情: the plan whose row id comes under "tb_polling_plan", shown by PollingPlanViewPop; its
 * create button opens PollingTaskCreateActivity with the plan under "tb_polling_plan".
 */
public class PollingPlanViewActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // -1 is used when the extra is missing, and whatever the lookup returns goes to the view
        // unchecked.
        final PollingPlan plan = PollingDao.findPollingPlanById(getIntent().getLongExtra("tb_polling_plan", -1));
        PollingPlanViewPop view = new PollingPlanViewPop(this);
        view.setViewContent(plan);
        view.createTask.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PollingPlanViewActivity.this, PollingTaskCreateActivity.class);
                // The plan object itself travels in the Intent, which the compiler only allows for
                // a Serializable or Parcelable type.
                intent.putExtra("tb_polling_plan", plan);
                startActivity(intent);
            }
        });
        setContentView(view);
    }
}
