// Stand-in for the OneSignal SDK (not served by the registries here): the entry point. State is
// process-wide and static; everything runs synchronously on the calling thread. The public
// methods after initWithContext are hooks for tests.
package com.onesignal;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import com.onesignal.debug.IDebugManager;
import com.onesignal.debug.LogLevel;
import com.onesignal.inAppMessages.IInAppMessageClickListener;
import com.onesignal.inAppMessages.IInAppMessageLifecycleListener;
import com.onesignal.inAppMessages.IInAppMessagesManager;
import com.onesignal.notifications.INotificationClickEvent;
import com.onesignal.notifications.INotificationClickListener;
import com.onesignal.notifications.INotificationLifecycleListener;
import com.onesignal.notifications.INotificationsManager;
import com.onesignal.notifications.IPermissionObserver;
import com.onesignal.user.IUserManager;
import com.onesignal.user.state.IUserStateObserver;
import com.onesignal.user.state.UserChangedState;
import com.onesignal.user.state.UserState;
import com.onesignal.user.subscriptions.IPushSubscription;
import com.onesignal.user.subscriptions.IPushSubscriptionObserver;
import com.onesignal.user.subscriptions.PushSubscriptionChangedState;
import com.onesignal.user.subscriptions.PushSubscriptionState;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public final class OneSignal {
    private static final Debug DEBUG = new Debug();
    private static final Notifications NOTIFICATIONS = new Notifications();
    private static final InAppMessages IN_APP_MESSAGES = new InAppMessages();
    private static final User USER = new User();
    private static Context context;
    private static String appId;

    private OneSignal() {
    }

    public static IDebugManager getDebug() {
        return DEBUG;
    }

    public static INotificationsManager getNotifications() {
        return NOTIFICATIONS;
    }

    public static IInAppMessagesManager getInAppMessages() {
        return IN_APP_MESSAGES;
    }

    public static IUserManager getUser() {
        return USER;
    }

    /**
     * With a non-empty app id and only the first time: gives the device a push subscription id
     * and a OneSignal user id, then tells the push subscription and user state observers.
     */
    public static void initWithContext(Context context, String appId) {
        if (OneSignal.appId != null || appId == null || appId.isEmpty()) {
            return;
        }
        OneSignal.context = context;
        OneSignal.appId = appId;
        PushSubscriptionState previous = USER.push.state();
        USER.push.id = UUID.randomUUID().toString();
        USER.onesignalId = UUID.randomUUID().toString();
        USER.push.changed(previous);
        USER.changed();
    }

    /** The app id passed to the effective initWithContext call, or null before it. */
    public static String getAppId() {
        return appId;
    }

    /** Clears all state and listeners, as in a fresh process. */
    public static void reset() {
        context = null;
        appId = null;
        DEBUG.logLevel = LogLevel.WARN;
        NOTIFICATIONS.permission = false;
        NOTIFICATIONS.clickListeners.clear();
        NOTIFICATIONS.permissionObservers.clear();
        USER.onesignalId = "";
        USER.observers.clear();
        USER.push.id = "";
        USER.push.observers.clear();
    }

    public static void deliverNotificationClick(INotificationClickEvent event) {
        for (INotificationClickListener listener : NOTIFICATIONS.clickListeners) {
            listener.onClick(event);
        }
    }

    private static final class Debug implements IDebugManager {
        LogLevel logLevel = LogLevel.WARN;

        @Override
        public void setLogLevel(LogLevel logLevel) {
            this.logLevel = logLevel;
        }

        @Override
        public LogLevel getLogLevel() {
            return logLevel;
        }
    }

    private static final class Notifications implements INotificationsManager {
        final List<INotificationClickListener> clickListeners = new CopyOnWriteArrayList<>();
        final List<IPermissionObserver> permissionObservers = new CopyOnWriteArrayList<>();
        boolean permission;

        @Override
        public boolean getPermission() {
            return permission;
        }

        /**
         * Reads the POST_NOTIFICATIONS grant of the context given to initWithContext (before
         * init the permission stays as it is), tells the observers if it changed and hands it
         * to the callback.
         */
        @Override
        public void requestPermission(boolean fallbackToSettings, Continue.Callback<Boolean> callback) {
            if (context != null) {
                boolean granted = context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                        == PackageManager.PERMISSION_GRANTED;
                if (granted != permission) {
                    PushSubscriptionState previous = USER.push.state();
                    permission = granted;
                    for (IPermissionObserver observer : permissionObservers) {
                        observer.onNotificationPermissionChange(granted);
                    }
                    // The subscription's opted-in flag follows the permission.
                    USER.push.changed(previous);
                }
            }
            callback.resume(permission);
        }

        @Override
        public void addClickListener(INotificationClickListener listener) {
            clickListeners.add(listener);
        }

        @Override
        public void addForegroundLifecycleListener(INotificationLifecycleListener listener) {
            // No notification is ever shown here, so the listener is never called.
        }

        @Override
        public void addPermissionObserver(IPermissionObserver observer) {
            permissionObservers.add(observer);
        }
    }

    /** No in-app message is ever shown here, so its listeners are never called. */
    private static final class InAppMessages implements IInAppMessagesManager {
        @Override
        public void addClickListener(IInAppMessageClickListener listener) {
        }

        @Override
        public void addLifecycleListener(IInAppMessageLifecycleListener listener) {
        }
    }

    private static final class User implements IUserManager {
        final List<IUserStateObserver> observers = new CopyOnWriteArrayList<>();
        final PushSubscription push = new PushSubscription();
        String onesignalId = "";

        @Override
        public IPushSubscription getPushSubscription() {
            return push;
        }

        @Override
        public void addObserver(IUserStateObserver observer) {
            observers.add(observer);
        }

        void changed() {
            UserChangedState state = new UserChangedState(new UserState(onesignalId, ""));
            for (IUserStateObserver observer : observers) {
                observer.onUserStateChange(state);
            }
        }
    }

    private static final class PushSubscription implements IPushSubscription {
        final List<IPushSubscriptionObserver> observers = new CopyOnWriteArrayList<>();
        String id = "";

        @Override
        public String getId() {
            return id;
        }

        /** No push service here, so there is never a token. */
        @Override
        public String getToken() {
            return "";
        }

        @Override
        public boolean getOptedIn() {
            return NOTIFICATIONS.permission;
        }

        @Override
        public void addObserver(IPushSubscriptionObserver observer) {
            observers.add(observer);
        }

        PushSubscriptionState state() {
            return new PushSubscriptionState(id, getToken(), getOptedIn());
        }

        void changed(PushSubscriptionState previous) {
            PushSubscriptionChangedState state = new PushSubscriptionChangedState(previous, state());
            for (IPushSubscriptionObserver observer : observers) {
                observer.onPushSubscriptionChange(state);
            }
        }
    }
}
