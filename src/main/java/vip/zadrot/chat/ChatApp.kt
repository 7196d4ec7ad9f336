/*
 * Sets up the process-wide session and Room cache once, at process start, before any activity is
 * created. ChatApi and IconRepo are initialised here too. A lifecycle callback then counts the
 * activities that are started, and uses that count to hand message polling between the foreground
 * chat and ChatPoller.
 */
package vip.zadrot.chat

import android.app.Activity
import android.app.Application
import android.os.Bundle
import androidx.room.Room
import vip.zadrot.chat.data.ChatApi
import vip.zadrot.chat.data.ChatPoller
import vip.zadrot.chat.data.IconRepo
import vip.zadrot.chat.data.SessionManager
import vip.zadrot.chat.data.db.AppDatabase

/** Holds the session and the cache database the ViewModels share. */
class ChatApp : Application() {
    /**
     * Set only in onCreate, so reading it before then throws.
     */
    lateinit var session: SessionManager
        private set
    lateinit var db: AppDatabase
        private set

    override fun onCreate() {
        super.onCreate()
        session = SessionManager(this)
        // A schema version change drops the cached tables instead of migrating them.
        db = Room.databaseBuilder(this, AppDatabase::class.java, "zadrot_chat.db")
            .fallbackToDestructiveMigration()
            .build()
        // ChatPoller.poll later reads the session back as ChatApi.session.
        ChatApi.init(session)
        IconRepo.init(this)
        // The background poll runs only while no activity of the app is visible.
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            // Activities that are started but not yet stopped.
            private var startedActivities = 0
            override fun onActivityStarted(activity: Activity) {
                // Post-increment: the poller is cancelled only on the step from 0 to 1.
                if (startedActivities++ == 0) ChatPoller.cancel(this@ChatApp)
            }
            override fun onActivityStopped(activity: Activity) {
                // With no session cookie, no background poll is scheduled.
                if (--startedActivities == 0 && session.hasSession()) ChatPoller.schedule(this@ChatApp)
            }
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }
}
