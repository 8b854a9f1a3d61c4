package com.qq.sms;

import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for Tencent's QQ SMS billing SDK, which is not to be had here. It answers plain values
 * and bills nothing: sending goes through the phone's messaging, which decides whether a purchase
 * is paid. The fee mode is 0 unless a test sets it.
 */
public class QQSMS
{
    private static int feeMode = 0;
    private static final int CODE_COUNT = 3;

    public QQSMS(MIDlet midlet)
    {
    }

    /** For tests only: the game never calls it. */
    public static void setFeeMode(int mode)
    {
        feeMode = mode;
    }

    public int getFeeMode()
    {
        return feeMode;
    }

    /** The message for fee request n: {number, text}. */
    public String[] requestSMS(int n)
    {
        return new String[] { "1066000" + n, "QQ" + n };
    }

    public String getChannelFirst()
    {
        return "C1";
    }

    public String getChannelSecond()
    {
        return "C2";
    }

    public String getInterChannel()
    {
        return "IC";
    }

    public String getQQ()
    {
        return "0";
    }

    public String getTerm()
    {
        return "T";
    }

    public int getDoCodesLength()
    {
        return CODE_COUNT;
    }

    /** The message for fee code n: {text, number}. */
    public String[] getDoFeeCode(int n, int length)
    {
        return new String[] { "DO" + n, "1066100" + n };
    }
}
