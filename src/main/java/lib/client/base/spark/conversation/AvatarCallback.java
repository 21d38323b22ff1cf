package lib.client.base.spark.conversation;

/**
 * Told once when the signed-in user's chat avatar has been loaded.
 */
public interface AvatarCallback {

    void onAvatarLoaded();
}
