/*
 * Runs sendInitialMessage off the calling thread with the wrapper's subject and callback, so the
 * create callback returns before the post completes.
 */
package app.conversation;

import com.cisco.uc.Conversation;

class InitialMessageThread extends Thread {
    final ConversationCreateWrapper mip;
    final Conversation conv;

    InitialMessageThread(ConversationCreateWrapper p, Conversation conv) {
        this.mip = p;
        this.conv = conv;
    }

    @Override
    public void run() {
        mip.controller.sendInitialMessage(conv, mip.subject, mip.callback);
    }

}
