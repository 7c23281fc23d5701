/*
 * Shows a street address for a latitude/longitude pair in a TextView, looking it up off the UI
 * thread. DisplayAddress tags the view with the joined coordinates and answers at once from the
 * in-memory cache. On a miss, a pooled task reads the file cache, then falls back to
 * CommonMethods.getCompleteAddressString, and stores the result in both caches. Tasks compare the
 * view's tag before and after the lookup, so a view rebound to other coordinates is never given a
 * stale address, and the text is set on the UI thread through runOnUiThread.
 */
package fr.elnobex.naturapass.common;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.io.FileUtils;

public class AddressLoader {

    AddressMemoryCache memoryCache = new AddressMemoryCache();
    FileCache fileCache;
    /**
     * Maps each view to the coordinates it last asked for. Weak keys let discarded views be
     * collected, and the synchronized wrapper is shared by the UI thread and the pool threads.
     */
    private Map<TextView, String> textViews = Collections.synchronizedMap(new WeakHashMap<TextView, String>());
    ExecutorService executorService;
    Activity activity;

    public AddressLoader(Context context) {
        fileCache = new FileCache(context);
        // The context must be an Activity, else this cast throws ClassCastException.
        activity = (Activity) context;
        executorService = Executors.newFixedThreadPool(5);
    }

    public void DisplayAddress(String lat, String lng, TextView textView, AddressLoadingListener listener) {
        // The tag is written before the cache check so that any task still running for earlier
        // coordinates on this view sees a mismatch and skips it.
        textViews.put(textView, lat+lng);
        String bitmap = memoryCache.get(lat+lng);
        // An empty string or a reclaimed soft entry counts as a miss and triggers a new lookup.
        if (bitmap != null && bitmap.length() > 0) {
            textView.setText(bitmap);
            if(listener!= null){
                listener.onLoadCompleted();
            }
        } else {
            queueAddress(lat, lng, textView,listener);
        }
    }

    private void queueAddress(String lat, String Lng, TextView imageView,AddressLoadingListener listener) {
        AddressToLoad addressToLoad = new AddressToLoad(lat, Lng, imageView, listener);
        executorService.submit(new AddressLoaderTask(addressToLoad));
    }

    private String getAddress(String Lat, String Lng) {
        try {
            // The cache key is the two strings joined, e.g. "48.85" and "2.35" give "48.852.35".
            File f = fileCache.getFile(Lat + Lng);
            String address = decodeFile(f);
            if (address != null && address.length() > 0) {
                return address;
            }
            // Reached when the file is absent, unreadable or empty; parseDouble throws on
            // malformed coordinates, which the catch turns into "".
            address = CommonMethods.getCompleteAddressString(activity, Double.parseDouble(Lat), Double.parseDouble(Lng));
            if (address != null && address.length() > 0) {
                FileUtils.writeStringToFile(f, address);
                return address;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return "";
    }

    /**
     * Returns null when reading throws, which getAddress treats as a miss.
     */
    private String decodeFile(File f) {
        String data = null;
        try {
            data = FileUtils.readFileToString(f);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return data;
    }


    class AddressLoaderTask implements Runnable {
        AddressToLoad addressToLoad;

        AddressLoaderTask(AddressToLoad photoToLoad) {
            addressToLoad = photoToLoad;
        }

        @Override
        public void run() {
            if (imageViewReused(addressToLoad)) {
                if(addressToLoad.listener!= null){
                    addressToLoad.listener.onLoadCompleted();
                }
                return;
            }
            String address = getAddress(addressToLoad.Lat, addressToLoad.Lng);
            // Cached even when the view was reused, so a later request for the same coordinates is
            // served from memory; an empty result is cached too but still counts as a miss.
            memoryCache.put(addressToLoad.Lat + addressToLoad.Lng, address);
            // This second check catches a view rebound during the slow lookup; the listener still
            // gets onLoadCompleted.
            if (imageViewReused(addressToLoad)) {
                if(addressToLoad.listener!= null){
                    addressToLoad.listener.onLoadCompleted();
                }

                return;
            }
            BitmapDisplayer bd = new BitmapDisplayer(address, addressToLoad);
            Activity a = (Activity) addressToLoad.textView.getContext();
            // The TextView is only touched on the UI thread of the view's own Activity.
            a.runOnUiThread(bd);
        }
    }

     boolean imageViewReused(AddressToLoad photoToLoad) {
        String tag = textViews.get(photoToLoad.textView);
        if (tag == null || !tag.equals(photoToLoad.Lat + photoToLoad.Lng))
            return true;
        return false;
    }

    //Used to display the address in the UI thread
    class BitmapDisplayer implements Runnable {
        String address;
        AddressToLoad addressToLoad;

        public BitmapDisplayer(String s, AddressToLoad p) {
            address = s;
            addressToLoad = p;
        }

        public void run() {
            // An empty address means every lookup step failed, and it is reported as onLoadFailed.
            if (!TextUtils.isEmpty(address)) {
                addressToLoad.textView.setText(address);
                if(addressToLoad.listener!= null){
                    addressToLoad.listener.onLoadCompleted();
                }

            } else {
                if(addressToLoad.listener!= null){
                    addressToLoad.listener.onLoadFailed();
                }
            }
        }
    }

    private class AddressToLoad {
        public String Lat;
        public String Lng;
        public TextView textView;
        public AddressLoadingListener listener;

        public AddressToLoad(String lat, String lng, TextView textView, AddressLoadingListener listener) {
            Lat = lat;
            Lng = lng;
            this.textView = textView;
            this.listener = listener;
        }
    }

    public  interface AddressLoadingListener{
        public void onLoadCompleted();
        public void onLoadFailed();
    }
}
