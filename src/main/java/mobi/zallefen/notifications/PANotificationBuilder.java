/*
 * Builds and posts Android notifications for a push payload, choosing between a poll layout, an
 * enriched layout with custom small and expandable RemoteViews, and a plain default layout. An
 * instance holds the payload, the campaign with its selected template, and an extras bundle.
 * buildAndShow sends a campaign that carries a poll to buildPollNotification; otherwise it builds
 * through buildNotification and posts the result under the notification's internal id. The view
 * helpers share the cached main image and the localArticles list, so the small view is normally
 * built before the big view to reuse the downloaded image, and feature builders fill localArticles
 * before the features-view event is reported. Each tap target is a PendingIntent to PAActivity
 * whose action joins a click type with a notification id and whose extras carry the serialized
 * notification, click data and, when present, the campaign.
 */
package mobi.zallefen.notifications;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.List;

import mobi.zallefen.PAActivity;
import mobi.zallefen.ZalleFen;
import mobi.zallefen.events.PAEventManager;
import mobi.zallefen.exceptions.PANotificationMissingIdException;
import mobi.zallefen.external.PAOutbrainManager;
import mobi.zallefen.models.PAArticle;
import mobi.zallefen.models.PACampaign;
import mobi.zallefen.models.PAFeature;
import mobi.zallefen.models.PANotification;
import mobi.zallefen.models.PAPoll;
import mobi.zallefen.models.PAPollAnswer;
import mobi.zallefen.models.PATemplate;
import mobi.zallefen.sync.PASyncConfigurationModel;
import mobi.zallefen.sync.PASyncManager;
import mobi.zallefen.utils.PAConfig;
import mobi.zallefen.utils.PAGeneralUtils;
import mobi.zallefen.utils.PAImageUtils;
import mobi.zallefen.utils.PALogger;
import mobi.zallefen.utils.PASharedData;
import mobi.zallefen.utils.PAStringUtils;

import org.json.JSONArray;

public class PANotificationBuilder
{
    /**
     * Used for resource lookups, system services and shared preferences, and as the owner of every
     * PendingIntent created here.
     */
    private Context context;

    /**
     * Supplies the title, text, image, video and sound of the push. Its internal id is both the id
     * passed to NotificationManager.notify and the suffix of most intent actions.
     */
    private PANotification notification;
    /**
     * Decides whether the poll path is taken and whether the control-group layout is used. It is
     * reported with each event and serialized into the PACampaign extra when non-null.
     */
    private PACampaign campaign;
    /**
     * Supplies the layout id, settings, feature list and translations used by the enriched views.
     * When it is null, only the small view is built and no share or drag icon is shown.
     */
    private PATemplate template;
    /**
     * Extras from the caller that are merged into the tap intents through
     * getIntentBundleForZalleFenActions. The video intent does not include them, because it passes
     * its own bundle in their place.
     */
    private Bundle bundle;

    //Main notification image, reused by the views built by this instance
    private Bitmap mainNotificationImage;
    /**
     * Read together with the image cache. While it is false and no image is cached, the view
     * builders download the image; once it is true, they reuse the cached value even when that
     * value is null.
     */
    private boolean didTryDownloadingMainNotificationImage;
    /**
     * Set by the feed feature builders to the articles shown in the big view, then passed to the
     * features-view event in buildNotification. It keeps its last value across builds on the same
     * instance.
     */
    private ArrayList<PAArticle> localArticles;

    /**
     * template is the campaign's selected template and stays null when campaign is null or has
     * none. buildNotification needs the campaign.
     */
    public PANotificationBuilder(Context context, Bundle bundle, PACampaign campaign, PANotification notification)
    {
        // Only the template is derived here; every other field is stored as given, and null values
        // are not checked.
        super();
        this.context = context;
        this.bundle = bundle;
        this.campaign = campaign;
        if (campaign != null)
        {
            // Caches the selection once, so a later change to the campaign's selected template
            // does not reach the views built by this instance.
            this.template = campaign.getSelectedTemplate();
        }
        this.notification = notification;
    }

    /**
     * Leaves every field null or false. Each build method dereferences context or notification
     * inside its own try block, so on such an instance those calls fail and are caught;
     * buildAndShow then returns false.
     */
    public PANotificationBuilder()
    {
        super();
    }

    /**
     * Returns false when the notification could not be built or shown. A campaign that asks a
     * poll is shown as the poll notification.
     */
    public boolean buildAndShow()
    {
        // Stays true unless an exception is caught below. Early returns set their own result.
        boolean success = true;
        try
        {
            // The poll check comes first, so a campaign with a poll never reaches the enriched or
            // control-group layouts.
            if (campaign != null && campaign.getPoll() != null)
            {
                // buildPollNotification posts the notification itself and catches its own
                // failures, including its early aborts, so this path reports true even when
                // nothing was shown.
                buildPollNotification(campaign.getPoll());
                return true;
            }
            //Create notification
            Notification androidNotification = buildNotification();
            // buildNotification returns null after logging any failure, so there is nothing to
            // post.
            if (androidNotification == null)
            {
                return false;
            }
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Posting with an existing internal id replaces the notification already shown under
            // that id instead of adding a second one.
            notificationManager.notify(notification.getInternalNotificationId(), androidNotification);
        }
        catch (Exception e)
        {
            PALogger.log("Build and show failed: " + e.getLocalizedMessage());
            success = false;
        }

        return success;
    }

    /**
     * Combines the caller's request with the user's sound and vibration switches. DEFAULT_ALL is
     * -1. With vibrateSound true: both on gives -1, sound only gives SOUND|LIGHTS (5), vibrate
     * only gives VIBRATE|LIGHTS (6), neither gives LIGHTS (4). With vibrateSound false the start
     * value is 6, which is kept in the first two cases, so it can still vibrate while vibration is
     * off.
     */
    private int getDefaults(boolean vibrateSound)
    {
        //vibrateSound flag indicates that we would want to activate vibration and sound to the builder
        int defaults = vibrateSound ? -1 : Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS;
        // Vibration counts only when the user setting is on and the app holds the permission with
        // a vibrator service present.
        boolean vibrateEnabled = ZalleFen.isVibrateEnabled(context) && checkIfVibrationExistsAndGranted(context);
        boolean soundEnabled = ZalleFen.isSoundEnabled(context);
        // The four branches cover every combination of the two flags, so the initial value
        // survives only where a branch leaves it unchanged.
        if(soundEnabled && vibrateEnabled) {
            if (vibrateSound) {
                defaults = Notification.DEFAULT_ALL;
            }
        } else if (soundEnabled && !vibrateEnabled) {
            if (vibrateSound) {
                defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS;
            }
        } else if (!soundEnabled && vibrateEnabled) {
            defaults = Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS;
        } else if (!soundEnabled && !vibrateEnabled) {
            defaults = Notification.DEFAULT_LIGHTS;
        }
        return defaults;
    }

    /**
     * Returns the built native notification without posting it, or null after any exception. It
     * needs a non-null notification and campaign. The small view is built before the big one so
     * that getBigContentView can reuse the image that getSmallContentView cached.
     */
    public Notification buildNotification()

    {
        // Shadows the notification field; inside this method the payload is reached through
        // this.notification.
        Notification notification = null;

        try
        {
            PALogger.log("Going to build the enriched notification");
            // The standard fields set here are what the system shows if the custom RemoteViews
            // below cannot be built.
            Notification.Builder builder = new Notification.Builder(context);

            //Set the notification's open intent
            PendingIntent intent = getPendingIntentForAction(PAClickType.PADefaultLayoutClick, -1, getLaunchIntentClassName(this.notification), null);
            // No extras bundle is passed, but this.bundle still reaches the intent through
            // getIntentBundleForZalleFenActions.
            builder.setContentIntent(intent);

            //Set the notification small icon
            builder.setSmallIcon(getNotificationSmallIcon(context));

            //Set the ticker (the text that rises in the upper area)
            builder.setTicker(this.notification.getTitle());

            //Set the content's title
            builder.setContentTitle(this.notification.getTitle());

            //Set the content's text
            builder.setContentText(this.notification.getText());

            //Make the notification disappear on click
            builder.setAutoCancel(true);

            //Time
            builder.setWhen(System.currentTimeMillis());

            //Set icon's background color
            int backgroundColor = PASharedData.getInstance(context).getPrefInt("NOTIFICATION_ICON_BACKGROUND_COLOR", 0);
            // A stored value of 0 counts as unset, so fully transparent black can never be chosen
            // as the icon colour.
            if (backgroundColor != 0 && PAConfig.PADeviceCapabilities.PA_NOTIFICATION_ICON_BACKGROUND_COLOR)
            {
                builder.setColor(backgroundColor);
            }

            // Reads the synced configuration, here only for the priority value.
            PASyncConfigurationModel sharedPrefsHelper = new PASyncConfigurationModel(context);

            //Priority
            if (PAConfig.PADeviceCapabilities.PA_NOTIFICATION_PRIORITY)
            {
                builder.setPriority(sharedPrefsHelper.getPriority());
            }

            //Defaults
            int defaults = getDefaults(true);
            // Sound, vibration and lights follow getDefaults; the sound block below may override
            // them.
            builder.setDefaults(defaults);

            //Styling
            if (PAConfig.PADeviceCapabilities.PA_SUPPORT_BIG_TEXT_STYLE)
            {
                // Big text lets the full message show when the system default layout is expanded.
                Notification.BigTextStyle style = new Notification.BigTextStyle().bigText(this.notification.getText());
                builder.setStyle(style);
            }

            //Sound
            if (this.notification.getSound() != null)
            {
                // The literal "silent" clears every default, vibration and lights included, not
                // only the sound.
                if (this.notification.getSound().equals("silent"))
                {
                    builder.setDefaults(0);
                }
                else if (defaults == -1 || defaults == (Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS))
                {
                    // A raw resource named after the sound is used when it exists; otherwise the
                    // system default notification sound is used.
                    builder.setSound(getNotificationSound(context, this.notification.getSound()));
                }
            }


            //Build the native notification voila
            notification = builder.build();

            //Contents
            RemoteViews contentView = null;
            // Control-group campaigns and campaigns without a template get only the small view,
            // never a big view. contentViewBig then stays null and no features-view event is sent.
            // campaign must be non-null on this path: a null campaign throws and the method
            // returns null.
            RemoteViews contentViewBig = null;

            //Handle if part of control group, or a text only notification
            if (campaign.isPartOfControlGroup() || template == null)
            {
                //Small
                contentView = getSmallContentView();
                // When the small view fails, the builder's standard layout stays in place.
                if (contentView != null)
                {
                    notification.contentView = contentView;
                }
            }

            //Handle not in control group
            else
            {
                //Small
                if (template.getSettings().isShowSmallView())
                {
                    contentView = getSmallContentView();
                    if (contentView != null)
                    {
                        notification.contentView = contentView;
                    }
                }

                //Expandable big
                if (PAConfig.PADeviceCapabilities.PA_SUPPORT_BIG_CONTENT_VIEW)
                {
                    // Null here covers an unknown layout id, a missing main image without
                    // isBuildWithoutMainImage, a feature that could not be filled, and any
                    // exception.
                    contentViewBig = getBigContentView();
                    if (contentViewBig != null)
                    {
                        notification.bigContentView = contentViewBig;
                    }

                    //In case the template represented by this campaign shouldn't have a big layout (only rich small view), we try to build a rich small view without the main image, but with other features' data
                    else
                    {
                        //Delete the "drag to expand" icon from the small view if existing
                        if (template.getSettings().isShowDragToExpand() && contentView != null)
                        {
                            contentView.setViewVisibility(PANotificationUtils.getIdentifier("notification_drag_to_expand_image_view", "id", context), View.GONE);
                        }

                        //Build the new content for the big view
                        contentViewBig = getSmallContentView();
                        if (contentViewBig != null)
                        {
                            //Set the relevant elements to be visible (same as in big view)
                            contentViewBig.setViewVisibility(PANotificationUtils.getIdentifier("notification_drag_to_expand_image_view", "id", context), View.GONE);
                            // Raising the line limit to 10 is what makes the expanded copy show
                            // more text than the collapsed small view.
                            contentViewBig.setInt(PANotificationUtils.getIdentifier("notification_message_text_view", "id", context), "setMaxLines", 10);

                            //Add the new layout to the notification
                            notification.bigContentView = contentViewBig;
                        }
                    }
                }
            }

            //Report the push received event
            long timeCreated = System.currentTimeMillis();
            // One timestamp is shared by both events so that they can be matched.
            PAEventManager.reportPushReceivedEvent(context, this.notification, campaign, timeCreated);

            // Also true when the big view is the expanded small-view copy, in which case
            // localArticles may be null or left over from an earlier build.
            if (contentViewBig != null)
            {
                //Report the enrichment view event
                PAEventManager.reportPushFeaturesViewEvent(context, this.notification, campaign, localArticles, timeCreated);
            }

        }
        catch (Exception e)
        {
            notification = null;
            // Any failure, including a null campaign or template settings, discards the partly
            // built notification.
            PALogger.logError("Could not create enriched notification: " + e.getLocalizedMessage());
        }

        return notification;
    }

