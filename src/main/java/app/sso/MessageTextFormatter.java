/*
 * Turns a conversation message into a one-line localized description chosen by its numeric type.
 * Most event types compare the current user's email with the email of the message's contact to
 * pick a first-person or a third-person string. The current user's email is read from the
 * ConversationController singleton on each check. Some types also use the extra contact as the
 * subject named in the text. When a contact the text needs is missing, the string for
 * undisplayable events is returned, and types without a case give an empty string.
 */
package app.sso;

import android.content.Context;
import android.text.TextUtils;

import com.swisscom.businesstelephony.android.R;
import app.conversation.ConversationController;

import com.cisco.uc.Contact;
import com.cisco.uc.Message;

public class MessageTextFormatter {
    /**
     * Every case returns directly, so there is no fall-through, even in cases 16 to 18, which are
     * written without braces. Types 20 to 22, and any type outside 1 to 25, reach the empty-string
     * return.
     */
    public static String getMessageDescription(Message message, Context context) {
        switch (message.getType()) {
            case 1:
                return message.getMessageText();

            // getContact is treated as the initiator, per the inline comment below, and
            // getExtraContact as the person the text names. Both must be present, or the fallback
            // string is returned.
            case 2: {
                Contact user = message.getExtraContact();
                if (user != null && message.getContact() != null) {
                    boolean subjectIsUser = ConversationController.getInstance().getUserEmail().equals(user.getEmail());
                    // hasUnknownName is true when initiator and subject share a contact id. It
                    // needs a non-null contact id on the initiator, because equals is called on
                    // it.
                    boolean hasUnknownName = message.getContact().getContactId().equals(user.getContactId());
                    if (ConversationController.getInstance().getUserEmail().equals(message.getContact().getEmail())) {  // if item was initiated by the user
                        if (hasUnknownName) {
                            return context.getString(R.string.message_user_add_unknown_user);
                        } else {
                            return context.getString(R.string.message_user_add_user, user.getDisplayName());

                        }
                    } else {
                        // Order matters: the shared-id check runs before subjectIsUser, so a
                        // message where both hold gets the unknown-user string.
                        if (hasUnknownName) {
                            return context.getString(R.string.message_unknown_user_add_user, user.getDisplayName());
                        } else if (subjectIsUser) {
                            return context.getString(R.string.message_user_add_user_subjectIsUser, message.getContact().getDisplayName());
                        } else {
                            return context.getString(R.string.message_user_add_user_subjectIsUnknownUser, message.getContact().getDisplayName(), user.getDisplayName());
                        }
                    }
                }
                return context.getString(R.string.message_details_issue_unable_to_display_events);
            }

            // Same structure as case 2 but without the subjectIsUser branch. A removal of the
            // current user by someone else therefore uses the generic two-name string.
            case 3: {
                Contact user = message.getExtraContact();
                if (user != null && message.getContact() != null) {
                    boolean hasUnknownName = message.getContact().getContactId().equals(user.getContactId());
                    if (ConversationController.getInstance().getUserEmail().equals(message.getContact().getEmail())) {  // if item was initiated by the user
                        if (hasUnknownName) {
                            return context.getString(R.string.message_user_remove_unknown_user);
                        } else {
                            return context.getString(R.string.message_user_remove_user, user.getDisplayName());
                        }
                    } else {
                        if (hasUnknownName) {
                            return context.getString(R.string.message_unknown_user_remove_user, user.getDisplayName());
                        } else {
                            return context.getString(R.string.message_user_remove_user2, message.getContact().getDisplayName(), user.getDisplayName());
                        }
                    }
                }
                return context.getString(R.string.message_details_issue_unable_to_display_events);
            }

            // The group name comes from the message text; the contact is needed for the email
            // check and the third-person name.
            case 4: {
                if (message.getContact() == null) {
                    return context.getString(R.string.message_details_issue_unable_to_display_events);
                }
                if (ConversationController.getInstance().getUserEmail().equals(message.getContact().getEmail())) {
                    return context.getString(R.string.message_user_create_group, message.getMessageText());
                } else {
                    return context.getString(R.string.message_unknown_user_create_group, message.getContact().getDisplayName(), message.getMessageText());
                }
            }

            // Cases 5 and 6 read no contact; the message text alone fills the placeholder.
            case 5: {
                return context.getString(R.string.message_user_left_group, message.getMessageText());
            }

            case 6: {
                return context.getString(R.string.message_user_join_group, message.getMessageText());
            }

            // Only the extra contact is read here; the initiator is never checked.
            case 7: {
                if (message.getExtraContact() == null) {
                    return context.getString(R.string.message_details_issue_unable_to_display_events);
                }
                return context.getString(R.string.message_user_share_file, message.getExtraContact().getDisplayName());
            }

            // The text must parse as an integer, or Integer.valueOf throws NumberFormatException
            // out of this method. Values above 60 become whole minutes by integer division, so 150
            // becomes "2" plus the minutes word. Values of 60 or less keep the raw text with the
            // seconds word, so 60 shows as 60 seconds. The sent time is formatted by
            // TimeFormatter.formatTime.
            case 8: {

                String text = message.getMessageText();
                int duration = Integer.valueOf(text);
                if (duration > 60) {
                    text = (duration / 60) + " " + context.getString(R.string.minutes);
                }
                else {
                    text = message.getMessageText() + " " + context.getString(R.string.seconds);
                }
                return context.getString(R.string.message_details_call_status, text, TimeFormatter.formatTime(message.getSentTime()));
            }

            case 9: {
                return context.getString(R.string.message_details_missed_call);
            }

            // Like case 7, this depends only on the extra contact's display name.
            case 10: {
                if (message.getExtraContact() == null) {
                    return context.getString(R.string.message_details_issue_unable_to_display_events);
                }
                return context.getString(R.string.message_details_declined_call, message.getExtraContact().getDisplayName());
            }

            case 11: {
                return context.getString(R.string.message_clear_history);
            }

            case 12: {
                return context.getString(R.string.message_details_encryption_state_changed);
            }

            // Here an empty message text, not a contact id match, selects the single-person
            // strings. Non-empty text is inserted into the multiple-group strings as it stands.
            case 13: {
                if (message.getContact() == null) {
                    return context.getString(R.string.message_details_issue_unable_to_display_events);
                }

                boolean hasUnknownName = TextUtils.isEmpty(message.getMessageText());
                if (ConversationController.getInstance().getUserEmail().equals(message.getContact().getEmail())) {

                    if (hasUnknownName) {
                        return context.getString(R.string.message_user_typing);
                    } else {
                        return context.getString(R.string.message_user_typing_multiple_group, message.getMessageText());
                    }
                } else {
                    if (hasUnknownName) {
                        return context.getString(R.string.message_unknown_user_typing, message.getContact().getDisplayName());
                    } else {
                        return context.getString(R.string.message_unknown_user_typing_multiple_group, message.getMessageText(), message.getContact().getDisplayName());
                    }
                }
            }

            // The message text fills the placeholder in both strings, and the initiator's name is
            // added only in the third-person form.
            case 14: {
                if (message.getContact() == null) {
                    return context.getString(R.string.message_details_issue_unable_to_display_events);
                }
                if (ConversationController.getInstance().getUserEmail().equals(message.getContact().getEmail())) {
                    return context.getString(R.string.message_user_blocked_other, message.getMessageText());
                } else {
                    return context.getString(R.string.message_unknown_user_blocked_other, message.getContact().getDisplayName(), message.getMessageText());
                }
            }

            // The owner (extra contact) and the creator (contact) are each compared with the
            // current user, which gives four outcomes. When the user is both, the owner title
            // string takes no arguments.
            case 15: {
                Contact owner = message.getExtraContact();
                Contact creator = message.getContact();
                if (owner != null && creator != null) {
                    boolean subjectIsUser = ConversationController.getInstance().getUserEmail().equals(owner.getEmail());
                    if ( ConversationController.getInstance().getUserEmail().equals(creator.getEmail())) {
                        if (subjectIsUser) {
                            return context.getString(R.string.message_details_create_group_title_owner);
                        } else {
                            return context.getString(R.string.message_details_create_group_title_upgrade, owner.getDisplayName());
                        }
                    } else {
                        if (subjectIsUser) {
                            return context.getString(R.string.message_details_creator_changed_title, owner.getDisplayName());
                        } else {
                            return context.getString(R.string.message_details_upgrade_group, creator.getDisplayName(), owner.getDisplayName());
                        }
                    }
                }
                return context.getString(R.string.message_details_issue_unable_to_display_events);
            }

            // Cases 16 to 18 share one shape: a contact is required, and the event name comes from
            // getExtraEventDisplayName, not the message text.
            case 16:
                if (message.getContact() == null) {
                    return context.getString(R.string.message_details_issue_unable_to_display_events);
                }
                if (ConversationController.getInstance().getUserEmail().equals(message.getContact().getEmail())) {
                    return context.getString(R.string.message_you_invited_meeting, message.getExtraEventDisplayName());
                } else {
                    return context.getString(R.string.message_invited_meeting, message.getContact().getDisplayName(), message.getExtraEventDisplayName());
                }

            case 17:
                if (message.getContact() == null) {
                    return context.getString(R.string.message_details_issue_unable_to_display_events);
                }
                if (ConversationController.getInstance().getUserEmail().equals(message.getContact().getEmail())) {
                    return context.getString(R.string.message_you_joined_meeting, message.getExtraEventDisplayName());
                } else {
                    return context.getString(R.string.message_joined_meeting, message.getContact().getDisplayName(), message.getExtraEventDisplayName());
                }

            case 18:
                if (message.getContact() == null) {
                    return context.getString(R.string.message_details_issue_unable_to_display_events);
                }
                if (ConversationController.getInstance().getUserEmail().equals(message.getContact().getEmail())) {
                    return context.getString(R.string.message_you_started_sharing_meeting, message.getExtraEventDisplayName());
                } else {
                    return context.getString(R.string.message_started_sharing_meeting, message.getContact().getDisplayName(), message.getExtraEventDisplayName());
                }

            // Cases 19, 24 and 25 use the contact's name only in the third-person string. They
            // still return the fallback when it is missing, even though the first-person string
            // takes no name.
            case 19: {
                if (message.getContact() == null) {
                    return context.getString(R.string.message_details_issue_unable_to_display_events);
                }
                if (ConversationController.getInstance().getUserEmail().equals(message.getContact().getEmail())) {
                    return context.getString(R.string.message_you_missed_a_call_with);
                } else {
                    return context.getString(R.string.message_missed_a_call_with, message.getContact().getDisplayName());
                }
            }

            // Takes no data from the message at all.
            case 23:
                return context.getString(R.string.message_details_set_meeting_url);

            case 24: {
                if (message.getContact() == null) {
                    return context.getString(R.string.message_details_issue_unable_to_display_events);
                }
                if (ConversationController.getInstance().getUserEmail().equals(message.getContact().getEmail())) {
                    return context.getString(R.string.message_you_cancelled_call_with);
                } else {
                    return context.getString(R.string.message_cancelled_call_with, message.getContact().getDisplayName());
                }
            }

            case 25: {
                if (message.getContact() == null) {
                    return context.getString(R.string.message_details_issue_unable_to_display_events);
                }
                if (ConversationController.getInstance().getUserEmail().equals(message.getContact().getEmail())) {
                    return context.getString(R.string.click_to_request_share);
                } else {
                    return context.getString(R.string.someone_requests_share, message.getContact().getDisplayName());
                }
            }
        }

        // Reached only by types without a case, so callers get an empty string rather than null.
        return "";
    }
}
