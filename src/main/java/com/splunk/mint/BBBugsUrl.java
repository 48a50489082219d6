/*
 * Holds the single endpoint address that bug reports are sent to.
 */
package com.splunk.mint;

public class BBBugsUrl {
    public static final String bbBugsUrl="http://bugs.crashreport.example:8081/1.0/report";
}
