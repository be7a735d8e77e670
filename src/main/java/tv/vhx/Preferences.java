package tv.vhx;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.valrebex.player.core.TextTrack;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import tv.vhx.api.models.authentication.OAuthToken;
import tv.vhx.api.models.subscription.UserSubscriptionInfo;
import tv.vhx.billing.ReceiptData;
import tv.vhx.video.playback.preferences.PlaybackSpeed;
import tv.vhx.video.playback.preferences.StreamQuality;

/**
 * The app's settings, kept in its SharedPreferences.
 */
public class Preferences {

    public static final String DEFAULT_BASE_URL = "https://api.vhx.tv";

    /**
     * These names are what sits on disk: renaming a key loses the value stored under the old name.
     */
    private static final String KEY_BASE_URL = "base_url";
    private static final String KEY_OAUTH_TOKEN = "oauth_token";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_USER_EMAIL = "user_email";
    private static final String KEY_USER_NAME = "user_name";
    private static final String KEY_PREVIOUS_EMAIL = "previous_email";
    private static final String KEY_SSO_ENABLED = "sso_enabled";
    private static final String KEY_RANDOM_DEVICE_ID = "random_device_id";
    private static final String KEY_USER_SUBSCRIPTION_INFO = "user_subscription_info";
    private static final String KEY_UNSENT_RECEIPT_DATA = "unsent_receipt_data";
    private static final String KEY_BROWSING_ENABLED = "browsing_enabled";
    private static final String KEY_LAUNCHED_BEFORE = "launched_before";
    private static final String KEY_USE_LIGHT_THEME = "use_light_theme";
    private static final String KEY_HAS_SEARCH_FILTERS = "has_search_filters";
    private static final String KEY_SUBSCRIPTION_EMAIL = "subscription_email";
    private static final String KEY_SUBSCRIPTION_NAME = "subscription_name";
    private static final String KEY_CONTINUE_WATCHING_EXPIRATION_DAYS = "continue_watching_expiration_days";
    private static final String KEY_BLOCKED_USERS = "blocked_users";
    /**
     * A prefix, not a key: the series id is appended, so series 42 is stored as
     * selected_season_42.
     */
    private static final String KEY_SELECTED_SEASON = "selected_season_";
    private static final String KEY_USER_AVATAR = "user_avatar";
    private static final String KEY_AUTOPLAY = "autoplay";
    private static final String KEY_LOOP_VIDEOS = "loop_videos";
    private static final String KEY_CONTINUOUS_PLAYBACK = "continuous_playback";
    private static final String KEY_STREAM_QUALITY = "stream_quality";
    private static final String KEY_PLAYBACK_SPEED = "playback_speed";
    private static final String KEY_TEXT_TRACK_ID = "text_track_id";
    /**
     * A prefix as well: the count for video 7 is kept under video_views_7.
     */
    private static final String KEY_VIDEO_VIEWS_PREFIX = "video_views_";

    private final Context context;
    private final SharedPreferences sharedPreferences;
    private final Gson gson = new Gson();

    public Preferences(Context context) {
        // Holds the application context, so keeping this object does not keep an activity alive.
        this.context = context.getApplicationContext();
        // Every setting shares this one private file; its name is on disk just like the keys.
        sharedPreferences = context.getSharedPreferences("vhx_preferences", Context.MODE_PRIVATE);
    }

    public String getBaseUrl() {
        // The default holds until a URL is stored; storing null removes the key and brings the
        // default back.
        return sharedPreferences.getString(KEY_BASE_URL, DEFAULT_BASE_URL);
    }

    public void setBaseUrl(String baseUrl) {
        sharedPreferences.edit().putString(KEY_BASE_URL, baseUrl).apply();
    }

    /**
     * The signed-in user's OAuth token; null when nobody is signed in.
     */
    public OAuthToken getPrivateOAuthToken() {
        // Kept as Gson JSON; null when nothing is stored or the token was set to null.
        return getJson(KEY_OAUTH_TOKEN, OAuthToken.class);
    }

    public void setPrivateOAuthToken(OAuthToken token) {
        putJson(KEY_OAUTH_TOKEN, token);
    }

    public boolean isLoggedIn() {
        // Signed in just means a token is stored; its expiry is not looked at here.
        return getPrivateOAuthToken() != null;
    }

