/*
 * Supplies map tiles to a Google Maps tile overlay. Each tile is served from a text copy kept in
 * the default shared preferences, with an HTTP fetch from a WMTS server as the fallback. The type
 * given at construction chooses the layer that getTile requests and how downloadData handles the
 * bytes. "geo" and "parc" tiles are cached unchanged, while "pc" tiles are recoloured by zoom
 * through changeColor and inRange, then re-encoded and cached. writeBytes and readBytes share the
 * cache key and the Arrays.toString text layout, so changing one means changing the other.
 */
package fr.elnobex.naturapass.fragments.carte;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

import fr.elnobex.naturapass.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;

public class CacheTileProviderFactory implements TileProvider {
    /**
     * Inserted directly after the tiles_server string resource in every tile URL that getTile
     * builds.
     */
    public static final String IGN_KEY = "YOUR_IGN_KEY";
    private String type;
    private Context ctx ;
    /**
     * Default shared preferences of the given context, used by writeBytes and readBytes as the
     * tile cache.
     */
    private SharedPreferences preferences;
    public CacheTileProviderFactory(String type,Context ctx) {
        this.ctx = ctx;
        this.type = type;
        this.preferences =  PreferenceManager.getDefaultSharedPreferences(ctx);

    }

    /**
     * Reads the whole response into memory. If an IOException occurs, nothing is cached and null
     * is returned. "geo" and "parc" bytes are cached and returned as received. "pc"
     * bytes are recoloured and re-encoded as PNG. Any other type returns null.
     */
    public byte[] downloadData(URL url,int zoom,String key) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        InputStream is = null;
        try {
            HttpURLConnection connect = (HttpURLConnection) url.openConnection();
            // Turning off the connection's own HTTP cache leaves the preferences copy as the only
            // cache.
            connect.setUseCaches(false);
            connect.setDoOutput(false);
            connect.setRequestProperty("User-Agent", "Android");
            connect.connect();
            Log.d("response", connect.getRequestMethod());
            is = connect.getInputStream();
            int bytesRead;
            // The chunk size only limits each read; baos grows to hold a response of any length.
            byte[] byteChunk = new byte[500000];
            while ((bytesRead = is.read(byteChunk)) != -1) {
                baos.write(byteChunk, 0, bytesRead);
                Log.d("read","ok");
            }
        } catch (IOException e) {
            System.err.printf("Failed while reading bytes from %s: %s", url.toExternalForm(), e.getMessage());
            e.printStackTrace();
            return null;
        } finally {
            // Runs on the early return from the catch as well, so the stream is closed on every
            // path.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        byte[] bytes = null;
        if(type.equals("geo") || type.equals("parc")) {
            try {
                // A failed cache write is only logged, and the downloaded bytes are still returned
                // to the map.
                writeBytes(key,baos.toByteArray());
            } catch (Exception e) {
                e.printStackTrace();
            }
            bytes = baos.toByteArray();
        } else if(type.equals("pc")) {
            // decodeByteArray yields null when the body is not a decodable image, so no tile is
            // cached or returned for it.
            Bitmap bmp = BitmapFactory.decodeByteArray(baos.toByteArray(),0, baos.toByteArray().length );
            // nothing usable was downloaded
            if (bmp != null) {
                // White is the upper bound of the colour band to clear, and matching pixels become
                // fully transparent.
                Bitmap newBitmap = changeColor(bmp,Color.WHITE,Color.TRANSPARENT,zoom);
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // PNG keeps the alpha channel that the recolouring adds, which a JPEG encode would
                // drop.
                newBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                bytes = stream.toByteArray();
                try {
                    writeBytes(key,bytes);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }
        return bytes;
    }

      /**
       * Pixels are compared channel by channel, so only pixels whose alpha, red, green and blue
       * each lie between the minimum colour and colorToReplace turn transparent.
       */
      private Bitmap changeColor(Bitmap src, int colorToReplace, int colorThatWillReplace,int zoom) {
        int width = src.getWidth();
        int height = src.getHeight();
        int[] pixels = new int[width * height];
        //get pixels
        src.getPixels(pixels, 0, width, 0, 0, width, height);

        // This value stays for zoom 16 and for zoom above 18, because no branch below matches
        // those levels.
        int colorMinToReplace = Color.rgb(170,170,170);

        Bitmap bmOut = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        // Worked case: an opaque pixel of (200,200,200) turns transparent at zoom 14, where the
        // lower bound is 190, but not at zoom 13, where the bound is 210.
        if(zoom <= 18 && zoom > 16) {
            colorMinToReplace = Color.rgb(170,170,170);
        } else if(zoom <= 15 && zoom > 13 ) {
            colorMinToReplace = Color.rgb(190,190,190);
        } else if(zoom <= 13) {
            colorMinToReplace = Color.rgb(210,210,210);
        }

        for(int y = 0; y < height; y++) {
            for(int x = 0; x < width; x++) {
                int index = y * width + x;
                int pixel = pixels[index];
                if(inRange(pixel, colorToReplace, colorMinToReplace)) {  //if pixel is near to colorToReplace then change it.
                    pixels[index] = colorThatWillReplace;
                } else {
                    // Pixels outside the band whose signed ARGB int is greater than this constant
                    // become dark grey at alpha 200, and all other pixels keep their colour.
                    if(pixel > -14777216) {
                        pixels[index] = Color.argb(200, Color.red(Color.DKGRAY), Color.green(Color.DKGRAY), Color.blue(Color.DKGRAY));
                    }
                }

            }
        }

        //set pixels
        bmOut.setPixels(pixels, 0, width, 0, 0, width, height);

        return bmOut;
    }

    /**
     * Both bounds passed in come from Color.rgb or Color.WHITE and so have alpha 255, which means
     * only fully opaque pixels can match.
     */
    private static boolean inRange(int pixel, int max, int min) {
        return Color.alpha(pixel) >= Color.alpha(min) && Color.alpha(pixel) <= Color.alpha(max)
                && Color.red(pixel) >= Color.red(min) && Color.red(pixel) <= Color.red(max)
                && Color.green(pixel) >= Color.green(min) && Color.green(pixel) <= Color.green(max)
                && Color.blue(pixel) >= Color.blue(min) && Color.blue(pixel) <= Color.blue(max);
    }

    @Override
    public Tile getTile(int x, int y, int zoom) {
        URL url;
        String WMSurl =null;
        // "geo" asks for a JPEG map layer, while "pc" and "parc" ask for the same PNG parcels
        // layer and differ only in how downloadData treats the bytes.
        if(type.equals("geo")) {
            WMSurl = ctx.getString(R.string.tiles_server)+IGN_KEY+"/geoportail/wmts?" + "LAYER=GEOGRAPHICALGRIDSYSTEMS.MAPS.SCAN-EXPRESS.STANDARD&FORMAT=image/jpeg&SERVICE=WMTS&VERSION=1.0.0&REQUEST=GetTile&STYLE=normal&TILEMATRIXSET=PM&TILEMATRIX="+zoom+"&TILEROW="+y+"&TILECOL="+x+"&";
        } else if(type.equals("pc") || type.equals("parc")) {
            WMSurl = ctx.getString(R.string.tiles_server)+IGN_KEY+"/geoportail/wmts?" + "LAYER=CADASTRALPARCELS.PARCELS&FORMAT=image/png&SERVICE=WMTS&VERSION=1.0.0&REQUEST=GetTile&STYLE=normal&TILEMATRIXSET=PM&TILEMATRIX="+zoom+"&TILEROW="+y+"&TILECOL="+x+"&";
        }
        Log.d("url", WMSurl);
        try {
            url = new URL(WMSurl);
        } catch (MalformedURLException e) {
            throw new AssertionError(e);
        }

        byte[] data = null;
        // The type is part of the key, so the recoloured "pc" copy and the raw "parc" copy of the
        // same tile are stored apart.
        String key = "tile"+type+zoom+y+x;
        Log.d("key :",key);
        // A cache miss returns null and unreadable stored text throws, and both cases lead to a
        // download.
        try {
            data = readBytes(key);
        } catch (Exception e) {
            e.printStackTrace();
            data = downloadData(url, zoom,key);
        }
        if(data == null) {
            data = downloadData(url, zoom,key);
        }

        Tile tile = null;
        if (data != null) {
            Log.d("data:","ok");
            tile = new Tile(256, 256 , data);
        } else {
            Log.d("data : ", "null");
        }
       return tile;
    }

    public void writeBytes(String key,byte[] array) {
        SharedPreferences.Editor editor = preferences.edit();
        // Arrays.toString stores text such as "[1, -2, 3]", and commit writes it synchronously on
        // the calling thread.
        editor.putString(key, Arrays.toString(array));
        editor.commit();
    }

    public byte[] readBytes(String key) {
        String bytes = preferences.getString(key, null);
        byte[] array = null;
        if(bytes != null) {
            // Strips the brackets and splits on the ", " separator that Arrays.toString uses, so
            // "[1, -2]" parses back to the bytes 1 and -2.
            String[] parts = bytes.substring(1, bytes.length() - 1).split(", ");
            array = new byte[parts.length];
            for (int i = 0; i < parts.length; ++i) {
                array[i] = Byte.parseByte(parts[i]);
            }
        }
        return array;
    }




}
