/*
 * Carries a call outcome: a success flag, false by default, and a failure message.
 */
package com.lorrilia.gispolling.core;

public class SoapParameter {
    public boolean result=false;
    public String  failureMsg="";
}
