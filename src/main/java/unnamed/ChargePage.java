/*
 * Shows a text page built from loaded tables and sends a message through SmsSender when key code
 * 4096 is pressed, counting successful sends against a required count. loadData fills the static
 * tables, create builds a page for a 1-based index, and reset derives the required count from
 * total and price. update runs a four-state machine (0 prompt, 1 sending, 2 success, 3 failure),
 * where states 1 to 3 are set only by the StatusListener callbacks, and paint draws each state
 * after filling the text's tokens. save and load write and read the page's fields in one fixed
 * order.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class ChargePage implements StatusListener {
    private int index;
    /**
     * Read by update and paint; changed by reset, by update's retry path in state 2 and by the
     * three listener callbacks.
     */
    private byte state;
    /**
     * text is rebuilt on every paint from baseText, which keeps the template with its [send],
     * [total], [count] and [price] tokens.
     */
    private String text;
    private String baseText;
    private int width;
    private int height;
    /**
     * level and index are written into the outgoing message as two-digit, zero-padded numbers.
     */
    private int level;
    private int total;
    private int price;
    /**
     * count is how many successful sends are needed (total / price, set by reset); sent counts
     * successes reported through onSuccess.
     */
    private int count;
    private int sent;
    private static short priceTable[][][];
    private static String nameTable[][][];
    public static String unusedList[];
    public static String labelSend;
    public static String labelSending;
    public static String labelSent;
    public static String labelFailed;
    public static String messages[];
    public static String messageDetails[];
    public static String labelTitle;
    public static String labelPrefix;
    public static String labelSuffix;
    public static String labelUnit;
    public static String labelName;
    public static String labelCount;
    public static String labelCurrency;
    public static String labelNote;
    /**
     * When set, create makes price equal to total, so count becomes 1, and update sends the
     * prebuilt messages entries instead of the assembled text.
     */
    public static boolean debugMode;

    private ChargePage() {
    }

    /**
     * Returns to the prompt, clears the success count and recomputes count by integer division:
     * total 6 and price 2 give 3 sends, total 5 and price 2 give 2.
     */
    public final void reset() {
        state = 0;
        sent = 0;
        count = total / price;
    }

    /**
     * Called once per frame. Returns 0 while the page stays open, 20 when key code 8192 cancels
     * from the prompt, 18 once enough sends succeeded, and 19 after a failure is acknowledged.
     */
    public final int update() {
        switch (state) {
            case 0: {
                // Calling send only starts the request. The state moves on only through the
                // StatusListener callbacks registered with setListener.
                if (KeyState.isJustPressed(4096)) {
                    KeyState.reset();
                    SmsSender sender = new SmsSender();
                    sender.setListener(this);
                    if (!debugMode) {
                        // The body joins the label strings with single spaces and ends with the
                        // two-digit level, the two-digit index and labelCurrency again. For
                        // example, level 3 and index 12 end it with "03 12 " followed by
                        // labelCurrency. Whether price is 1 picks the first label and the second
                        // argument.
                        sender.send(
                                new StringBuffer()
                                        .append(this.price == 1 ? labelSend : labelSent)
                                        .append(" ")
                                        .append(labelName)
                                        .append(" ")
                                        .append(labelCount)
                                        .append(" ")
                                        .append(labelCurrency)
                                        .append(" ")
                                        .append(labelTitle)
                                        .append(" ")
                                        .append(labelPrefix)
                                        .append(" ")
                                        .append(labelSuffix)
                                        .append(" ")
                                        .append(labelUnit)
                                        .append(" ")
                                        .append(labelNote)
                                        .append(" ")
                                        .append(
                                                this.level < 10
                                                        ? (new StringBuffer()).append("0").append(String.valueOf(this.level)).toString()
                                                        : String.valueOf(this.level)
                                        )
                                        .append(" ")
                                        .append(
                                                this.index < 10
                                                        ? (new StringBuffer()).append("0").append(String.valueOf(this.index)).toString()
                                                        : String.valueOf(this.index)
                                        )
                                        .append(" ")
                                        .append(labelCurrency)
                                        .toString(),
                                this.price == 1 ? labelSending : labelFailed,
                                1
                        );
                    } else {
                        // index is 1-based, so index 1 uses messages[0] and messageDetails[0].
                        sender.send(messages[index - 1], messageDetails[index - 1], 1);
                    }
                }
                if (KeyState.isJustPressed(8192)) {
                    KeyState.reset();
                    return 20;
                }
                break;
            }
            case 1: {
                // While sending, any key press is consumed so that it cannot carry over into the
                // next state.
                if (KeyState.anyPressed()) {
                    KeyState.reset();
                }
                break;
            }
            case 2: {
                if (KeyState.isJustPressed(4096)) {
                    KeyState.reset();
                    // Confirming a success either finishes once sent reaches count or returns to
                    // the prompt for another send. With count 3, the first two confirmations go
                    // back to state 0 and the third marks the index completed.
                    if (this.sent >= this.count) {
                        Assets.markCompleted(this.index);
                        return 18;
                    }
                    state = 0;
                }
                break;
            }
            case 3: {
                if (KeyState.isJustPressed(4096)) {
                    KeyState.reset();
                    return 19;
                }
                break;
            }
        }
        return 0;
    }

    /**
     * Replaces every occurrence of input in source with replacement, working left to right and
     * never rescanning inserted text. For example, "[send]" in "a[send]b" with "2" gives "a2b".
     * The arguments are the pattern, the replacement, then the source, and any null argument
     * returns null.
     */
    private static String replaceAll(String input, String replacement, String source) {
        if ((source == null || input == null) || replacement == null) {
            return null;
        }
        StringBuffer result = new StringBuffer();
        int idx;
        while ((idx = source.indexOf(input)) != -1) {
            result.append(new StringBuffer().append(source.substring(0, idx)).append(replacement).toString());
            source = source.substring(idx + input.length());
        }
        result.append(source);
        return result.toString();
    }

    public final void paint(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, width, height);
        // The tokens are substituted on every paint, so the page shows the current sent, total,
        // count and price. Each call works on the string produced by the one before it.
        text = replaceAll("[send]", new StringBuffer().append("").append(sent).toString(), baseText);
        text = replaceAll("[total]", new StringBuffer().append("").append(total).toString(), text);
        text = replaceAll("[count]", new StringBuffer().append("").append(count).toString(), text);
        text = replaceAll("[price]", new StringBuffer().append("").append(price).toString(), text);
        switch (state) {
            case 0: {
                graphics.setColor(0xffffff);
                // Text up to 200 pixels tall is centred in the top 200 pixels, so 80 pixels start
                // at (200 - 80) >> 1 = 60. Taller text starts at y 5 and is cut off by
                // drawWrapped's clip.
                int txtHeight = measureWrapped(graphics, text, 5, 310, -1);
                if (txtHeight >= 200) {
                    drawWrapped(graphics, text, 0, 5, 5, 310, 230, 17, -1, 0xffffff);
                } else {
                    drawWrapped(graphics, text, 0, 5, (200 - txtHeight) >> 1, 310, 230, 17, -1, 0xffffff);
                }
                // Anchors 36 and 40 are Graphics BOTTOM|LEFT and BOTTOM|RIGHT, which pin the send
                // and cancel labels to the lower corners of the 320×240 page.
                graphics.drawString("发送", 0, 240, 36);
                graphics.drawString("取消", 320, 240, 40);
                break;
            }
            case 1: {
                graphics.setColor(0xffffff);
                // Anchor 17 is TOP|HCENTER; subtracting half the font height centres the line
                // vertically around y 120.
                graphics.drawString("发送中", 160, 120 - (graphics.getFont().getHeight() / 2), 17);
                break;
            }
            case 2: {
                graphics.setColor(0xffffff);
                graphics.drawString("发送成功！", 160, 120 - (graphics.getFont().getHeight() / 2), 17);
                // Page index 4 leaves out the second line under the success message.
                if (index != 4) {
                    graphics.drawString("注意保存", 160, 120 + (graphics.getFont().getHeight() / 2), 17);
                }
                graphics.drawString("确认", 0, 240, 36);
                break;
            }
            case 3: {
                graphics.setColor(0xffffff);
                graphics.drawString("发送失败", 160, 120 - (graphics.getFont().getHeight() / 2), 17);
                graphics.drawString("确认", 0, 240, 36);
                break;
            }
        }
    }

    /**
     * Writes index, state, sent, count, total, price, width, height, level, text and baseText.
     * load must read the same types in exactly this order, or every later field is misread.
     */
    public final void save(DataOutputStream out) throws IOException {
        out.writeInt(index);
        out.writeByte(state);
        out.writeInt(sent);
        out.writeInt(count);
        out.writeInt(total);
        out.writeInt(price);
        out.writeInt(width);
        out.writeInt(height);
        out.writeInt(level);
        out.writeUTF(text);
        out.writeUTF(baseText);
    }

    /**
     * Restores a page without going through create or reset, so count and the template come only
     * from the stream.
     */
    public final void load(DataInputStream in) throws IOException {
        index = in.readInt();
        state = in.readByte();
        sent = in.readInt();
        count = in.readInt();
        total = in.readInt();
        price = in.readInt();
        width = in.readInt();
        height = in.readInt();
        level = in.readInt();
        text = in.readUTF();
        baseText = in.readUTF();
    }

    @Override
    public final void onSuccess() {
        // Each success increments sent before entering state 2, where update compares sent with
        // count.
        sent++;
        state = 2;
    }

    @Override
    public final void onFailure() {
        state = 3;
    }

    @Override
    public final void onStart() {
        state = 1;
    }

    /**
     * Must run before create or getCount. The "prompt" entry supplies the text templates and
     * "data" the number rows for each index. On any exception the stack trace is printed, and the
     * tables keep whatever was assigned before the failure.
     */
    public static void loadData() {
        try {
            DataInputStream in = Assets.openStream("charge");
            DataTable table = DataTable.read(in);
            nameTable = ((String[][][]) table.findEntry("prompt").getValue());
            priceTable = ((short[][][]) table.findEntry("data").getValue());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static int getCount() {
        // Valid arguments to create run from 1 to this value.
        return priceTable.length;
    }

    public static ChargePage create(int idx) {
        ChargePage page = new ChargePage();
        // Row [idx - 1][0] holds the level at position 0, the total at 1 and the price at 2.
        page.total = priceTable[idx - 1][0][1];
        if (!debugMode) {
            page.price = priceTable[idx - 1][0][2];
        } else {
            page.price = page.total;
        }
        page.width = 320;
        page.height = 240;
        page.index = idx;
        page.level = priceTable[idx - 1][0][0];
        // The template is also stored as baseText, which paint leaves unchanged and substitutes
        // into.
        page.text = nameTable[idx - 1][0][0];
        page.baseText = page.text;
        // reset must come after total and price are set, because it divides total by price.
        page.reset();
        return page;
    }

    // Returns the height the wrapped text would take; '&' forces a line break.
    private static int measureWrapped(Graphics g, String s, int xOffset, int maxWidth, int lineGap) {
        int curWidth = 0;
        int lineY = 5;
        String subStr = (String) null;
        int startIdx = 0;
        int endY = 0;
        // A line ends at '&', which is left out of the line, when the running width passes 310
        // pixels, or at the last character. Each line adds the font height plus 3 to y.
        for (int ci = 0; ci < s.length(); ci++) {
            curWidth += g.getFont().charWidth(s.charAt(ci));
            if (s.charAt(ci) == '&') {
                subStr = s.substring(startIdx, ci - 1 + 1);
                startIdx = ci + 1;
                curWidth = 0;
            } else if (curWidth > 310) {
                // Stepping back one character makes the overflowing character start the next line,
                // because the loop's increment visits it again.
                ci--;
                subStr = s.substring(startIdx, ci + 1);
                curWidth = 0;
                startIdx = ci + 1;
            } else if (ci == s.length() - 1) {
                subStr = s.substring(startIdx, ci + 1);
                curWidth = 0;
            }
            if (subStr != null) {
                endY = lineY += g.getFont().getHeight() + 3;
                subStr = (String) null;
            }
        }
        // Subtracting the start y of 5 leaves lines × (font height + 3), so 3 lines in a 20-pixel
        // font give 69.
        return endY - 5;
    }

    // Draws the text centred and wrapped; '&' forces a line break.
    private static int drawWrapped(Graphics g, String s, int xOffset, int startX, int startY, int maxWidth, int lineGap, int lineHeight, int wrapHeight, int textColor) {
        String subStr = (String) null;
        int accWidth = 0;
        int curY = startY;
        int startIdx = 0;
        int prevY = 0;
        // Lines are split exactly as in measureWrapped, so the measured height matches what is
        // drawn.
        for (int ci = 0; ci < s.length(); ci++) {
            accWidth += g.getFont().charWidth(s.charAt(ci));
            if (s.charAt(ci) == '&') {
                subStr = s.substring(startIdx, ci - 1 + 1);
                startIdx = ci + 1;
                accWidth = 0;
            } else if (accWidth > 310) {
                ci--;
                subStr = s.substring(startIdx, ci + 1);
                accWidth = 0;
                startIdx = ci + 1;
            } else if (ci == s.length() - 1) {
                subStr = s.substring(startIdx, ci + 1);
                accWidth = 0;
            }
            if (subStr != null) {
                // Each line is clipped to a 310×230 box starting at the first line's y, and the
                // clip is then restored to the full 320×240 page.
                g.setClip(5, startY, 310, 230);
                g.setColor(0xffffff);
                // Anchor 17 (TOP|HCENTER) centres each line on x 160.
                g.drawString(subStr, 160, curY, 17);
                prevY = curY += g.getFont().getHeight() + 3;
                subStr = (String) null;
                g.setClip(0, 0, 320, 240);
            }
        }
        // Returns the total height of the drawn lines, measured from startY.
        return prevY - startY;
    }

}
