/*
 * On construction, fills ChargePage's static labels and messages from application properties and a
 * QQSMS instance. The first startApp then creates and shows a single Assets screen, and destroyApp
 * releases it.
 */
package zaldalia;

import com.qq.sms.QQSMS;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.Assets;
import unnamed.ChargePage;

public class CMIDlet extends MIDlet
{
    public static Assets gameScreen;
    public static CMIDlet midlet;
    
    public CMIDlet() {
        super();
        midlet = this;
        ChargePage.unusedList = new String[5];
        ChargePage.unusedList[0] = this.getAppProperty("Tj1Url");
        ChargePage.unusedList[1] = this.getAppProperty("Tj1Ur2");
        ChargePage.unusedList[2] = this.getAppProperty("Tj1Ur3");
        ChargePage.unusedList[3] = this.getAppProperty("Tj1Ur4");
        ChargePage.unusedList[4] = this.getAppProperty("Tj1Ur5");
        ChargePage.labelName = this.getAppProperty("tc-cp-id");
        ChargePage.labelCount = this.getAppProperty("tc-game-id");
        ChargePage.labelCurrency = "Z600";
        QQSMS qqsms = new QQSMS(this);
        this.getAppProperty("GameCenterName");
        this.getAppProperty("GameCenterUrl");
        // In fee mode 1, each fee code's message pair is loaded in place of the SMS and channel
        // labels.
        ChargePage.debugMode = qqsms.getFeeMode() == 1;
        if (!ChargePage.debugMode) {
            // requestSMS(1) and requestSMS(2) each return a pair whose two strings fill two
            // labels.
            String[] strings = qqsms.requestSMS(1);
            ChargePage.labelSending = strings[0];
            ChargePage.labelSend = strings[1];
            strings = qqsms.requestSMS(2);
            ChargePage.labelFailed = strings[0];
            ChargePage.labelSent = strings[1];
            ChargePage.labelTitle = qqsms.getChannelFirst();
            ChargePage.labelPrefix = qqsms.getChannelSecond();
            ChargePage.labelSuffix = qqsms.getInterChannel();
            ChargePage.labelNote = qqsms.getQQ();
            ChargePage.labelUnit = qqsms.getTerm();
        } else {
            int codeCount = qqsms.getDoCodesLength();
            ChargePage.messages = new String[codeCount];
            ChargePage.messageDetails = new String[codeCount];
            for (int index = 0; index < codeCount; index++) {
                // Codes are fetched by 1-based index, so array slot 0 holds code 1.
                String[] strings = qqsms.getDoFeeCode(index + 1, 8);
                ChargePage.messages[index] = strings[0];
                ChargePage.messageDetails[index] = strings[1];
            }
        }
    }
    
    public void startApp() {
        // The null check keeps a resume after pauseApp from building a second screen.
        if (gameScreen == null) {
            gameScreen = new Assets();
            Display.getDisplay(midlet).setCurrent(gameScreen);
        }
    }
    
    public void pauseApp() {
        /* empty */
    }
    
    public void destroyApp(boolean bool) {
        Assets.release();
        gameScreen = null;
    }
}
