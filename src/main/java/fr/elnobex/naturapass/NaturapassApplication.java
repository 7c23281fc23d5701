/*
 * Application singleton that prepares shared resources at process start and holds state that
 * screens share. onCreate keeps the application context in a static field for getContext, creates
 * media subfolders under Utils.ROOT_PATH when the root folder is ready, sets up the image loader,
 * then starts analytics. The memory callbacks clear the image loader and AQuery bitmap caches. The
 * remaining fields (publications, edit copy, current screen, alert flag, location, lounges) are
 * plain holders that activities read and write through getters and setters.
 */
package fr.elnobex.naturapass;

import android.content.Context;
import android.os.Parcel;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;
import android.util.Log;

import com.androidquery.callback.BitmapAjaxCallback;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.maps.model.LatLng;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import fr.elnobex.naturapass.bean.MesLounges;
import fr.elnobex.naturapass.bean.Publications;
import fr.elnobex.naturapass.common.CommonUtilities;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.Utils;

import java.io.File;

public class NaturapassApplication extends MultiDexApplication {
    private Publications mPublications;
    /**
     * Starts as NPConstants.FROM_MUR until a screen calls setCurrentScreen.
     */
    private int currentScreen = NPConstants.FROM_MUR;
    /**
     * Starts at -1 and keeps that value until setShowAlertExist is called.
     */
    private int showAlertExist = -1;
    private Publications mEditPublications;
    private LatLng currentLocation;
    /**
     * Static, so any class can reach the context through getContext without holding the
     * Application; it stays null until onCreate has run.
     */
    private static Context mContext;
    MesLounges lounges = new MesLounges();

    public MesLounges getLounges() {
        return lounges;
    }

    public void setLounges(MesLounges lounges) {
        this.lounges = lounges;
    }

    @Override
    public void onLowMemory(){
        super.onLowMemory();
        // Runs a collection before the caches are cleared; failures while clearing are printed and
        // never rethrown, so the callback always returns.
        System.gc();

        System.out.println("NaturapassApplication >> onLowMemory");

        try {
            ImageLoader.getInstance().clearMemoryCache();
            BitmapAjaxCallback.clearCache();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        System.out.println("NaturapassApplication >> onTrimMemory " + level);

        try {
            // Finalizers run before gc so objects that are waiting on finalization can be
            // reclaimed in the same pass; the work is the same at every trim level.
            System.runFinalization();
            System.gc();

            ImageLoader.getInstance().clearMemoryCache();
            BitmapAjaxCallback.clearCache();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
	public void onCreate() {

        super.onCreate();
        // Assigned first because createRootFolder and initImageLoader below both use mContext.
        mContext = getApplicationContext();

        boolean chk = Utils.createRootFolder(mContext);
        // Subfolders are made only when the root folder check succeeds; each mkdir runs only when
        // its folder is missing, so repeated launches leave existing folders untouched.
        if (chk) {
            File pdfs = new File(Utils.ROOT_PATH,"pdfs");
            if(!pdfs.exists()){
                pdfs.mkdir();
            }
            File images = new File(Utils.ROOT_PATH,"images");
            if(!images.exists()){
                images.mkdir();
            }
            File videos = new File(Utils.ROOT_PATH,"videos");
            if(!videos.exists()){
                videos.mkdir();
            }

            File profiles = new File(Utils.ROOT_PATH,"profiles");
            if(!profiles.exists()){
                profiles.mkdir();
            }
        }

        initImageLoader();

        new FlurryAgent.Builder()
                .withListener(null)
                .withLogEnabled(true)
                .withLogLevel(Log.INFO)
                .withContinueSessionMillis(5000l)
                .withCaptureUncaughtExceptions(false)
                .withPulseEnabled(true)
                .build(mContext, "YOUR_FLURRY_API_KEY");

    }

    public static Context getContext() {
        return mContext;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installs the extra dex files as soon as the base context is attached, before onCreate
        // loads any classes that live in them.
        MultiDex.install(this);
    }

    /**
     * Initialize ImageLoader Library with settings and caching and all
     */
    private void initImageLoader(){
        ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(mContext);
        // NORM_PRIORITY is 5, so loader threads run at priority 3, below the UI thread.
        config.threadPriority(Thread.NORM_PRIORITY - 2);
        // Keeps only one decoded size of each image in the memory cache.
        config.denyCacheImageMultipleSizesInMemory();
        // Disk cache files are named by the MD5 hash of the image URI.
        config.diskCacheFileNameGenerator(new Md5FileNameGenerator());
        config.diskCacheSize(500 * 1024 * 1024); // 500 MiB cache
        // 10 × 1024 × 1024 = 10,485,760 bytes (10 MiB) for decoded bitmaps in memory.
        config.memoryCacheSize(10 * 1024 * 1024);
        // LIFO loads the most recently requested image first, so the rows on screen load before
        // rows that have already scrolled past.
        config.tasksProcessingOrder(QueueProcessingType.LIFO);

        if(CommonUtilities.DEVELOPMENT) {
        }

        ImageLoader.getInstance().init(config.build());
    }

    public Publications getPublications() {
        return mPublications;
    }

    public void setPublications(Publications mPublications) {
        this.mPublications = mPublications;
    }

    public int getCurrentScreen() {
        return currentScreen;
    }

    public void setCurrentScreen(int currentScreen) {
        this.currentScreen = currentScreen;
    }

    public int getShowAlertExist() {
        return showAlertExist;
    }

    public void setShowAlertExist(int showAlertExist) {
        this.showAlertExist = showAlertExist;
    }

    public Publications getmEditPublications() {
        return mEditPublications;
    }

    public LatLng getCurrentLocation() {
        return currentLocation;
    }

    public void setCurrentLocation(LatLng currentLocation) {
        this.currentLocation = currentLocation;
    }

    public void setmEditPublications(Publications mEditPublications) {
        if (mEditPublications != null) {
            // store a copy made through a parcel round trip
            Parcel parcel = Parcel.obtain();
            mEditPublications.writeToParcel(parcel, 0);
            // Rewinds the read position to the start after writing; otherwise createFromParcel
            // would start reading at the end of the written data.
            parcel.setDataPosition(0);
            this.mEditPublications = Publications.CREATOR.createFromParcel(parcel);
            // Returns the parcel to the pool once the new object has been built from it.
            parcel.recycle();
        }else
            this.mEditPublications = null;
    }
}