    /**
     * Returns the notification's own launch class. Otherwise it returns the
     * ZalleFen_DefaultLaunchIntentClass manifest meta-data value, or else null. Empty strings
     * count as missing, so callers never get an empty name.
     */
    private String getLaunchIntentClassName(PANotification notification)
    {
        String className;

        // An empty name is treated like null, so the manifest default is used.
        if (notification.getLaunchIntentClassName() != null && notification.getLaunchIntentClassName().length() != 0)
        {
            className = notification.getLaunchIntentClassName();
        }

        else
        {
            //Try to get from manifest meta data
            className = PAGeneralUtils.getStringFromMetaDataByKey("ZalleFen_DefaultLaunchIntentClass", context);
            // Normalises an empty meta-data value to null, so callers only check for null.
            if (className == null || className.length() == 0)
            {
                className = null;
            }
        }

        return className;
    }

    /**
     * Posts a notification that needs no campaign or template. Because template is usually null
     * here, getSmallContentView hides the share and drag icons. Nothing is returned; failures are
     * only logged.
     */
    public void buildDefaultNotification()
    {
        // Any exception before notify leaves nothing shown and no event reported.
        try
        {
            //Build the notification
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

            //Title
            if (PAStringUtils.isEmptyString(notification.getTitle()))
            {
                // This changes the payload itself, so the small view and the serialized
                // PANotification extra built later both carry the application name as the title.
                notification.setTitle(PAGeneralUtils.getApplicationName(context));
            }

            //Message
            if (PAStringUtils.isEmptyString(notification.getText()))
            {
                PALogger.logError("No message found in notification payload");
                // An empty message aborts before anything is posted or reported.
                return;
            }

            //Set up the notification
            builder.setContentTitle(notification.getTitle());
            builder.setContentText(notification.getText());
            // Uses the same icon resolution as the enriched path.
            builder.setSmallIcon(PANotificationBuilder.getNotificationSmallIcon(context));
            builder.setAutoCancel(true);

            //Defaults
            int defaults = getDefaults(true);
            // Same defaults table as buildNotification, including the silent and custom-sound
            // rules below.
            builder.setDefaults(defaults);

            //Style
            if (PAConfig.PADeviceCapabilities.PA_SUPPORT_BIG_TEXT_STYLE)
            {
                NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle().bigText(notification.getText());
                builder.setStyle(style);
            }

            //Set icon's background color
            int backgroundColor = PASharedData.getInstance(context).getPrefInt("NOTIFICATION_ICON_BACKGROUND_COLOR", 0);
            if (backgroundColor != 0 && PAConfig.PADeviceCapabilities.PA_NOTIFICATION_ICON_BACKGROUND_COLOR)
            {
                builder.setColor(backgroundColor);
            }

            //Intent
            PendingIntent intent = getPendingIntentForAction(PAClickType.PADefaultLayoutClick, -1, getLaunchIntentClassName(this.notification), bundle);
            // Unlike buildNotification, this passes the caller's bundle explicitly, so its keys
            // are applied both before and inside the ZalleFen bundle.
            builder.setContentIntent(intent);

            //Sound
            if (this.notification.getSound() != null)
            {
                if (this.notification.getSound().equals("silent"))
                {
                    builder.setDefaults(0);
                }
                else if (defaults == -1 || defaults == (Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS))
                {
                    // Only reached when the defaults include sound (-1 or 5); otherwise the
                    // requested sound is dropped.
                    builder.setSound(getNotificationSound(context, this.notification.getSound()));
                }
            }

            //Set time
            builder.setWhen(System.currentTimeMillis());

            //Small content
            RemoteViews contentView = getSmallContentView();
            if (contentView != null)
            {
                // With NotificationCompat the custom view is passed through the builder, not
                // assigned to the field afterwards.
                builder.setContent(contentView);
            }

            //Build the native notification voila
            Notification notification = builder.build();

            //Add the big view
            if (PAConfig.PADeviceCapabilities.PA_SUPPORT_BIG_CONTENT_VIEW)
            {
                // The expanded view is a second copy of the small layout with the drag icon hidden
                // and the message allowed 10 lines, the same fallback buildNotification uses.
                RemoteViews contentViewBig = getSmallContentView();
                if (contentViewBig != null)
                {
                    //Set the relevant elements to be visible (same as in big view)
                    contentViewBig.setViewVisibility(PANotificationUtils.getIdentifier("notification_drag_to_expand_image_view", "id", context), View.GONE);
                    contentViewBig.setInt(PANotificationUtils.getIdentifier("notification_message_text_view", "id", context), "setMaxLines", 10);

                    //Add the new layout to the notification
                    notification.bigContentView = contentViewBig;
                }
            }

            //Extras
            builder.setExtras(bundle);

            //Show
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Posted under the internal id, replacing any notification already shown with that id.
            notificationManager.notify(this.notification.getInternalNotificationId(), notification);

            //Report the push received event
            long timeCreated = System.currentTimeMillis();
            // The same push-received event as the enriched path; no features-view event is sent
            // here.
            PAEventManager.reportPushReceivedEvent(context, this.notification, campaign, timeCreated);
        }
        catch (Exception e)
        {
            PALogger.logError("Could not create notification. One of the parameters is missing");
        }

    }