    public String getUserId() {
        return sharedPreferences.getString(KEY_USER_ID, null);
    }

    public void setUserId(String userId) {
        sharedPreferences.edit().putString(KEY_USER_ID, userId).apply();
    }

    public String getUserEmail() {
        return sharedPreferences.getString(KEY_USER_EMAIL, null);
    }

    public void setUserEmail(String userEmail) {
        sharedPreferences.edit().putString(KEY_USER_EMAIL, userEmail).apply();
    }

    public String getUserName() {
        return sharedPreferences.getString(KEY_USER_NAME, null);
    }

    public void setUserName(String userName) {
        sharedPreferences.edit().putString(KEY_USER_NAME, userName).apply();
    }

    /**
     * The e-mail of the user who last signed out, so a different user's sign-in can be told apart.
     */
    public String getPreviousEmail() {
        return sharedPreferences.getString(KEY_PREVIOUS_EMAIL, null);
    }

    public void setPreviousEmail(String previousEmail) {
        sharedPreferences.edit().putString(KEY_PREVIOUS_EMAIL, previousEmail).apply();
    }

    /**
     * Whether the user signs in through the brand's single sign-on.
     */
    public boolean getSsoEnabled() {
        return sharedPreferences.getBoolean(KEY_SSO_ENABLED, false);
    }

    public void setSsoEnabled(boolean ssoEnabled) {
        sharedPreferences.edit().putBoolean(KEY_SSO_ENABLED, ssoEnabled).apply();
    }

    /**
     * A random id for this installation, made on first use and kept from then on.
     */
    public String getRandomDeviceId() {
        String randomDeviceId = sharedPreferences.getString(KEY_RANDOM_DEVICE_ID, null);
        // Made once and saved; apply updates the in-memory copy at once, so a call right after
        // gets the same id even before the disk write ends.
        if (randomDeviceId == null) {
            randomDeviceId = UUID.randomUUID().toString();
            sharedPreferences.edit().putString(KEY_RANDOM_DEVICE_ID, randomDeviceId).apply();
        }
        return randomDeviceId;
    }

    /**
     * The id this device reports, the same as {@link #getRandomDeviceId()}.
     */
    public String getDeviceId() {
        return getRandomDeviceId();
    }

    public UserSubscriptionInfo getUserSubscriptionInfo() {
        return getJson(KEY_USER_SUBSCRIPTION_INFO, UserSubscriptionInfo.class);
    }

    public void setUserSubscriptionInfo(UserSubscriptionInfo userSubscriptionInfo) {
        putJson(KEY_USER_SUBSCRIPTION_INFO, userSubscriptionInfo);
    }

    /**
     * A store receipt the service has not accepted yet.
     */
    public ReceiptData getUnsentReceiptData() {
        return getJson(KEY_UNSENT_RECEIPT_DATA, ReceiptData.class);
    }

    public void setUnsentReceiptData(ReceiptData receiptData) {
        putJson(KEY_UNSENT_RECEIPT_DATA, receiptData);
    }

    public boolean isBrowsingEnabled() {
        return sharedPreferences.getBoolean(KEY_BROWSING_ENABLED, true);
    }

    public void setBrowsingEnabled(boolean browsingEnabled) {
        sharedPreferences.edit().putBoolean(KEY_BROWSING_ENABLED, browsingEnabled).apply();
    }

    /**
     * Whether the user chose the light theme; the dark one is the default.
     */
    public boolean getUseLightTheme() {
        return sharedPreferences.getBoolean(KEY_USE_LIGHT_THEME, false);
    }

    public void setUseLightTheme(boolean useLightTheme) {
        sharedPreferences.edit().putBoolean(KEY_USE_LIGHT_THEME, useLightTheme).apply();
    }

    /**
     * Whether the site offers search filters, as the home screen last read them.
     */
    public boolean getHasSearchFilters() {
        return sharedPreferences.getBoolean(KEY_HAS_SEARCH_FILTERS, false);
    }

    public void setHasSearchFilters(boolean hasSearchFilters) {
        sharedPreferences.edit().putBoolean(KEY_HAS_SEARCH_FILTERS, hasSearchFilters).apply();
    }

