/*
 * Styles a person mention in the conversation base color with fake bold, with the color read once
 * at construction. A click does nothing, but parseHtml still carries it over as a ClickableSpan.
 */
package app.spark.text;

import android.content.Context;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import androidx.annotation.NonNull;

import app.conversation.ConversationController;

public class PersonMentionSpan extends ClickableSpan
{
    private final int textColor;

    public PersonMentionSpan(Context context)
    {
        textColor = ConversationController.getInstance().getSettings().getBaseColor(context);
    }

    @Override
    public void updateDrawState(TextPaint ds)
    {
        ds.setColor(textColor);
        ds.setFakeBoldText(true);
    }

    @Override
    public void onClick(@NonNull View widget)
    {
    }
}