    /**
     * Builds and posts a poll: a small view with the question, and where big content views are
     * supported, a big view whose layout comes from the poll's layout id plus up to three answer
     * rows with their own tap intents. Returns nothing. Each failure or abort inside the big-view
     * block returns before notify, so nothing is shown and no events are reported.
     */
    public void buildPollNotification(PAPoll poll)
    {
        try
        {
            PALogger.log("Going to build the enriched notification");
            // The manager is fetched first because posting happens at the end of this method.
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification.Builder builder = new Notification.Builder(context);

            //Set the notification's open intent
            PendingIntent intent = getPendingIntentForPoll(poll, null, PAClickType.PAPollDefaultView, -1, getLaunchIntentClassName(this.notification));
            builder.setContentIntent(intent);

            //Set the notification small icon
            builder.setSmallIcon(getNotificationSmallIcon(context));

            //Set the ticker (the text that rises in the upper area)
            builder.setTicker(poll.getText());

            //Set the content's title
            builder.setContentTitle(this.notification.getTitle());

            //Set the content's text
            builder.setContentText(poll.getText());

            //Make the notification disappear on click
            builder.setAutoCancel(true);

            //Time
            builder.setWhen(System.currentTimeMillis());

            //Set icon's background color
            int backgroundColor = PASharedData.getInstance(context).getPrefInt("NOTIFICATION_ICON_BACKGROUND_COLOR", 0);
            if (backgroundColor != 0 && PAConfig.PADeviceCapabilities.PA_NOTIFICATION_ICON_BACKGROUND_COLOR)
            {
                builder.setColor(backgroundColor);
            }

            // The same priority configuration as the enriched path.
            PASyncConfigurationModel sharedPrefsHelper = new PASyncConfigurationModel(context);

            //Priority
            if (PAConfig.PADeviceCapabilities.PA_NOTIFICATION_PRIORITY)
            {
                builder.setPriority(sharedPrefsHelper.getPriority());
            }

            //Defaults
            int defaults = getDefaults(true);
            // Same defaults table as the other build paths.
            builder.setDefaults(defaults);


            //Styling
            if (PAConfig.PADeviceCapabilities.PA_SUPPORT_BIG_TEXT_STYLE)
            {
                Notification.BigTextStyle style = new Notification.BigTextStyle().bigText(poll.getText());
                builder.setStyle(style);
            }

            //Sound
            if (this.notification.getSound() != null && (defaults == -1 || defaults == (Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS)))
            {
                builder.setSound(getNotificationSound(context, this.notification.getSound()));
            }

            // Builds the collapsed view and caches the poll image in mainNotificationImage for the
            // big view below.
            RemoteViews contentView = getSmallContentViewForPoll(poll);
            if (contentView != null)
            {
                builder.setContent(contentView);
            }

            //Build the native notification voila
            Notification notification = builder.build();

            //Expandable big
            if (PAConfig.PADeviceCapabilities.PA_SUPPORT_BIG_CONTENT_VIEW)
            {
                //Remote view creation
                RemoteViews contentViewBig;
                // Any exception in building the big view is caught by the catch below, which also
                // returns before notify.
                try
                {
                    //Get layout name
                    String layoutName = getLayoutXmlNameForLayoutId(poll.getLayoutId());
                    // A layout id without a mapping aborts the whole poll; the notification is not
                    // posted.
                    if (layoutName == null)
                    {
                        return;
                    }

                    // The layout resource is looked up by name in the app's package, for example
                    // "poll_text1" for the id "poll_text".
                    contentViewBig = new RemoteViews(context.getApplicationContext().getPackageName(), PANotificationUtils.getIdentifier(layoutName, "layout", context));

                    //Background
                    setBackgroundColorAccordingToTheme(poll.getTheme(), contentViewBig, "notification_base_layout");

                    //Various variables
                    Bitmap drawable;

                    //No main image
                    if (poll.getLayoutId().equals("poll_images"))
                    {
                        //A. Hide the main image layout
                        contentViewBig.setViewVisibility(PANotificationUtils.getIdentifier("notification_wide_image_upper_layout", "id", context), View.GONE);
                        contentViewBig.setViewVisibility(PANotificationUtils.getIdentifier("notification_upper_layout", "id", context), View.GONE);

                        //B. Apply all the relevant data - icon, title, message

                        //Application icon
                        int iconId = getApplicationIcon(context);
                        contentViewBig.setImageViewResource(PANotificationUtils.getIdentifier("notification_icon_no_main_image", "id", context), iconId);

                        //Title
                        contentViewBig.setTextViewText(PANotificationUtils.getIdentifier("notification_title_no_main_image", "id", context), this.notification.getTitle());

                        //Message
                        contentViewBig.setTextViewText(PANotificationUtils.getIdentifier("notification_subtitle_no_main_image", "id", context), poll.getText());

                        //C. Set the click action
                        PendingIntent pendingIntent = getPendingIntentForPoll(poll, null, PAClickType.PAPollQuestion, -1, getLaunchIntentClassName(this.notification));
                        contentViewBig.setOnClickPendingIntent(PANotificationUtils.getIdentifier("notification_upper_layout_no_main_image", "id", context), pendingIntent);

                        //D. Theme
                        setMainTextColorAccordingToTheme(poll.getTheme(), contentViewBig, "notification_title_no_main_image");
                        setMainTextColorAccordingToTheme(poll.getTheme(), contentViewBig, "notification_subtitle_no_main_image");
                    }

                    //With main image
                    else if (poll.getLayoutId().equals("poll_text") || poll.getLayoutId().equals("poll_text_wide_image"))
                    {
                        //Icon
                        drawable = null;

                        //Either download the relevant main image, or take the main notification image
                        if (!PAStringUtils.isEmptyString(poll.getImageUrl()))
                        {
                            //Take main notification image from cache
                            if (mainNotificationImage == null && !didTryDownloadingMainNotificationImage)
                            {
                                // The downloaded bitmap is not stored back into the cache on this
                                // path.
                                drawable = PAImageUtils.drawableFromUrl(context, poll.getImageUrl(), false, false);
                            }

                            else
                            {
                                drawable = mainNotificationImage;
                            }
                        }

                        //Only if the drawable exists do we omit the "images only" template
                        if (drawable != null)
                        {
                            //A. Hide the "images only" layout
                            contentViewBig.setViewVisibility(PANotificationUtils.getIdentifier("notification_upper_layout_no_main_image", "id", context), View.GONE);

                            //B. Apply all the relevant data - icon, title, message, and main image
                            contentViewBig.setImageViewBitmap(PANotificationUtils.getIdentifier("notification_main_image_view", "id", context), drawable);

                            //Application icon
                            int iconId = getApplicationIcon(context);
                            contentViewBig.setImageViewResource(PANotificationUtils.getIdentifier("notification_icon", "id", context), iconId);

                            //Title
                            contentViewBig.setTextViewText(PANotificationUtils.getIdentifier("notification_title", "id", context), this.notification.getTitle());

                            //Message
                            contentViewBig.setTextViewText(PANotificationUtils.getIdentifier("notification_subtitle", "id", context), poll.getText());

                            //C. Set the click action
                            if (poll.getLayoutId().equals("poll_text"))
                            {
                                PendingIntent pendingIntent = getPendingIntentForPoll(poll, null, PAClickType.PAPollQuestion, -1, getLaunchIntentClassName(this.notification));
                                contentViewBig.setOnClickPendingIntent(PANotificationUtils.getIdentifier("notification_upper_layout", "id", context), pendingIntent);
                            }
                            else
                            {
                                PendingIntent pendingIntent = getPendingIntentForPoll(poll, null, PAClickType.PAPollQuestion, -1, getLaunchIntentClassName(this.notification));
                                contentViewBig.setOnClickPendingIntent(PANotificationUtils.getIdentifier("notification_wide_image_upper_layout", "id", context), pendingIntent);
                            }


                            //D. Theme
                            if (!poll.getLayoutId().equals("poll_text_wide_image"))
                            {
                                setMainTextColorAccordingToTheme(poll.getTheme(), contentViewBig, "notification_title");
                                setMainTextColorAccordingToTheme(poll.getTheme(), contentViewBig, "notification_subtitle");
                            }

                            else
                            {
                                setMainTextColorAccordingToTheme("dark", contentViewBig, "notification_title");
                                setMainTextColorAccordingToTheme("dark", contentViewBig, "notification_subtitle");
                            }

                        }

                        //Cannot get main image, so cancelling the "text only" display. Instead we do the opposite - delete the main image from the "text only" and let the image only display
                        else
                        {
                            //A. Hide the main image layout
                            contentViewBig.setViewVisibility(PANotificationUtils.getIdentifier("notification_wide_image_upper_layout", "id", context), View.GONE);
                            contentViewBig.setViewVisibility(PANotificationUtils.getIdentifier("notification_upper_layout", "id", context), View.GONE);

                            //B. Apply all the relevant data - icon, title, message

                            //Application icon
                            int iconId = getApplicationIcon(context);
                            contentViewBig.setImageViewResource(PANotificationUtils.getIdentifier("notification_icon_no_main_image", "id", context), iconId);

                            //Title
                            contentViewBig.setTextViewText(PANotificationUtils.getIdentifier("notification_title_no_main_image", "id", context), this.notification.getTitle());

                            //Message
                            contentViewBig.setTextViewText(PANotificationUtils.getIdentifier("notification_subtitle_no_main_image", "id", context), poll.getText());

                            //C. Set the click action
                            PendingIntent pendingIntent = getPendingIntentForPoll(poll, null, PAClickType.PAPollQuestion, -1, getLaunchIntentClassName(this.notification));
                            contentViewBig.setOnClickPendingIntent(PANotificationUtils.getIdentifier("notification_upper_layout_no_main_image", "id", context), pendingIntent);

                            //D. Theme
                            setMainTextColorAccordingToTheme(poll.getTheme(), contentViewBig, "notification_title_no_main_image");
                            setMainTextColorAccordingToTheme(poll.getTheme(), contentViewBig, "notification_subtitle_no_main_image");
                        }
                    }

                    //Handle answers now
                    String text;
                    String imageUrl;
                    // Answers are processed in list order, and the index picks the row. Index 0
                    // fills the "first" row, 1 the "second", 2 the "third"; any other index keeps
                    // "first" and overwrites that row.
                    for (int i = 0; i < poll.getAnswers().size(); i++)
                    {
                        PAPollAnswer answer = poll.getAnswers().get(i);
                        String prefix = "first";
                        if (i == 1)
                        {
                            prefix = "second";
                        }
                        else if (i == 2)
                        {
                            prefix = "third";
                        }

                        //Set it as visible
                        contentViewBig.setViewVisibility(PANotificationUtils.getIdentifier("notification_bottom_layout_" + prefix + "_layout", "id", context), View.VISIBLE);

                        //Text
                        boolean textEmpty = PAStringUtils.isEmptyString(answer.getText());
                        // The text, its background and its container are shown or hidden together.
                        if (!textEmpty)
                        {
                            text = answer.getText();
                            contentViewBig.setTextViewText(PANotificationUtils.getIdentifier("notification_bottom_" + prefix + "_text_view", "id", context), text);
                            contentViewBig.setViewVisibility(PANotificationUtils.getIdentifier("notification_bottom_" + prefix + "_text_view", "id", context), View.VISIBLE);
                            contentViewBig.setViewVisibility(PANotificationUtils.getIdentifier("notification_bottom_" + prefix + "_text_view_background", "id", context), View.VISIBLE);
                            contentViewBig.setViewVisibility(PANotificationUtils.getIdentifier("notification_bottom_" + prefix + "_text_views_layout", "id", context), View.VISIBLE);
                        }
                        else
                        {
                            contentViewBig.setViewVisibility(PANotificationUtils.getIdentifier("notification_bottom_" + prefix + "_text_view", "id", context), View.GONE);
                            contentViewBig.setViewVisibility(PANotificationUtils.getIdentifier("notification_bottom_" + prefix + "_text_view_background", "id", context), View.GONE);
                            contentViewBig.setViewVisibility(PANotificationUtils.getIdentifier("notification_bottom_" + prefix + "_text_views_layout", "id", context), View.GONE);
                        }

                        //Image
                        boolean imageEmpty = PAStringUtils.isEmptyString(answer.getImageUrl());
                        // Each answer image is downloaded on its own and not cached; a failed
                        // download aborts the whole poll.
                        if (!imageEmpty)
                        {
                            imageUrl = answer.getImageUrl();
                            drawable = PAImageUtils.drawableFromUrl(context, imageUrl, false, true);

                            if (drawable != null)
                            {
                                contentViewBig.setImageViewBitmap(PANotificationUtils.getIdentifier("notification_bottom_" + prefix + "_image_view", "id", context), drawable);
                                contentViewBig.setViewVisibility(PANotificationUtils.getIdentifier("notification_bottom_" + prefix + "_image_view", "id", context), View.VISIBLE);
                            }
                            else
                            {
                                PALogger.logError("Answer#" + (i + 1) + " should have image, but could not download it. Aborting...");
                                // Returns before notify, so a single missing answer image
                                // suppresses the entire notification.
                                return;
                            }
                        }
                        else
                        {
                            contentViewBig.setViewVisibility(PANotificationUtils.getIdentifier("notification_bottom_" + prefix + "_image_view", "id", context), View.GONE);
                        }

                        //Intent
                        PendingIntent pendingIntent = getPendingIntentForPoll(poll, answer, PAClickType.PAPollAnswer + "_" + i, i, getLaunchIntentClassName(this.notification));
                        contentViewBig.setOnClickPendingIntent(PANotificationUtils.getIdentifier("notification_bottom_layout_" + prefix + "_layout", "id", context), pendingIntent);

                        //Validation - cannot have both image and text empty
                        if (textEmpty && imageEmpty)
                        {
                            PALogger.logError("Text and image were not supplied for answer #" + (i + 1) + ". Aborting...");
                            return;
                        }
                    }

                    //Assign layout to notification
                    notification.bigContentView = contentViewBig;
                }
                catch (Exception e)
                {
                    PALogger.logError("Couldn't create the big view layout for poll");
                    return;
                }
            }

            //Show
            notificationManager.notify(this.notification.getInternalNotificationId(), notification);

            //Report the push received event
            long timeCreated = System.currentTimeMillis();
            PAEventManager.reportPushReceivedEvent(context, this.notification, campaign, timeCreated);

            //Report the poll received event
            PAEventManager.reportPollView(context, this.notification, poll, timeCreated);
        }
        catch (Exception e)
        {
            PALogger.log("BuildPoll failed: " + e.getLocalizedMessage());
        }

    }

    /**
     * "dark" gives a black background and any other value a white one. Only a missing view id is
     * caught here; any other exception, such as from a null theme, goes to the caller's catch.
     */
    private void setBackgroundColorAccordingToTheme(String theme, RemoteViews remoteViews, String elementIdString)
    {
        try
        {
            if (theme.equals("dark"))
            {
                remoteViews.setInt(PANotificationUtils.getIdentifier(elementIdString, "id", context), "setBackgroundColor", Color.BLACK);
            }

            else
            {
                remoteViews.setInt(PANotificationUtils.getIdentifier(elementIdString, "id", context), "setBackgroundColor", Color.WHITE);
            }
        }
        catch (PANotificationMissingIdException e)
        {
            PALogger.logError("Failed to set background color according to current theme");
        }
    }

    /**
     * Text is the inverse of the background: white for "dark", black otherwise. A missing view id
     * is only logged, and the view keeps the colour from its layout.
     */
    private void setMainTextColorAccordingToTheme(String theme, RemoteViews remoteViews, String elementIdString)
    {
        try
        {
            if (theme.equals("dark"))
            {
                remoteViews.setTextColor(PANotificationUtils.getIdentifier(elementIdString, "id", context), Color.WHITE);
            }

            else
            {
                remoteViews.setTextColor(PANotificationUtils.getIdentifier(elementIdString, "id", context), Color.BLACK);
            }
        }
        catch (PANotificationMissingIdException e)
        {
            PALogger.logError("Failed to set text color according to current theme");
        }
    }

    /**
     * Dividers take the text colour, white on "dark" and black otherwise, so they stay visible
     * against the background.
     */
    private void setDividerColorAccordingToTheme(String theme, RemoteViews remoteViews, String elementIdString)
    {
        try
        {
            if (theme.equals("dark"))
            {
                remoteViews.setInt(PANotificationUtils.getIdentifier(elementIdString, "id", context), "setBackgroundColor", Color.WHITE);
            }

            else
            {
                remoteViews.setInt(PANotificationUtils.getIdentifier(elementIdString, "id", context), "setBackgroundColor", Color.BLACK);
            }
        }
        catch (PANotificationMissingIdException e)
        {
            PALogger.logError("Failed to set divider color according to current theme");
        }
    }

