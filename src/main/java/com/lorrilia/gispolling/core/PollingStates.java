/*
 * Maps polling task states to fixed integer codes and back, and to Chinese display labels for the
 * UI. valueOf(int) turns a stored code into a constant, getValue gives the code to store, and
 * toDisString gives the label to show.
 */
package com.lorrilia.gispolling.core;

public enum PollingStates {
    NotExecute(0),
    Executing(1),
    Paused(2),
    CompleteUnReport(3),
    Reported(4),
    Reporting(5);

    private int value;

    PollingStates(int value) {
        this.value = value;
    }

    public int getValue(){
        return value;
    }
    /**
     * Codes outside 0 to 5 fall back to NotExecute rather than throwing, so an unknown stored code
     * reads as not started.
     */
    public static PollingStates valueOf(int value)
    {
        PollingStates pollingStates=NotExecute;
        switch (value)
        {
            case 0:
                pollingStates=PollingStates.NotExecute;
                break;
            case 1:
                pollingStates=PollingStates.Executing;
                break;
            case 2:
                pollingStates=PollingStates.Paused;
                break;
            case 3:
                pollingStates=PollingStates.CompleteUnReport;
                break;
            case 4:
                pollingStates=PollingStates.Reported;
                break;
            case 5:
                pollingStates=PollingStates.Reporting;
                break;
        }
        return pollingStates;
    }


    /**
     * Every constant has a case here; the empty default would only remain if a constant were added
     * without one.
     */
    public String toDisString() {
        String ret="";
        switch (this) {
            case NotExecute:
                ret = "未执行";
                break;
            case Executing:
                ret =  "执行中";
                break;
            case Paused:
                ret =  "已暂停";
                break;
            case CompleteUnReport:
                ret =  "已完成";
                break;
            case Reported:
                ret =  "已上报";
                break;
            case Reporting:
                ret =  "上报中";
                break;
        }
        return ret;

    }
}
