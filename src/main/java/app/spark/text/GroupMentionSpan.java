/*
 * Styles a group mention: the color is read once from the conversation settings at construction,
 * and each draw paints the text in that color with fake bold.
 */
package app.spark.text;

import android.content.Context;
import android.text.TextPaint;
import android.text.style.CharacterStyle;
import android.text.style.UpdateAppearance;

import app.conversation.ConversationController;

public class GroupMentionSpan extends CharacterStyle implements UpdateAppearance
{
    public static String mentionAll = "all";
    private int textColor;

    GroupMentionSpan(Context context)
    {
        textColor = ConversationController.getInstance().getSettings().getBaseColor(context);
    }

    @Override
    public void updateDrawState(TextPaint tp)
    {
        tp.setColor(textColor);
        tp.setFakeBoldText(true);
    }
}