    /**
     * Maps a template or poll layout id to a layout resource name, and returns null for an id it
     * does not know. Several ids share one layout: "content_with_two", "content_with_three" and
     * "no_enrich_reg_img" all give "content1". The two-or-three choice is made later by the feed
     * builders, and the no_enrich feature hides the feed area. A null id throws, and the callers'
     * catch blocks handle it.
     */
    private String getLayoutXmlNameForLayoutId(String layoutId)
    {
        //Accordingly determine the layout file
        String layoutName = null;
        //1. Content with recommendations feed
        if (layoutId.equals("content_with_two") || layoutId.equals("content_with_three"))
        {
            layoutName = "content1";
        }

        //2. Content with wide image and recommendations feed
        else if (layoutId.equals("content_wide_image_with_two") || layoutId.equals("content_wide_image_with_three"))
        {
            layoutName = "content2";
        }

        //3. Buttons side
        else if (layoutId.equals("buttons_side"))
        {
            layoutName = "action_buttons1";
        }


        //4. Buttons bottom
        else if (layoutId.equals("buttons_bottom"))
        {
            layoutName = "action_buttons2";
        }

        //5. Poll with multiple images
        else if (layoutId.equals("poll_images"))
        {
            layoutName = "poll_images1";
        }

        //6. Poll with text
        else if (layoutId.equals("poll_text"))
        {
            layoutName = "poll_text1";
        }

        //7. Poll with text and wide image
        else if (layoutId.equals("poll_text_wide_image"))
        {
            layoutName = "poll_text2";
        }

        //8. No enrichment, regular image
        else if (layoutId.equals("no_enrich_reg_img"))
        {
            layoutName = "content1";
        }

        //9. No enrichment, wide image
        else if (layoutId.equals("no_enrich_wide_img"))
        {
            layoutName = "content2";
        }

        return layoutName;
    }

    private Bundle getIntentBundleForZalleFenActions(String click, int buttonPosition, Bundle existingBundle)
    {
        // Returns a new Bundle and only reads existingBundle. The ZalleFen keys are written after
        // putAll, so they replace equal keys from existingBundle. A null campaign is allowed and
        // just leaves PACampaign out. PAPosition is omitted only for -1.
        Bundle b = new Bundle();

        //Existing bundle
        if (existingBundle != null)
        {
            // Copies the caller's keys first so that the keys written below override them.
            b.putAll(existingBundle);
        }

        //Campaign
        if (campaign != null)
        {
            // The campaign and the notification are serialized as JSON text for PAActivity to read
            // back.
            b.putString("PACampaign", campaign.toJSON().toString());
        }

        //Notification
        b.putString("PANotification", notification.toJSON().toString());

        //Click
        b.putString("PAClickType", click);

        //Position
        if (buttonPosition != -1)
        {
            b.putInt("PAPosition", buttonPosition);
        }

        return b;
    }

    /**
     * Builds the PAActivity intent for one tap target. Its action is the click type plus "_" plus
     * the internal id, for example "SmallView_17". All PendingIntents here use request code 0 with
     * FLAG_UPDATE_CURRENT, and extras do not count toward PendingIntent identity, so only the
     * action keeps targets apart. Two targets with the same action share one PendingIntent, which
     * holds the extras of the later call.
     */
    private PendingIntent getPendingIntentForAction(String click, int buttonPosition, String launchIntentClassName, Bundle existingBundle)
    {
        Intent intent = new Intent();
        intent.setClass(this.context, PAActivity.class);
        // NEW_TASK is needed because the intent starts from outside an activity. CLEAR_TOP with
        // SINGLE_TOP reuses an open PAActivity instead of stacking another.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        intent.setAction(click + "_" + notification.getInternalNotificationId());

        //Extras
        if (launchIntentClassName != null && launchIntentClassName.length() > 0)
        {
            // Written first, so a PAIntent key in existingBundle or in the builder's bundle
            // replaces this launch class.
            intent.putExtra("PAIntent", launchIntentClassName);
        }

        // Extras are applied in this order: launch class, then existingBundle, then the builder's
        // bundle plus the ZalleFen keys. Each putExtras call replaces equal keys. PACampaign,
        // PANotification, PAClickType and PAPosition therefore always win over anything passed in.
        if (existingBundle != null)
        {
            intent.putExtras(existingBundle);
        }

        //Draw from the predefined bundle in the notification builder instance
        Bundle zalleFenBundle = getIntentBundleForZalleFenActions(click, buttonPosition, this.bundle);
        intent.putExtras(zalleFenBundle);

        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        return pendingIntent;
    }