    /**
     * True only the first time it is asked after the app's data was created: the first launch.
     */
    public boolean firstTimeLaunchingApp() {
        // Asking sets the flag: the first call ever returns true and every later one false, so
        // only one caller ever sees true.
        if (sharedPreferences.getBoolean(KEY_LAUNCHED_BEFORE, false)) {
            return false;
        }
        sharedPreferences.edit().putBoolean(KEY_LAUNCHED_BEFORE, true).apply();
        return true;
    }

    /**
     * The same as {@link #isBrowsingEnabled()}, for the callers that name it browsingEnabled.
     */
    public boolean getBrowsingEnabled() {
        return isBrowsingEnabled();
    }

    /**
     * The e-mail typed in the sign-in or sign-up gate, kept so the next step (or the next visit) has it.
     */
    public String getSubscriptionEmail() {
        return sharedPreferences.getString(KEY_SUBSCRIPTION_EMAIL, null);
    }

    public void setSubscriptionEmail(String email) {
        sharedPreferences.edit().putString(KEY_SUBSCRIPTION_EMAIL, email).apply();
    }

    /**
     * The name typed in the sign-up gate.
     */
    public String getSubscriptionName() {
        return sharedPreferences.getString(KEY_SUBSCRIPTION_NAME, null);
    }

    public void setSubscriptionName(String name) {
        sharedPreferences.edit().putString(KEY_SUBSCRIPTION_NAME, name).apply();
    }

    /**
     * Whether the sign-up gate's marketing opt-in starts checked: the brand's choice.
     */
    public boolean getMarketingOptInDefault() {
        // Read from the brand's resources rather than the stored settings, so there is no setter.
        return context.getResources().getBoolean(R.bool.brand_marketing_opt_in_default);
    }

    public long getContinueWatchingExpirationDays() {
        // 30 days until another value is stored.
        return sharedPreferences.getLong(KEY_CONTINUE_WATCHING_EXPIRATION_DAYS, 30L);
    }

    public void setContinueWatchingExpirationDays(long days) {
        sharedPreferences.edit().putLong(KEY_CONTINUE_WATCHING_EXPIRATION_DAYS, days).apply();
    }

    /**
     * The keys of the users whose comments the user chose not to see.
     */
    public Set<String> blockedUsers() {
        // A copy, because the set from getStringSet must not be changed in place, and blockUser
        // and unblockUser change what this returns.
        return new HashSet<>(sharedPreferences.getStringSet(KEY_BLOCKED_USERS, Collections.emptySet()));
    }

    /**
     * The season last picked in a series, or -1 when none was.
     */
    public long getSelectedSeason(long seriesId) {
        // Each series keeps its own pick; -1 means nothing is stored for that series.
        return sharedPreferences.getLong(KEY_SELECTED_SEASON + seriesId, -1L);
    }

    public void setSelectedSeason(long seriesId, long seasonId) {
        sharedPreferences.edit().putLong(KEY_SELECTED_SEASON + seriesId, seasonId).apply();
    }

    public void blockUser(String userKey) {
        // Writes a whole new set; blocking the same user twice still leaves one entry.
        Set<String> blockedUsers = blockedUsers();
        blockedUsers.add(userKey);
        sharedPreferences.edit().putStringSet(KEY_BLOCKED_USERS, blockedUsers).apply();
    }

    public void unblockUser(String userKey) {
        // Unblocking a user who is not blocked writes the same set back.
        Set<String> blockedUsers = blockedUsers();
        blockedUsers.remove(userKey);
        sharedPreferences.edit().putStringSet(KEY_BLOCKED_USERS, blockedUsers).apply();
    }

    /**
     * The signed-in user's picture; its addresses are null when none is known.
     */
    public Avatar getUserAvatar() {
        Avatar avatar = getJson(KEY_USER_AVATAR, Avatar.class);
        // Never null: with nothing stored it is an Avatar whose medium is null, so callers check
        // medium rather than the avatar.
        return avatar == null ? new Avatar(null) : avatar;
    }

    public void setUserAvatar(Avatar avatar) {
        putJson(KEY_USER_AVATAR, avatar);
    }

    /**
     * Stored as Gson JSON by field name; renaming medium makes stored avatars read back with a
     * null medium.
     */
    public static final class Avatar {
        public final String medium;

        public Avatar(String medium) {
            this.medium = medium;
        }
    }

