/*
 * Hosts a navigation drawer whose items swap freshly built fragments into container_main, and owns
 * static helpers other classes call. Code on any thread reaches the UI through enqueueUiAction,
 * which adds a Callable to a concurrent queue; uiActionRunner drains that queue on uiHandler and
 * reposts itself, a chain that onCreate starts through startUiActionPolling and onDestroy stops.
 * executeCommand runs a command line on a background CommandTask that reports through the given
 * callback.
 */
package com.arthenica.mobileffmpeg.test;

import android.Manifest;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.core.CommandCallback;
import app.core.CommandTask;

import com.add.subtitle.R;
import com.google.android.material.navigation.NavigationView;

import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;

public class MainActivity  extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    public static String[] storagePermissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * Static, so actions queued while no activity is polling wait here until the next
     * startUiActionPolling; the concurrent queue lets other threads add while the main thread
     * drains.
     */
    public static final Queue<Callable> uiActions = new ConcurrentLinkedQueue<>();
    public String preferencesName = "addsubtitle";
    public int interval = 2000;
    public SharedPreferences preferences;
    public FragmentTransaction fragmentTransaction;

    public Fragment subtitleTabFragment;
    public Fragment subtitleImportFragment;
    public Fragment subtitleEditFragment;
    public Fragment tencentFragment;
    public Fragment googlePayFragment;
    public Fragment shareFragment;

    public static void enqueueUiAction(final Callable uiAction) {
        uiActions.add(uiAction);
    }

    /**
     * Splits on single spaces, so "-i a.mp4 b.mp4" becomes three arguments, a double space yields
     * an empty argument, and a path containing a space becomes two. The thread pool executor lets
     * several commands run at once instead of waiting behind each other on the default serial
     * executor.
     */
    public static void executeCommand(final CommandCallback callback, String command) {
        new CommandTask(callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, command.split(" "));
    }

    /**
     * Created with no Looper argument, so it posts to the looper of the thread that first
     * initialises this class.
     */
    public static final Handler uiHandler = new Handler();

    public static final Runnable uiActionRunner = new Runnable() {
        @Override
        public void run() {
            Callable uiAction;
            // Drains until poll finds the queue empty, so all pending actions run in one pass, in
            // the order they were queued.
            do {
                uiAction = uiActions.poll();
                if (uiAction != null) {
                    try {
                        uiAction.call();
                    } catch (Exception e) {
                        Log.e("auto-subtitle", "Running UI action received error.", e);
                    }
                }
            } while (uiAction != null);

            // Reschedules itself every 250 ms until the activity is destroyed.
            uiHandler.postDelayed(this, 250);
        }
    };

    public static void startUiActionPolling() {
        // One self-rescheduling chain at a time, however often the activity is created.
        uiHandler.removeCallbacks(uiActionRunner);
        uiHandler.postDelayed(uiActionRunner, 250);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the polling chain; the static queue keeps any actions not yet run.
        uiHandler.removeCallbacks(uiActionRunner);
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        NavigationView navigationView = findViewById(R.id.nav_view);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this,
                drawer,
                toolbar,
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        navigationView.setNavigationItemSelectedListener(this);
        preferences = getSharedPreferences(preferencesName, MODE_PRIVATE);
        FragmentManager fm = getSupportFragmentManager();
        // On recreation the fragment manager restores the screen that was shown.
        if (savedInstanceState == null) {
            fragmentTransaction = fm.beginTransaction();
            tencentFragment = new TencentFragment();
            fragmentTransaction.replace(R.id.container_main, tencentFragment);
            fragmentTransaction.commit();
        }
        startUiActionPolling();
        // Only the write permission is checked; when it is not granted, both storage permissions
        // are requested together under request code 1.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, storagePermissions, 1);
        }
    }



    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        FragmentManager fm = getSupportFragmentManager();
        // Each choice builds a new fragment and replaces the current one without addToBackStack,
        // so Back does not return to the previous screen; an unmatched id commits an empty
        // transaction.
        FragmentTransaction transaction = fm.beginTransaction();

        if (id == R.id.nav_asr) {
            tencentFragment = new TencentFragment();
            transaction.replace(R.id.container_main, tencentFragment);
        } else if(id==R.id.nav_add) {
            subtitleTabFragment = new TencentFragment();
            transaction.replace(R.id.container_main, subtitleTabFragment);
        } else if(id==R.id.nav_coins) {
            googlePayFragment = new GooglePayFragment();
            transaction.replace(R.id.container_main, googlePayFragment);
        } else if(id==R.id.nav_manual){
            subtitleEditFragment = new SubtitleEditFragment();
            transaction.replace(R.id.container_main, subtitleEditFragment);
        } else if(id == R.id.nav_edit){
            subtitleImportFragment = new SubtitleImportFragment();
            transaction.replace(R.id.container_main, subtitleImportFragment);
        } else if(id == R.id.nav_star) {
            shareFragment = new ShareFragment();
            transaction.replace(R.id.container_main, shareFragment);
        }
        transaction.commit();

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        // Returning true marks the tapped item as selected in the drawer.
        return true;
    }
}