    /**
     * Builds the play-button target. The launch class is placed inside the video bundle, and the
     * builder's bundle is not merged, so caller extras do not reach video taps. The PAClickType
     * extra is "Video" and PAPosition is left out.
     */
    private PendingIntent getPendingIntentForVideo(String videoUrl, String launchIntentClassName)
    {
        Intent intent = new Intent();
        intent.setClass(this.context, PAActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        intent.setAction(PAClickType.PAVideoClick + "_" + notification.getInternalNotificationId());

        //Video url bundle
        Bundle videoBundle = new Bundle();
        videoBundle.putString("PAVideoUrl", videoUrl);

        //Extras
        if (launchIntentClassName != null && launchIntentClassName.length() > 0)
        {
            videoBundle.putString("PAIntent", launchIntentClassName);
        }

        //Draw from the predefined bundle in the notification builder instance
        Bundle zalleFenBundle = getIntentBundleForZalleFenActions(PAClickType.PAVideoClick, -1, videoBundle);
        intent.putExtras(zalleFenBundle);

        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        return pendingIntent;
    }

    /**
     * Example: the article at feed position 2 gets the click type "Enrichment_2", the action
     * "Enrichment_2_" followed by the internal id, PAPosition 2, and a PAArticle extra, which the
     * ZalleFen keys cannot override.
     */
    private PendingIntent getArticlePendingIntent(PAArticle article, int feedPosition, String launchIntentClassName)
    {
        //Put the PAArticle object as a JSON string in a Bundle
        Bundle bundle = new Bundle();

        bundle.putString("PAArticle", article.toJSON().toString());

        return getPendingIntentForAction(PAClickType.PAEnrichmentClick + "_" + feedPosition, feedPosition, launchIntentClassName, bundle);
    }

    /**
     * Unlike the other intent builders, the action ends with getNotificationId rather than the
     * internal id. The PAClickType extra is always PAEnrichmentClick; the clickType argument
     * reaches only the action. The poll, the answer and the launch class are written after the
     * ZalleFen bundle, so they replace equal keys from the builder's bundle.
     */
    private PendingIntent getPendingIntentForPoll(PAPoll poll, PAPollAnswer answer, String clickType, int answerPosition, String launchIntentClassName)
    {
        Intent intent = new Intent();
        intent.setClass(this.context, PAActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Example: the default view of notification "n1" gets the action "Poll_DefaultView_n1",
        // and the question header gets "Poll_Question_n1", so their PendingIntents stay distinct.
        intent.setAction(clickType + "_" + notification.getNotificationId());
        Bundle zalleFenBundle = getIntentBundleForZalleFenActions(PAClickType.PAEnrichmentClick, answerPosition, bundle);
        intent.putExtras(zalleFenBundle);

        intent.putExtra("PAPoll", poll.toJSON().toString());

        if (answer != null)
        {
            intent.putExtra("PAPollAnswer", answer.toJSON().toString());
        }

        //Extras
        if (launchIntentClassName != null && launchIntentClassName.length() > 0)
        {
            intent.putExtra("PAIntent", launchIntentClassName);
        }

        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        return pendingIntent;
    }

    /**
     * Builds the collapsed custom layout from the "small" resource and caches the downloaded main
     * image for later views. It returns null after any exception, so callers fall back to the
     * standard layout. The image, the video overlay and the share or drag icon are each either
     * shown or explicitly hidden, so the layout's own defaults do not leak through.
     */
    private RemoteViews getSmallContentView()
    {
        RemoteViews contentView = null;
        try
        {
            PALogger.log("Going to add rich small view to notification");

            //Remote view creation
            contentView = new RemoteViews(context.getApplicationContext().getPackageName(), PANotificationUtils.getIdentifier("small", "layout", context));

            //Main image
            Bitmap drawable = null;
            if (notification.getImageUrl() != null && notification.getImageUrl().length() > 0)
            {
                //Take main notification image from cache
                if (mainNotificationImage == null && !didTryDownloadingMainNotificationImage)
                {
                    drawable = PAImageUtils.drawableFromUrl(context, notification.getImageUrl(), false, false);
                }

                else
                {
                    drawable = mainNotificationImage;
                }
            }

            if (drawable != null)
            {
                // Storing the image here is what lets the big view and a second small view skip
                // the download.
                mainNotificationImage = drawable;

                PALogger.log("Adding main image to small view");
                contentView.setViewVisibility(PANotificationUtils.getIdentifier("notification_main_image_view", "id", context), View.VISIBLE);
                contentView.setImageViewBitmap(PANotificationUtils.getIdentifier("notification_main_image_view", "id", context), drawable);
            }
            else if (PASharedData.getInstance(context).getPrefBoolean("ICON_AS_DEFAULT_IMAGE_IN_SMALL_VIEW", false))
            {
                drawable = PAImageUtils.bitmapFromResource(context, getApplicationIcon(context));
                contentView.setViewVisibility(PANotificationUtils.getIdentifier("notification_icon_image_view", "id", context), View.GONE);
                contentView.setViewVisibility(PANotificationUtils.getIdentifier("notification_main_image_view", "id", context), View.VISIBLE);
                contentView.setImageViewBitmap(PANotificationUtils.getIdentifier("notification_main_image_view", "id", context), drawable);
            }
            else
            {
                PALogger.log("No main image for this rich small view, let's hide it");
                contentView.setViewVisibility(PANotificationUtils.getIdentifier("notification_main_image_view", "id", context), View.GONE);
            }

            //Play over video when exists
            if (!PAStringUtils.isEmptyString(notification.getVideoUrl()))
            {
                contentView.setViewVisibility(PANotificationUtils.getIdentifier("notification_main_play_image_view", "id", context), View.VISIBLE);
                contentView.setImageViewBitmap(PANotificationUtils.getIdentifier("notification_main_play_image_view", "id", context), PAImageUtils.getPlayOverVideoImage());

                PendingIntent pendingIntent = getPendingIntentForVideo(notification.getVideoUrl(), getLaunchIntentClassName(this.notification));
                contentView.setOnClickPendingIntent(PANotificationUtils.getIdentifier("notification_main_play_image_view", "id", context), pendingIntent);
            }
            else
            {
                contentView.setViewVisibility(PANotificationUtils.getIdentifier("notification_main_play_image_view", "id", context), View.GONE);
            }

            //Set up text and colors
            int blackColor = Color.BLACK;
            contentView.setTextColor(PANotificationUtils.getIdentifier("notification_title_text_view", "id", context), blackColor);
            contentView.setTextColor(PANotificationUtils.getIdentifier("notification_message_text_view", "id", context), blackColor);
            contentView.setTextColor(PANotificationUtils.getIdentifier("notification_time_text_view", "id", context), blackColor);

            int backgroundColor = PASharedData.getInstance(context).getPrefInt("SMALL_VIEW_BACKGROUND_COLOR", 0);
            // A stored colour of 0 counts as unset, so the background falls back to white.
            backgroundColor = backgroundColor != 0 ? backgroundColor : Color.WHITE;
            contentView.setInt(PANotificationUtils.getIdentifier("notification_small_main_layout", "id", context), "setBackgroundColor", backgroundColor);

            contentView.setImageViewResource(PANotificationUtils.getIdentifier("notification_icon_image_view", "id", context), getApplicationIcon(context));
            contentView.setTextViewText(PANotificationUtils.getIdentifier("notification_title_text_view", "id", context), notification.getTitle());
            contentView.setTextViewText(PANotificationUtils.getIdentifier("notification_message_text_view", "id", context), notification.getText());
            // The time text is taken when the view is built, not when the notification is shown.
            contentView.setTextViewText(PANotificationUtils.getIdentifier("notification_time_text_view", "id", context), PANotificationUtils.getCurrentTimeStringInHoursMinuteFormat());

            //Set click listener by intent
            PendingIntent pendingIntent = getPendingIntentForAction(PAClickType.PAMainSmallViewClick, -1, getLaunchIntentClassName(this.notification), null);
            contentView.setOnClickPendingIntent(PANotificationUtils.getIdentifier("notification_small_main_layout", "id", context), pendingIntent);

            //Template
            if (template != null)
            {
                //Share button in small view
                if (template.getSettings().isShowSmallShareButton())
                {
                    //Show it
                    contentView.setViewVisibility(PANotificationUtils.getIdentifier("notification_share_image_view", "id", context), View.VISIBLE);
                    contentView.setViewVisibility(PANotificationUtils.getIdentifier("notification_drag_to_expand_image_view", "id", context), View.GONE);

                    //Set click listener by intent
                    pendingIntent = getPendingIntentForAction(PAClickType.PASmallShareClick, -1, getLaunchIntentClassName(this.notification), null);
                    contentView.setOnClickPendingIntent(PANotificationUtils.getIdentifier("notification_share_image_view", "id", context), pendingIntent);
                }

                //Add the drag to expand icon
                else if (template.getSettings().isShowDragToExpand())
                {
                    //Show icon
                    contentView.setViewVisibility(PANotificationUtils.getIdentifier("notification_drag_to_expand_image_view", "id", context), View.VISIBLE);
                    contentView.setImageViewBitmap(PANotificationUtils.getIdentifier("notification_drag_to_expand_image_view", "id", context), PAImageUtils.getDragToExpandImage(context));

                    //Hide share icon
                    contentView.setViewVisibility(PANotificationUtils.getIdentifier("notification_share_image_view", "id", context), View.GONE);
                }

                //Neither share nor drag to expand
                else
                {
                    contentView.setViewVisibility(PANotificationUtils.getIdentifier("notification_share_image_view", "id", context), View.GONE);
                    contentView.setViewVisibility(PANotificationUtils.getIdentifier("notification_drag_to_expand_image_view", "id", context), View.GONE);
                }
            }

            //No template
            else
            {
                contentView.setViewVisibility(PANotificationUtils.getIdentifier("notification_share_image_view", "id", context), View.GONE);
                contentView.setViewVisibility(PANotificationUtils.getIdentifier("notification_drag_to_expand_image_view", "id", context), View.GONE);
            }
        }
        catch (Exception e)
        {
            contentView = null;
            PALogger.logError("Couldn't create the small view layout");
        }

        return contentView;
    }

    /**
     * Builds the collapsed poll view on the same "small" layout. Unlike getSmallContentView, it
     * has no app-icon fallback, no video overlay, and no share or drag icons, and the background
     * is always white. It caches the poll image in mainNotificationImage, where the poll big view
     * reuses it. It returns null after any exception.
     */
    private RemoteViews getSmallContentViewForPoll(PAPoll poll)
    {
        RemoteViews contentView = null;
        try
        {
            PALogger.log("Going to add rich small view to notification");

            //Remote view creation
            contentView = new RemoteViews(context.getApplicationContext().getPackageName(), PANotificationUtils.getIdentifier("small", "layout", context));

            //Main image
            Bitmap drawable = null;
            if (!PAStringUtils.isEmptyString(poll.getImageUrl()))
            {
                //Take main notification image from cache
                if (mainNotificationImage == null && !didTryDownloadingMainNotificationImage)
                {
                    drawable = PAImageUtils.drawableFromUrl(context, poll.getImageUrl(), false, false);
                }

                else
                {
                    drawable = mainNotificationImage;
                }
            }

            if (drawable != null)
            {
                mainNotificationImage = drawable;

                PALogger.log("Adding main image to small view");
                contentView.setViewVisibility(PANotificationUtils.getIdentifier("notification_main_image_view", "id", context), View.VISIBLE);
                contentView.setImageViewBitmap(PANotificationUtils.getIdentifier("notification_main_image_view", "id", context), drawable);
            }
            else
            {
                PALogger.log("No main image for this rich small view, let's hide it");
                contentView.setViewVisibility(PANotificationUtils.getIdentifier("notification_main_image_view", "id", context), View.GONE);
            }

            //Set up text and colors
            int blackColor = Color.BLACK;
            contentView.setTextColor(PANotificationUtils.getIdentifier("notification_title_text_view", "id", context), blackColor);
            contentView.setTextColor(PANotificationUtils.getIdentifier("notification_message_text_view", "id", context), blackColor);
            contentView.setTextColor(PANotificationUtils.getIdentifier("notification_time_text_view", "id", context), blackColor);
            contentView.setInt(PANotificationUtils.getIdentifier("notification_small_main_layout", "id", context), "setBackgroundColor", Color.WHITE);

            contentView.setImageViewResource(PANotificationUtils.getIdentifier("notification_icon_image_view", "id", context), getApplicationIcon(context));
            contentView.setTextViewText(PANotificationUtils.getIdentifier("notification_title_text_view", "id", context), notification.getTitle());
            // The message line shows the poll question, while the title comes from the payload.
            contentView.setTextViewText(PANotificationUtils.getIdentifier("notification_message_text_view", "id", context), poll.getText());
            contentView.setTextViewText(PANotificationUtils.getIdentifier("notification_time_text_view", "id", context), PANotificationUtils.getCurrentTimeStringInHoursMinuteFormat());

            //Set click listener by intent
            PendingIntent pendingIntent = getPendingIntentForPoll(poll, null, PAClickType.PAPollSmallView, -1, getLaunchIntentClassName(this.notification));
            contentView.setOnClickPendingIntent(PANotificationUtils.getIdentifier("notification_small_main_layout", "id", context), pendingIntent);

            contentView.setViewVisibility(PANotificationUtils.getIdentifier("notification_share_image_view", "id", context), View.GONE);
            contentView.setViewVisibility(PANotificationUtils.getIdentifier("notification_drag_to_expand_image_view", "id", context), View.GONE);
        }
        catch (Exception e)
        {
            contentView = null;
            PALogger.logError("Couldn't create the small view layout");
        }

        return contentView;
    }

    /**
     * Builds the expanded view from the template's layout id, fills the header with or without the
     * main image, and then applies the template features in order. It returns null for an unknown
     * layout, for a missing image that the template does not allow, for any feature builder that
     * fails, and for any exception. buildNotification then falls back to an expanded copy of the
     * small view.
     */
    private RemoteViews getBigContentView()
    {
        //Remote view creation
        RemoteViews contentViewBig = null;
        try
        {
            //Get layout name
            String layoutName = getLayoutXmlNameForLayoutId(template.getLayoutId());
            // An unknown layout id gives no big view, and buildNotification falls back to the
            // expanded small-view copy.
            if (layoutName == null)
            {
                return null;
            }

            contentViewBig = new RemoteViews(context.getApplicationContext().getPackageName(), PANotificationUtils.getIdentifier(layoutName, "layout", context));

            //Background
            setBackgroundColorAccordingToTheme(template.getSettings().getTheme(), contentViewBig, "notification_base_layout");

            //Main image
            Bitmap drawable = null;
            if (notification.getImageUrl() != null && notification.getImageUrl().length() > 0)
            {
                //Take main notification image from cache
                if (mainNotificationImage == null && !didTryDownloadingMainNotificationImage)
                {
                    drawable = PAImageUtils.drawableFromUrl(context, notification.getImageUrl(), false, false);
                }

                else
                {
                    drawable = mainNotificationImage;
                }
            }

            //Only if the drawable exists do we omit the "images only" template
            if (drawable != null)
            {
                //A. Hide the "images only" layout
                contentViewBig.setViewVisibility(PANotificationUtils.getIdentifier("notification_upper_layout_no_main_image", "id", context), View.GONE);

                //B. Apply all the relevant data - icon, title, message, and main image
                contentViewBig.setImageViewBitmap(PANotificationUtils.getIdentifier("notification_main_image_view", "id", context), drawable);

                //Application icon
                int iconId = getApplicationIcon(context);
                contentViewBig.setImageViewResource(PANotificationUtils.getIdentifier("notification_icon", "id", context), iconId);

                //Title
                contentViewBig.setTextViewText(PANotificationUtils.getIdentifier("notification_title", "id", context), notification.getTitle());

                //Message
                contentViewBig.setTextViewText(PANotificationUtils.getIdentifier("notification_subtitle", "id", context), notification.getText());

                //Current time
                contentViewBig.setTextViewText(PANotificationUtils.getIdentifier("notification_time_text_view", "id", context), PANotificationUtils.getCurrentTimeStringInHoursMinuteFormat());

                //C. Set the click action
                PendingIntent pendingIntent = getPendingIntentForAction(PAClickType.PAMainLayoutClick, -1, getLaunchIntentClassName(this.notification), null);
                contentViewBig.setOnClickPendingIntent(PANotificationUtils.getIdentifier("notification_upper_layout", "id", context), pendingIntent);

                //D. Theme
                if (!template.getLayoutId().equals("buttons_side"))
                {
                    setMainTextColorAccordingToTheme(template.getSettings().getTheme(), contentViewBig, "notification_title");
                    setMainTextColorAccordingToTheme(template.getSettings().getTheme(), contentViewBig, "notification_subtitle");

                    setMainTextColorAccordingToTheme(template.getSettings().getTheme(), contentViewBig, "notification_time_text_view");
                    setDividerColorAccordingToTheme(template.getSettings().getTheme(), contentViewBig, "notification_upper_divider");
                    setBackgroundColorAccordingToTheme(template.getSettings().getTheme(), contentViewBig, "notification_main_text_background");
                }
            }

            //Cannot get main image, so cancelling the "big" display
            else
            {
                //Check for whether to build without main image
                if (!template.getSettings().isBuildWithoutMainImage())
                {
                    return null;
                }

                //Set the "small" layout only
                contentViewBig.setViewVisibility(PANotificationUtils.getIdentifier("notification_upper_layout", "id", context), View.GONE);

                //B. Apply all the relevant data - icon, title, message

                //Application icon
                int iconId = getApplicationIcon(context);
                contentViewBig.setImageViewResource(PANotificationUtils.getIdentifier("notification_icon_no_main_image", "id", context), iconId);

                //Title
                contentViewBig.setTextViewText(PANotificationUtils.getIdentifier("notification_title_no_main_image", "id", context), notification.getTitle());

                //Message
                contentViewBig.setTextViewText(PANotificationUtils.getIdentifier("notification_subtitle_no_main_image", "id", context), notification.getText());

                //Current time
                contentViewBig.setTextViewText(PANotificationUtils.getIdentifier("notification_time_text_view_no_main_image", "id", context), PANotificationUtils.getCurrentTimeStringInHoursMinuteFormat());

                //C. Set the click action
                PendingIntent pendingIntent = getPendingIntentForAction(PAClickType.PAMainLayoutClick, -1, getLaunchIntentClassName(this.notification), null);
                contentViewBig.setOnClickPendingIntent(PANotificationUtils.getIdentifier("notification_upper_layout_no_main_image", "id", context), pendingIntent);

                //D. Theme
                setMainTextColorAccordingToTheme(template.getSettings().getTheme(), contentViewBig, "notification_title_no_main_image");
                setMainTextColorAccordingToTheme(template.getSettings().getTheme(), contentViewBig, "notification_subtitle_no_main_image");
                setMainTextColorAccordingToTheme(template.getSettings().getTheme(), contentViewBig, "notification_time_text_view_no_main_image");
                setDividerColorAccordingToTheme(template.getSettings().getTheme(), contentViewBig, "notification_upper_divider_no_main_image");
            }

            //Share button - all sections
            if (template.getSettings().isShowBigShareButton())
            {
                //Show it
                contentViewBig.setViewVisibility(PANotificationUtils.getIdentifier("notification_share_big_text_view", "id", context), View.VISIBLE);

                //Set click listener by intent
                PendingIntent pendingIntent = getPendingIntentForAction(PAClickType.PABigShareClick, -1, getLaunchIntentClassName(this.notification), null);
                contentViewBig.setOnClickPendingIntent(PANotificationUtils.getIdentifier("notification_share_big_text_view", "id", context), pendingIntent);
            }

            //No "Share" button
            else
            {
                contentViewBig.setViewVisibility(PANotificationUtils.getIdentifier("notification_share_big_text_view", "id", context), View.GONE);
            }

            //Feature theme
            setMainTextColorAccordingToTheme(template.getSettings().getTheme(), contentViewBig, "notification_bottom_recommendation_title_text_view");

            //Play over video when exists
            if (!PAStringUtils.isEmptyString(notification.getVideoUrl()))
            {
                contentViewBig.setViewVisibility(PANotificationUtils.getIdentifier("notification_main_play_image_view", "id", context), View.VISIBLE);
                contentViewBig.setImageViewBitmap(PANotificationUtils.getIdentifier("notification_main_play_image_view", "id", context), PAImageUtils.getPlayOverVideoImage());

                PendingIntent pendingIntent = getPendingIntentForVideo(notification.getVideoUrl(), getLaunchIntentClassName(this.notification));
                contentViewBig.setOnClickPendingIntent(PANotificationUtils.getIdentifier("notification_main_play_image_view", "id", context), pendingIntent);
            }
            else
            {
                contentViewBig.setViewVisibility(PANotificationUtils.getIdentifier("notification_main_play_image_view", "id", context), View.GONE);
            }

            //Template has features? Go for them, too!
            for (int i = 0; i < template.getFeatures().size(); i++)
            {
                PAFeature feature = template.getFeatures().get(i);

                //Content feed feature
                if (feature.getType().equals("content_feed"))
                {
                    //Build the feature's data
                    contentViewBig = buildFeatureContentFeed(contentViewBig);
                    break;
                }

                //Outbrain SDK feature
                else if (feature.getType().equals("external_content"))
                {
                    //Check for type
                    String type = feature.getData().getString("type");

                    //Outbrain SDK
                    if (type.equals("ob_sdk"))
                    {
                        String obWidgetId = feature.getData().getString("ob_widget_id");

                        //Build the feature's data
                        contentViewBig = buildFeatureOutbrainSDK(contentViewBig, obWidgetId);
                    }

                    //Outbrain API - not supported
                    else if (type.equals("ob_api"))
                    {
                    }

                    //Taboola API - not supported
                    else if (type.equals("taboola_api"))
                    {
                    }

                    break;
                }

                //Custom feed feature
                else if (feature.getType().equals("custom_feed"))
                {
                    //Parse JSON array
                    JSONArray articlesJSONArray = feature.getData().getJSONArray("articles");

                    List<PAArticle> articles = new ArrayList<>();

                    PAArticle article;
                    for (int j = 0; j < articlesJSONArray.length(); j++)
                    {
                        article = new PAArticle(articlesJSONArray.getJSONObject(j));
                        articles.add(article);
                    }

                    //Build the feature's data
                    contentViewBig = buildFeatureCustomFeed(contentViewBig, articles);
                    break;
                }

                //Action button feature
                else if (feature.getType().equals("action_button"))
                {
                    // Action buttons need the main image; without it the whole big view is
                    // dropped.
                    if (drawable != null)
                    {
                        //Build the feature's data
                        contentViewBig = buildFeatureActionButton(contentViewBig, feature);

                        //Did we fail to add it?
                        if (contentViewBig == null)
                        {
                            return null;
                        }
                    }

                    //Cannot create without main image
                    else
                    {
                        PALogger.logError("Cannot create an action buttons layout without a main notification image");
                        return null;
                    }
                }

                //No enrich feature
                else if (feature.getType().equals("no_enrich"))
                {
                    //Main image required
                    if (drawable != null)
                    {
                        //Hide the features area of the layout
                        contentViewBig.setViewVisibility(PANotificationUtils.getIdentifier("notification_bottom_recommendation_title_layout", "id", context), View.GONE);
                        contentViewBig.setViewVisibility(PANotificationUtils.getIdentifier("notification_bottom_layout", "id", context), View.GONE);
                    }

                    //Cannot create a no_enrich template without a main image
                    else
                    {
                        return null;
                    }
                }
            }
        }
        catch (Exception e)
        {
            // Any exception, including from a missing JSON key or a null feature type, ends in a
            // null view.
            if (contentViewBig != null)
            {
                contentViewBig = null;
            }
            PALogger.logError("Couldn't create the big view layout");
        }

        return contentViewBig;
    }

    /**
     * Fills the feed rows from articles that PASyncManager fetches locally for this campaign and
     * template, and stores them in localArticles for the features-view event. Two rows are filled,
     * or three for the "_three" layouts. It returns null when fewer articles than needed come
     * back, and also after any exception.
     */
    private RemoteViews buildFeatureContentFeed(RemoteViews contentViewBig)
    {
        String featureString;

        try
        {
            //Handle custom titles for the feed
            if (template.getFeatures().get(0).getData().getBoolean("recommendations_title"))
            {
                featureString = template.getTranslation("recommendations_title");
                // An empty or missing translation leaves the title elements as the layout defines
                // them.
                if (!PAStringUtils.isEmptyString(featureString))
                {
                    //Set the elements
                    contentViewBig.setViewVisibility(PANotificationUtils.getIdentifier("notification_bottom_recommendation_title_layout", "id", context), View.VISIBLE);

                    contentViewBig.setViewVisibility(PANotificationUtils.getIdentifier("notification_bottom_recommendation_title_text_view", "id", context), View.VISIBLE);
                    contentViewBig.setTextViewText(PANotificationUtils.getIdentifier("notification_bottom_recommendation_title_text_view", "id", context), featureString);
                }
            }

            //Disable the elements
            else
            {
                contentViewBig.setViewVisibility(PANotificationUtils.getIdentifier("notification_bottom_recommendation_title_layout", "id", context), View.GONE);
            }

            // Example: "content_wide_image_with_three" needs 3 articles, and "content_with_two" or
            // any other id needs 2.
            int count = 2;

            //Three articles
            if (template.getLayoutId().equals("content_with_three") || template.getLayoutId().equals("content_wide_image_with_three"))
            {
                count = 3;
            }

            //Get recommendations
            PASyncManager syncManager = new PASyncManager(context);
            localArticles = syncManager.fetchLocalRecommendations(campaign.getCampaignId(), template.getTemplateId(), count, notification.getText(), notification.getUrl(), notification.getImageUrl(), true);
            // Too few articles drops the whole big view; partial feeds are never shown.
            if (localArticles == null || localArticles.size() < count)
            {
                return null;
            }

            PAArticle article;
            Bitmap drawable;

            //First
            article = localArticles.get(0);

            //Text
            contentViewBig.setTextViewText(PANotificationUtils.getIdentifier("notification_bottom_first_text_view", "id", context), article.getTitle());

            //Thumb
            drawable = PAImageUtils.drawableFromUrl(context, article.getThumbUrl(), true, true);
            contentViewBig.setImageViewBitmap(PANotificationUtils.getIdentifier("notification_bottom_first_image_view", "id", context), drawable);

            //Intent
            PendingIntent pendingIntent = getArticlePendingIntent(article, 1, getLaunchIntentClassName(this.notification));
            contentViewBig.setOnClickPendingIntent(PANotificationUtils.getIdentifier("notification_bottom_layout_first_layout", "id", context), pendingIntent);

            //Play icon if video
            if (article.getMediaType().equals("video"))
            {
                drawable = PAImageUtils.getPlayOverVideoImage();
                contentViewBig.setImageViewBitmap(PANotificationUtils.getIdentifier("notification_bottom_first_play_image_view", "id", context), drawable);
            }

            //Second
            article = localArticles.get(1);

            //Text
            contentViewBig.setTextViewText(PANotificationUtils.getIdentifier("notification_bottom_second_text_view", "id", context), article.getTitle());

            //Thumb
            drawable = PAImageUtils.drawableFromUrl(context, article.getThumbUrl(), true, true);
            contentViewBig.setImageViewBitmap(PANotificationUtils.getIdentifier("notification_bottom_second_image_view", "id", context), drawable);

            //Intent
            pendingIntent = getArticlePendingIntent(article, 2, getLaunchIntentClassName(this.notification));
            contentViewBig.setOnClickPendingIntent(PANotificationUtils.getIdentifier("notification_bottom_layout_second_layout", "id", context), pendingIntent);

            //Play icon if video
            if (article.getMediaType().equals("video"))
            {
                drawable = PAImageUtils.getPlayOverVideoImage();
                contentViewBig.setImageViewBitmap(PANotificationUtils.getIdentifier("notification_bottom_second_play_image_view", "id", context), drawable);
            }

            //Third
            if (count == 3)
            {
                //Set it as visible
                contentViewBig.setViewVisibility(PANotificationUtils.getIdentifier("notification_bottom_layout_third_layout", "id", context), View.VISIBLE);

                //Handle third article
                article = localArticles.get(2);

                //Text
                contentViewBig.setTextViewText(PANotificationUtils.getIdentifier("notification_bottom_third_text_view", "id", context), article.getTitle());

                //Thumb
                drawable = PAImageUtils.drawableFromUrl(context, article.getThumbUrl(), true, true);
                contentViewBig.setImageViewBitmap(PANotificationUtils.getIdentifier("notification_bottom_third_image_view", "id", context), drawable);

                //Intent
                pendingIntent = getArticlePendingIntent(article, 3, getLaunchIntentClassName(this.notification));
                contentViewBig.setOnClickPendingIntent(PANotificationUtils.getIdentifier("notification_bottom_layout_third_layout", "id", context), pendingIntent);

                //Play icon if video
                if (article.getMediaType().equals("video"))
                {
                    drawable = PAImageUtils.getPlayOverVideoImage();
                    contentViewBig.setImageViewBitmap(PANotificationUtils.getIdentifier("notification_bottom_third_play_image_view", "id", context), drawable);
                }
            }

            //Hide it
            else
            {
                contentViewBig.setViewVisibility(PANotificationUtils.getIdentifier("notification_bottom_layout_third_layout", "id", context), View.GONE);
            }

        }
        catch (Exception e)
        {
            if (contentViewBig != null)
            {
                contentViewBig = null;
            }
            PALogger.logError("Couldn't create the big view layout for the content feed feature");
        }
        return contentViewBig;
    }

    /**
     * Fills the feed rows from the recent recommendations that PAOutbrainManager holds, and shows
     * its logo with a link tap target. It uses two or three rows like the local feed. After a
     * successful read it clears the stored list, so each batch is shown once. It returns null when
     * too few are stored, and after any exception.
     */
    private RemoteViews buildFeatureOutbrainSDK(RemoteViews contentViewBig, String obWidgetId)
    {
        String featureString;

        try
        {
            //Handle custom titles for the feed
            if (template.getFeatures().get(0).getData().getBoolean("recommendations_title"))
            {
                featureString = template.getTranslation("recommendations_title");
                if (!PAStringUtils.isEmptyString(featureString))
                {
                    //Set the elements
                    contentViewBig.setViewVisibility(PANotificationUtils.getIdentifier("notification_bottom_recommendation_title_layout", "id", context), View.VISIBLE);

                    contentViewBig.setViewVisibility(PANotificationUtils.getIdentifier("notification_bottom_recommendation_title_text_view", "id", context), View.VISIBLE);
                    contentViewBig.setTextViewText(PANotificationUtils.getIdentifier("notification_bottom_recommendation_title_text_view", "id", context), featureString);
                }
            }

            //Disable the elements
            else
            {
                contentViewBig.setViewVisibility(PANotificationUtils.getIdentifier("notification_bottom_recommendation_title_layout", "id", context), View.GONE);
            }

            //Show the Outbrain logo
            contentViewBig.setViewVisibility(PANotificationUtils.getIdentifier("notification_bottom_recommendation_title_layout", "id", context), View.VISIBLE);
            contentViewBig.setViewVisibility(PANotificationUtils.getIdentifier("notification_outbrain_logo_layout", "id", context), View.VISIBLE);
            contentViewBig.setImageViewBitmap(PANotificationUtils.getIdentifier("notification_outbrain_logo_image_view", "id", context), PAImageUtils.getOutbrainLogo());

            //Attach the Outbrain logo onclick event
            PendingIntent pendingIntent = getPendingIntentForAction(PAClickType.PAOutbrainLinkClick, -1, getLaunchIntentClassName(this.notification), null);
            contentViewBig.setOnClickPendingIntent(PANotificationUtils.getIdentifier("notification_outbrain_logo_layout", "id", context), pendingIntent);

            //Get number of recommendations
            int count = 2;

            //Three articles
            if (template.getLayoutId().equals("content_with_three") || template.getLayoutId().equals("content_wide_image_with_three"))
            {
                count = 3;
            }

            //Get recommendations
            localArticles = (ArrayList<PAArticle>) PAOutbrainManager.getRecentOutbrainRecommendations(context, count);

            //Not enough recommendations
            if (localArticles == null || localArticles.size() < count)
            {
                // The stored recommendations are not cleared on this path, so they remain for a
                // later build.
                return null;
            }

            //Reset list
            PAOutbrainManager.setRecentOutbrainRecommendations(context, new ArrayList<PAArticle>());

            PAArticle article;
            Bitmap drawable;

            //First
            article = localArticles.get(0);

            //Text
            contentViewBig.setTextViewText(PANotificationUtils.getIdentifier("notification_bottom_first_text_view", "id", context), article.getTitle());

            //Thumb
            drawable = PAImageUtils.drawableFromUrl(context, article.getThumbUrl(), true, false);
            contentViewBig.setImageViewBitmap(PANotificationUtils.getIdentifier("notification_bottom_first_image_view", "id", context), drawable);

            //Promoted text
            if (article.getSystemSource().equals("ob_sdk") && article.isExternal())
            {
                //Publisher
                contentViewBig.setViewVisibility(PANotificationUtils.getIdentifier("notification_bottom_source_first_text_view", "id", context), View.VISIBLE);
                contentViewBig.setTextViewText(PANotificationUtils.getIdentifier("notification_bottom_source_first_text_view", "id", context), article.getPublisher());

                //Publisher prefix text - only when a translation exists
                featureString = campaign.getSelectedTemplate().getTranslation("ob_ext_prefix");
                if (featureString != null)
                {
                    contentViewBig.setViewVisibility(PANotificationUtils.getIdentifier("notification_bottom_source_promo_first_text_view", "id", context), View.VISIBLE);
                    contentViewBig.setTextViewText(PANotificationUtils.getIdentifier("notification_bottom_source_promo_first_text_view", "id", context), featureString);

                    //Set two lines
                    contentViewBig.setInt(PANotificationUtils.getIdentifier("notification_bottom_first_text_view", "id", context), "setLines", 2);
                }
            }

            //No promoted text
            else
            {
                //Hide promoted by and its text
                contentViewBig.setViewVisibility(PANotificationUtils.getIdentifier("notification_promoted_text_first", "id", context), View.GONE);

                //Publisher
                contentViewBig.setViewVisibility(PANotificationUtils.getIdentifier("notification_bottom_source_first_text_view", "id", context), View.GONE);

                //Set four lines
                contentViewBig.setInt(PANotificationUtils.getIdentifier("notification_bottom_first_text_view", "id", context), "setLines", 4);
            }

            //Intent
            pendingIntent = getArticlePendingIntent(article, 1, getLaunchIntentClassName(this.notification));
            contentViewBig.setOnClickPendingIntent(PANotificationUtils.getIdentifier("notification_bottom_layout_first_layout", "id", context), pendingIntent);

            //Second
            article = localArticles.get(1);

            //Text
            contentViewBig.setTextViewText(PANotificationUtils.getIdentifier("notification_bottom_second_text_view", "id", context), article.getTitle());

            //Thumb
            drawable = PAImageUtils.drawableFromUrl(context, article.getThumbUrl(), true, false);
            contentViewBig.setImageViewBitmap(PANotificationUtils.getIdentifier("notification_bottom_second_image_view", "id", context), drawable);

            //Promoted text
            if (article.getSystemSource().equals("ob_sdk") && article.isExternal())
            {
                //Publisher
                contentViewBig.setViewVisibility(PANotificationUtils.getIdentifier("notification_bottom_source_second_text_view", "id", context), View.VISIBLE);
                contentViewBig.setTextViewText(PANotificationUtils.getIdentifier("notification_bottom_source_second_text_view", "id", context), article.getPublisher());

                //Publisher prefix text - only when a translation exists
                featureString = campaign.getSelectedTemplate().getTranslation("ob_ext_prefix");
                if (featureString != null)
                {
                    contentViewBig.setViewVisibility(PANotificationUtils.getIdentifier("notification_bottom_source_promo_second_text_view", "id", context), View.VISIBLE);
                    contentViewBig.setTextViewText(PANotificationUtils.getIdentifier("notification_bottom_source_promo_second_text_view", "id", context), featureString);

                    //Set two lines
                    contentViewBig.setInt(PANotificationUtils.getIdentifier("notification_bottom_second_text_view", "id", context), "setLines", 2);
                }
            }

            //No promoted text
            else
            {
                //Hide promoted by and its text
                contentViewBig.setViewVisibility(PANotificationUtils.getIdentifier("notification_promoted_text_second", "id", context), View.GONE);

                //Publisher
                contentViewBig.setViewVisibility(PANotificationUtils.getIdentifier("notification_bottom_source_second_text_view", "id", context), View.GONE);

                //Set four lines
                contentViewBig.setInt(PANotificationUtils.getIdentifier("notification_bottom_second_text_view", "id", context), "setLines", 4);
            }

            //Intent
            pendingIntent = getArticlePendingIntent(article, 2, getLaunchIntentClassName(this.notification));
            contentViewBig.setOnClickPendingIntent(PANotificationUtils.getIdentifier("notification_bottom_layout_second_layout", "id", context), pendingIntent);

            //Third
            if (count == 3)
            {
                //Set it as visible
                contentViewBig.setViewVisibility(PANotificationUtils.getIdentifier("notification_bottom_layout_third_layout", "id", context), View.VISIBLE);

                //Handle third article
                article = localArticles.get(2);

                //Text
                contentViewBig.setTextViewText(PANotificationUtils.getIdentifier("notification_bottom_third_text_view", "id", context), article.getTitle());

                //Thumb
                drawable = PAImageUtils.drawableFromUrl(context, article.getThumbUrl(), true, false);
                contentViewBig.setImageViewBitmap(PANotificationUtils.getIdentifier("notification_bottom_third_image_view", "id", context), drawable);

                //Promoted text
                if (article.getSystemSource().equals("ob_sdk") && article.isExternal())
                {
                    //Publisher
                    contentViewBig.setViewVisibility(PANotificationUtils.getIdentifier("notification_bottom_source_third_text_view", "id", context), View.VISIBLE);
                    contentViewBig.setTextViewText(PANotificationUtils.getIdentifier("notification_bottom_source_third_text_view", "id", context), article.getPublisher());

                    //Publisher prefix text - only when a translation exists
                    featureString = campaign.getSelectedTemplate().getTranslation("ob_ext_prefix");
                    if (featureString != null)
                    {
                        contentViewBig.setViewVisibility(PANotificationUtils.getIdentifier("notification_bottom_source_promo_third_text_view", "id", context), View.VISIBLE);
                        contentViewBig.setTextViewText(PANotificationUtils.getIdentifier("notification_bottom_source_promo_third_text_view", "id", context), featureString);

                        //Set two lines
                        contentViewBig.setInt(PANotificationUtils.getIdentifier("notification_bottom_third_text_view", "id", context), "setLines", 2);
                    }
                }

                //No promoted text
                else
                {
                    //Hide promoted by and its text
                    contentViewBig.setViewVisibility(PANotificationUtils.getIdentifier("notification_promoted_text_third", "id", context), View.GONE);

                    //Publisher
                    contentViewBig.setViewVisibility(PANotificationUtils.getIdentifier("notification_bottom_source_third_text_view", "id", context), View.GONE);

                    //Set four lines
                    contentViewBig.setInt(PANotificationUtils.getIdentifier("notification_bottom_third_text_view", "id", context), "setLines", 4);
                }

                //Intent
                pendingIntent = getArticlePendingIntent(article, 3, getLaunchIntentClassName(this.notification));
                contentViewBig.setOnClickPendingIntent(PANotificationUtils.getIdentifier("notification_bottom_layout_third_layout", "id", context), pendingIntent);
            }

            //Hide it
            else
            {
                contentViewBig.setViewVisibility(PANotificationUtils.getIdentifier("notification_bottom_layout_third_layout", "id", context), View.GONE);
            }

        }
        catch (Exception e)
        {
            if (contentViewBig != null)
            {
                contentViewBig = null;
            }
            PALogger.logError("Couldn't create the big view layout for the external content feature");
        }
        return contentViewBig;
    }

    /**
     * Fills the feed rows from the articles parsed out of the feature data. Like the other feed
     * builders it reads the title flag from the first feature, needs two or three articles
     * depending on the layout id, and stores the list in localArticles. Too few articles, or any
     * exception, returns null. Unlike the content feed, it draws no video overlays.
     */
    private RemoteViews buildFeatureCustomFeed(RemoteViews contentViewBig, List<PAArticle> articles)
    {
        String featureString;

        try
        {
            //Handle custom titles for the feed
            if (template.getFeatures().get(0).getData().getBoolean("recommendations_title"))
            {
                featureString = template.getTranslation("recommendations_title");
                if (!PAStringUtils.isEmptyString(featureString))
                {
                    //Set the elements
                    contentViewBig.setViewVisibility(PANotificationUtils.getIdentifier("notification_bottom_recommendation_title_layout", "id", context), View.VISIBLE);

                    contentViewBig.setViewVisibility(PANotificationUtils.getIdentifier("notification_bottom_recommendation_title_text_view", "id", context), View.VISIBLE);
                    contentViewBig.setTextViewText(PANotificationUtils.getIdentifier("notification_bottom_recommendation_title_text_view", "id", context), featureString);
                }
            }

            //Disable the elements
            else
            {
                contentViewBig.setViewVisibility(PANotificationUtils.getIdentifier("notification_bottom_recommendation_title_layout", "id", context), View.GONE);
            }

            //Get number of recommendations
            int count = 2;
            String layoutId = template.getLayoutId();

            //Three articles
            if (layoutId.equals("content_with_three") || layoutId.equals("content_wide_image_with_three"))
            {
                count = 3;
            }

            // The cast works for the list built in getBigContentView; another List type would
            // throw and end in null.
            localArticles = (ArrayList<PAArticle>) articles;

            //Get recommendations
            if (localArticles == null || localArticles.size() < count)
            {
                return null;
            }

            PAArticle article;
            Bitmap drawable;

            //First
            article = localArticles.get(0);

            //Text
            contentViewBig.setTextViewText(PANotificationUtils.getIdentifier("notification_bottom_first_text_view", "id", context), article.getTitle());

            //Thumb
            drawable = PAImageUtils.drawableFromUrl(context, article.getThumbUrl(), true, true);
            contentViewBig.setImageViewBitmap(PANotificationUtils.getIdentifier("notification_bottom_first_image_view", "id", context), drawable);

            //Intent
            PendingIntent pendingIntent = getArticlePendingIntent(article, 1, getLaunchIntentClassName(this.notification));
            contentViewBig.setOnClickPendingIntent(PANotificationUtils.getIdentifier("notification_bottom_layout_first_layout", "id", context), pendingIntent);

            //Second
            article = localArticles.get(1);

            //Text
            contentViewBig.setTextViewText(PANotificationUtils.getIdentifier("notification_bottom_second_text_view", "id", context), article.getTitle());

            //Thumb
            drawable = PAImageUtils.drawableFromUrl(context, article.getThumbUrl(), true, true);
            contentViewBig.setImageViewBitmap(PANotificationUtils.getIdentifier("notification_bottom_second_image_view", "id", context), drawable);

            //Intent
            pendingIntent = getArticlePendingIntent(article, 2, getLaunchIntentClassName(this.notification));
            contentViewBig.setOnClickPendingIntent(PANotificationUtils.getIdentifier("notification_bottom_layout_second_layout", "id", context), pendingIntent);

            //Third
            if (count == 3)
            {
                //Set it as visible
                contentViewBig.setViewVisibility(PANotificationUtils.getIdentifier("notification_bottom_layout_third_layout", "id", context), View.VISIBLE);

                //Handle third article
                article = localArticles.get(2);

                //Text
                contentViewBig.setTextViewText(PANotificationUtils.getIdentifier("notification_bottom_third_text_view", "id", context), article.getTitle());

                //Thumb
                drawable = PAImageUtils.drawableFromUrl(context, article.getThumbUrl(), true, true);
                contentViewBig.setImageViewBitmap(PANotificationUtils.getIdentifier("notification_bottom_third_image_view", "id", context), drawable);

                //Intent
                pendingIntent = getArticlePendingIntent(article, 3, getLaunchIntentClassName(this.notification));
                contentViewBig.setOnClickPendingIntent(PANotificationUtils.getIdentifier("notification_bottom_layout_third_layout", "id", context), pendingIntent);
            }

            //Hide it
            else
            {
                contentViewBig.setViewVisibility(PANotificationUtils.getIdentifier("notification_bottom_layout_third_layout", "id", context), View.GONE);
            }

        }
        catch (Exception e)
        {
            if (contentViewBig != null)
            {
                contentViewBig = null;
            }
            PALogger.logError("Couldn't create the big view layout for the custom content feed feature");
        }
        return contentViewBig;
    }

    /**
     * Fills one bottom slot, chosen by the feature position 1 to 3, with a title, an icon and a
     * tap intent. The icon comes from a named app drawable first, then from a downloaded icon_url,
     * then from a built-in icon for the feature type. If no icon can be found, or on any
     * exception, it returns null. A position outside 1 to 3 changes nothing, and the view is
     * returned unchanged.
     */
    private RemoteViews buildFeatureActionButton(RemoteViews contentViewBig, PAFeature feature)
    {
        try
        {
            String featureString = feature.getData().getString("title");

            //Icon
            Bitmap bitmap = null;
            int drawableId = 0;
            // A drawable name that does not resolve gives 0, which moves on to the URL and the
            // type default.
            if (feature.getData().has("icon"))
            {
                drawableId = PAGeneralUtils.getDrawableByName(feature.getData().getString("icon"), context);
            }
            if (drawableId == 0)
            {
                //Icon url
                String iconUrl = null;
                if (feature.getData().has("icon_url"))
                {
                    iconUrl = feature.getData().getString("icon_url");
                }
                // Without an icon URL, the type decides the icon; an unknown type returns null and
                // the big view is dropped.
                if (iconUrl == null)
                {
                    //Default icon
                    bitmap = getDefaultIconForType(feature.getData().getString("type"));
                    if (bitmap == null)
                    {
                        return null;
                    }
                }
                else
                {
                    bitmap = PAImageUtils.iconFromUrl(context, iconUrl);
                }

                // A failed icon download also drops the big view.
                if (bitmap == null)
                {
                    return null;
                }
            }

            //Intent
            String url = PAClickType.PAEnrichmentClick + "_" + notification.getInternalNotificationId() + "_" + feature.getPosition();
            PendingIntent pendingIntent = getPendingIntentForAction(url, feature.getPosition(), getLaunchIntentClassName(notification), null);

            //Set up
            switch (feature.getPosition())
            {
                case 1:
                    //Text
                    contentViewBig.setTextViewText(PANotificationUtils.getIdentifier("notification_bottom_first_text_view", "id", context), featureString);

                    //Icon - prefer resource method over bitmaps
                    if (drawableId != 0)
                    {
                        contentViewBig.setImageViewResource(PANotificationUtils.getIdentifier("notification_bottom_first_image_view", "id", context), drawableId);
                    }
                    else
                    {
                        contentViewBig.setImageViewBitmap(PANotificationUtils.getIdentifier("notification_bottom_first_image_view", "id", context), bitmap);
                    }

                    //Intent
                    contentViewBig.setOnClickPendingIntent(PANotificationUtils.getIdentifier("notification_bottom_layout_first_layout", "id", context), pendingIntent);

                    setMainTextColorAccordingToTheme(template.getSettings().getTheme(), contentViewBig, "notification_bottom_first_text_view");
                    break;

                case 2:
                    //Text
                    contentViewBig.setTextViewText(PANotificationUtils.getIdentifier("notification_bottom_second_text_view", "id", context), featureString);

                    //Icon - prefer resource method over bitmaps
                    if (drawableId != 0)
                    {
                        contentViewBig.setImageViewResource(PANotificationUtils.getIdentifier("notification_bottom_second_image_view", "id", context), drawableId);
                    }
                    else
                    {
                        contentViewBig.setImageViewBitmap(PANotificationUtils.getIdentifier("notification_bottom_second_image_view", "id", context), bitmap);
                    }

                    //Intent
                    contentViewBig.setOnClickPendingIntent(PANotificationUtils.getIdentifier("notification_bottom_layout_second_layout", "id", context), pendingIntent);

                    setMainTextColorAccordingToTheme(template.getSettings().getTheme(), contentViewBig, "notification_bottom_second_text_view");
                    break;

                case 3:
                    //Text
                    contentViewBig.setTextViewText(PANotificationUtils.getIdentifier("notification_bottom_third_text_view", "id", context), featureString);

                    //Icon - prefer resource method over bitmaps
                    if (drawableId != 0)
                    {
                        contentViewBig.setImageViewResource(PANotificationUtils.getIdentifier("notification_bottom_third_image_view", "id", context), drawableId);
                    }
                    else
                    {
                        contentViewBig.setImageViewBitmap(PANotificationUtils.getIdentifier("notification_bottom_third_image_view", "id", context), bitmap);
                    }

                    //Intent
                    contentViewBig.setOnClickPendingIntent(PANotificationUtils.getIdentifier("notification_bottom_layout_third_layout", "id", context), pendingIntent);

                    setMainTextColorAccordingToTheme(template.getSettings().getTheme(), contentViewBig, "notification_bottom_third_text_view");
                    break;

                default:
                    break;
            }

        }
        catch (Exception e)
        {
            if (contentViewBig != null)
            {
                contentViewBig = null;
            }
            PALogger.logError("Couldn't create the big view layout for the action button feature");
        }
        return contentViewBig;
    }

    /**
     * Resolution order: a pw_notification drawable when getCurrentPushProvider() returns 1, then
     * the ZalleFen_NotificationIcon manifest meta-data, then the app icon. getIdentifier returns 0
     * when no such resource exists.
     */
    private static int getNotificationSmallIcon(Context context)
    {
        int id = 0;

        //Provider specific notification icon
        if (PAGeneralUtils.getCurrentPushProvider() == 1)
        {
            // The resource is looked up by name in the app's own package; 0 means the app has
            // none.
            id = context.getResources().getIdentifier("pw_notification", "drawable", context.getPackageName());
            if (id != 0)
            {
                return id;
            }
        }

        //First try to get from manifest meta data
        id = PAGeneralUtils.getResourceFromMetaDataByKey("ZalleFen_NotificationIcon", context);
        // 0 means the meta-data is missing or does not point to a resource.
        PALogger.log("Resource id for small notification icon: " + id);

        if (id != 0)
        {
            return id;
        }

        //Get application icon
        return getApplicationIcon(context);
    }

    /**
     * Returns the icon declared for the application, or 0 when none is declared. Several views use
     * it for the header icon and as the last fallback for the small notification icon.
     */
    private static int getApplicationIcon(Context context)
    {
        int id = 0;

        id = context.getApplicationInfo().icon;
        PALogger.log("Resource id for application icon: " + id);

        return id;
    }

    /**
     * True only when the VIBRATE permission is granted and the vibrator service lookup returns
     * non-null. getDefaults uses it so that vibration is never requested without the permission.
     */
    private static boolean checkIfVibrationExistsAndGranted(Context context) {
        boolean vibrate = false;
        int permissionCheck = context.checkCallingOrSelfPermission(Manifest.permission.VIBRATE);
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            if(v != null) {
                vibrate = true;
            }
        }
        return vibrate;
    }

    /**
     * Resolves a sound name to a notification sound URI. A raw resource with that name gives a
     * resource URI, for example "<package>/42" after the resource scheme when the resource id is
     * 42. Any other name except "silent" gives the system default notification sound, and "silent"
     * without such a resource gives null.
     */
    private static Uri getNotificationSound(Context context, String soundName)
    {
        //Try custom sound name
        if (soundName != null && soundName.length() != 0)
        {
            int soundID = context.getResources().getIdentifier(soundName, "raw", context.getPackageName());
            if (soundID != 0)
            {
                return Uri.parse("android.resource://" + context.getPackageName() + "/" + soundID);
            }
        }

        //Fallback to default notification sound
        if (!soundName.equals("silent"))
        {
            return Settings.System.DEFAULT_NOTIFICATION_URI;
        }

        return null;
    }

    /**
     * Maps an action-button type code to one of the built-in icons. An unknown code returns null,
     * and buildFeatureActionButton then drops the button and with it the big view. A null code
     * throws inside the caller's try block.
     */
    private static Bitmap getDefaultIconForType(String type)
    {
        //Share
        if (type.equals("share"))
        {
            return PAImageUtils.getActionButtonIconShare();
        }

        //Facebook
        if (type.equals("fb"))
        {
            return PAImageUtils.getActionButtonIconFacebook();
        }

        //Whatsapp
        if (type.equals("wa"))
        {
            return PAImageUtils.getActionButtonIconWhatsapp();
        }

        //SMS
        if (type.equals("sms"))
        {
            return PAImageUtils.getActionButtonIconSms();
        }

        //Email
        if (type.equals("email"))
        {
            return PAImageUtils.getActionButtonIconEmail();
        }

        //Calendar
        if (type.equals("cal"))
        {
            return PAImageUtils.getActionButtonIconCalendar();
        }

        //Video
        if (type.equals("video"))
        {
            return PAImageUtils.getActionButtonIconVideo();
        }

        //Url
        if (type.equals("url"))
        {
            return PAImageUtils.getActionButtonIconUrl();
        }

        //Navigate
        if (type.equals("nav"))
        {
            return PAImageUtils.getActionButtonIconNavigate();
        }

        return null;
    }

    /**
     * Click-type names used as action prefixes and as PAClickType extra values. The feed and
     * action-button builders append positions or ids to Enrichment, and the poll answer targets
     * append the answer index to Poll_Answer.
     */
    public static class PAClickType
    {
        public static final String PAMainSmallViewClick = "SmallView";
        public static final String PAMainLayoutClick = "Main";
        public static final String PASmallShareClick = "SmallShare";
        public static final String PAVideoClick = "Video";
        public static final String PABigShareClick = "BigShare";
        /**
         * Used by article rows, action buttons and every poll target's PAClickType extra, so
         * PAActivity cannot tell these sources apart by that extra alone.
         */
        public static final String PAEnrichmentClick = "Enrichment";
        public static final String PAOutbrainLinkClick = "OutbrainLink";
        public static final String PADefaultLayoutClick = "Default";
        public static final String PAPollDefaultView = "Poll_DefaultView";
        public static final String PAPollSmallView = "Poll_SmallView";
        public static final String PAPollQuestion = "Poll_Question";
        /**
         * Combined with the zero-based answer index, for example "Poll_Answer_2" for the third
         * answer.
         */
        public static final String PAPollAnswer = "Poll_Answer";
    }
}