    /**
     * Whether a video starts playing as soon as its details open.
     */
    public boolean getAutoplay() {
        return sharedPreferences.getBoolean(KEY_AUTOPLAY, true);
    }

    public void setAutoplay(boolean autoplay) {
        sharedPreferences.edit().putBoolean(KEY_AUTOPLAY, autoplay).apply();
    }

    /**
     * Whether the TV player starts a video again when it ends; off by default.
     */
    public boolean getLoopVideos() {
        return sharedPreferences.getBoolean(KEY_LOOP_VIDEOS, false);
    }

    public void setLoopVideos(boolean loopVideos) {
        sharedPreferences.edit().putBoolean(KEY_LOOP_VIDEOS, loopVideos).apply();
    }

    /**
     * Whether the TV player goes on to the next video when one ends; on by default.
     */
    public boolean getContinuousPlayback() {
        return sharedPreferences.getBoolean(KEY_CONTINUOUS_PLAYBACK, true);
    }

    public void setContinuousPlayback(boolean continuousPlayback) {
        sharedPreferences.edit().putBoolean(KEY_CONTINUOUS_PLAYBACK, continuousPlayback).apply();
    }

    public StreamQuality getStreamQuality() {
        return getEnum(KEY_STREAM_QUALITY, StreamQuality.AUTO);
    }

    public void setStreamQuality(StreamQuality streamQuality) {
        // Stored by constant name and read back by getEnum, so a renamed constant reads as AUTO.
        sharedPreferences.edit().putString(KEY_STREAM_QUALITY, streamQuality.name()).apply();
    }

    /**
     * The speed the TV player plays at, as the user last chose it.
     */
    public PlaybackSpeed getPlaybackSpeed() {
        return getEnum(KEY_PLAYBACK_SPEED, PlaybackSpeed.NORMAL);
    }

    public void setPlaybackSpeed(PlaybackSpeed playbackSpeed) {
        sharedPreferences.edit().putString(KEY_PLAYBACK_SPEED, playbackSpeed.name()).apply();
    }

    /**
     * The constant of {@code fallback}'s enum stored under {@code key} by its name; {@code fallback}
     * when none or an unknown one is stored.
     */
    private <E extends Enum<E>> E getEnum(String key, E fallback) {
        String name = sharedPreferences.getString(key, fallback.name());
        // getDeclaringClass, not getClass: a constant with its own body is a subclass, whose
        // getEnumConstants is null.
        for (E value : fallback.getDeclaringClass().getEnumConstants()) {
            if (value.name().equals(name)) return value;
        }
        // An unknown name, such as one from a constant since renamed, gives fallback where valueOf
        // would throw.
        return fallback;
    }

    /**
     * The language of the text track the user last chose; null when subtitles are off.
     */
    public String getTextTrackId() {
        return sharedPreferences.getString(KEY_TEXT_TRACK_ID, null);
    }

    public void setTextTrackId(String textTrackId) {
        sharedPreferences.edit().putString(KEY_TEXT_TRACK_ID, textTrackId).apply();
    }

    /**
     * The track among [textTracks] in the language the user last chose, or null.
     */
    public TextTrack getSelectedTrack(List<TextTrack> textTracks) {
        String language = getTextTrackId();
        // No stored language means subtitles are off, whatever tracks there are.
        if (language == null) return null;
        for (TextTrack track : textTracks) {
            // The first track in the list with that language wins; a track whose language code is
            // null never matches.
            if (language.equals(track.getLanguageCode())) return track;
        }
        return null;
    }

    /**
     * Counts one more watch of video [videoId] (one per playback that nears the end).
     */
    public void increaseVideoViews(long videoId) {
        String key = KEY_VIDEO_VIEWS_PREFIX + videoId;
        // A missing count reads as 0, so the first view of a video stores 1.
        sharedPreferences.edit().putInt(key, sharedPreferences.getInt(key, 0) + 1).apply();
    }

    private <T> T getJson(String key, Class<T> type) {
        String json = sharedPreferences.getString(key, null);
        // Null when nothing is stored under key; otherwise Gson builds a new object from the
        // stored text on every call.
        return json == null ? null : gson.fromJson(json, type);
    }

    private void putJson(String key, Object value) {
        // Storing null removes the key in SharedPreferences, so the getter returns null again.
        sharedPreferences.edit().putString(key, value == null ? null : gson.toJson(value)).apply();
    }
}
