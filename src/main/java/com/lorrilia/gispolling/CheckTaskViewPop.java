/*
 * Detail view for one CheckTask, shown inside CheckTaskListPop after a task row is tapped.
 * setContent must be called before its button can work, because it fills the labels and stores the
 * task that the button handler uses. The button creates and saves a new CheckTaskExecution for
 * that task, copying project and data-source fields from the task and operator details from the
 * current passport, then opens CheckTaskExecutionPoint with the new row's id.
 */
package com.lorrilia.gispolling;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Date;
import java.util.List;

import org.dalnono.leas.entity.CheckTask;
import org.dalnono.leas.entity.CheckTaskExecution;
import org.dalnono.leas.entity.Passport;

public class CheckTaskViewPop extends LinearLayout implements View.OnClickListener{
    private GisApplication app = GisApplication.getCurrent();
    private TextView taskName;
    private TextView check_pro_name;
    private TextView check_times;
    private TextView check_task_enable;
    private Button btn_execution_create;
    /**
     * Holds a reference back to the list panel that opened this view; it is set by
     * CheckTaskListPop but not read inside this class.
     */
    private CheckTaskListPop checkTaskListPop;
    private CheckTask checkTask;

    public CheckTaskViewPop(Context context) {
        super(context);
        onCreate();
    }

    public CheckTaskViewPop(Context context, AttributeSet attrs) {
        super(context, attrs);
        onCreate();
    }

    public CheckTaskListPop getCheckTaskListPop() {
        return checkTaskListPop;
    }

    public void setCheckTaskListPop(CheckTaskListPop checkTaskListPop) {
        this.checkTaskListPop = checkTaskListPop;
    }


    private void onCreate() {
        inflate(getContext(), R.layout.check_task_view_pop, this);
        taskName =(TextView)findViewById(R.id.taskName);
        check_pro_name =(TextView)findViewById(R.id.check_pro_name);
        check_times =(TextView)findViewById(R.id.check_times);
        check_task_enable =(TextView)findViewById(R.id.check_task_enable);
        btn_execution_create =(Button)findViewById(R.id.btn_execution_create);
        btn_execution_create.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        if (v == btn_execution_create){
            Passport passport = app.getCurrentPassport();
            // The existing executions are counted only to number the new one.
            List<CheckTaskExecution> checkTaskExecutions = checkTask.getCheckTaskExecutions();
            CheckTaskExecution checkTaskExecution = new CheckTaskExecution();
            // The name is the project name plus a sequence number; with 2 executions already
            // stored, the new one is numbered 3.
            checkTaskExecution.setName(checkTask.getProName()+"第"+(checkTaskExecutions.size()+1)+"次调查任务");
            checkTaskExecution.setCheckTask(checkTask);
            checkTaskExecution.setProId(checkTask.getProId());
            checkTaskExecution.setOperator(passport.getmName());
            // Both the execution date and the changer field are set at creation time, to the
            // current time in milliseconds and the passport's user name.
            checkTaskExecution.setExectutionDate(new Date().getTime());
            checkTaskExecution.setChanger(passport.getmName());
            checkTaskExecution.setDataSource(checkTask.getDataSource());
            checkTaskExecution.setProperties(checkTask.getProProperties());
            // save() runs before the intent is built so that getId() returns the stored row's id,
            // which CheckTaskExecutionPoint receives under "taskExe".
            checkTaskExecution.save();

            Intent intent = new Intent();
            intent.setClass(getContext(), CheckTaskExecutionPoint.class);
            intent.putExtra("taskExe",checkTaskExecution.getId());
            app.getMainActivity().startActivity(intent);
        }

    }

    /**
     * Fills the labels from the given task and keeps it for onClick; the count label shows how
     * many executions the task has at this moment.
     */
    public  void setContent(CheckTask checkTask) {
        this.checkTask = checkTask;
        taskName.setText(checkTask.getName());
        check_pro_name.setText(checkTask.getProName());
        List<CheckTaskExecution> checkTaskExecutions = checkTask.getCheckTaskExecutions();
        check_times.setText(String.valueOf(checkTaskExecutions.size()));
        boolean status = checkTask.isEnable();
        // An enabled task is shown as still in progress, and a disabled one as finished.
        if(status){
            check_task_enable.setText("办理中");
        }else{
            check_task_enable.setText("已办结");
        }

    }

}
