/*
 * Loads bitmaps by URL for image views, list rows and push notifications, using a two-level
 * in-memory cache backed by HTTP downloads. Each display method first asks getBitmap, which checks
 * the strong LRU map and then the soft-reference map; on a miss it starts an AsyncTask whose
 * background step calls downloadBitmap and whose UI-thread step caches the result with putBitmap
 * and shows it. Entries pushed out of the strong map move into the soft map. The adapter display
 * methods also re-arm a delayed task on a Handler that empties both maps after ten seconds without
 * such a call.
 */
package com.bridetra.platform.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bridetra.platform.adapter.ImageListAdapter;
import com.bridetra.platform.push.PushMessage;
import com.bridetra.platform.push.PushNotifier;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class ImageLoader {
    private static final int HARD_CACHE_CAPACITY = 500;
    private static final int DELAY_BEFORE_CLEAR = 10 * 1000;

    /**
     * Access-ordered LinkedHashMap used as an LRU cache; guarded by synchronizing on itself.
     * removeEldestEntry runs only from put, after construction, so softCache is already
     * initialized by then. The limit is twice HARD_CACHE_CAPACITY: the 1001st entry pushes the
     * least recently used one into softCache before dropping it.
     */
    private HashMap<String, Bitmap> memoryCache = new LinkedHashMap<String, Bitmap>(HARD_CACHE_CAPACITY, 0.75f,
            true) {

        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
            if (size() > HARD_CACHE_CAPACITY * 2) {
                softCache.put(eldest.getKey(), new SoftReference<Bitmap>(eldest.getValue()));
                return true;
            } else
                return false;
        }
    };

    /**
     * 软引用列表。软引用的对象在内存不足（OutOfMemory）之前系统会回收它们
     */
    private ConcurrentHashMap<String, SoftReference<Bitmap>> softCache = new ConcurrentHashMap<String, SoftReference<Bitmap>>(HARD_CACHE_CAPACITY);

    /**
     * 清除缓存
     */
    private Runnable clearCacheTask = new Runnable() {

        @Override
        public void run() {
            clearCaches();
        }
    };
    /**
     * Created with the no-argument constructor, so it posts to the Looper of the thread that
     * builds this loader; that thread must have one.
     */
    private Handler handler = new Handler();

    /**
     * Debounces cache clearing: each call cancels the pending clear and schedules a new one, so
     * the caches are emptied only after ten seconds pass with no adapter display call.
     */
    private void reset() {
        handler.removeCallbacks(clearCacheTask);
        handler.postDelayed(clearCacheTask, DELAY_BEFORE_CLEAR);
    }

    private void clearCaches() {
        memoryCache.clear();
        softCache.clear();
    }

    /**
     * Returns null only when neither cache holds a live bitmap, which callers treat as the signal
     * to download.
     */
    public Bitmap getBitmap(String url) {
        // 先在内存缓存中查找
        Bitmap bitmap = getMemoryBitmap(url);
        if (bitmap != null)
            return bitmap;
        // 如果缓存中没有则查找软引用中
        return getSoftBitmap(url);
    }

    /**
     * 从软引用的缓存中获取
     * 
     * @param url
     * @return
     */
    private Bitmap getSoftBitmap(String url) {
        Bitmap bitmap = null;
        // ConcurrentHashMap rejects a null key, so a null url (a push message without an image) misses here.
        SoftReference<Bitmap> reference = url == null ? null : softCache.get(url);
        if (reference != null) {
            bitmap = reference.get();
            // The bitmap behind this reference was reclaimed, so the dead entry is dropped to keep
            // later lookups from finding it.
            if (bitmap == null) {
                softCache.remove(url);
            }
        }
        return bitmap;
    }

    /**
     * 从内存中获取
     * 
     * @param url
     * @return
     */
    private Bitmap getMemoryBitmap(String url) {
        // memoryCache is not thread-safe, and with access order even get changes its internal
        // list, so every access is synchronized.
        synchronized (memoryCache) {
            Bitmap bitmap = memoryCache.get(url);
            if (bitmap != null) {
                // Move element to the end, so that it is removed last.
                memoryCache.remove(url);
                memoryCache.put(url, bitmap);
                return bitmap;
            }
        }
        return null;
    }

    /**
     * For recycled list rows the caller is expected to set the row's ImageView tag to the url it
     * now shows; a cached bitmap is applied only when the tag still matches, and the async task
     * makes the same check after downloading.
     */
    public void displayInAdapter(String url, BaseAdapter adapter, ImageListAdapter.ViewHolder vh) {
        reset();
        Bitmap bitmap = getBitmap(url);
        if (bitmap == null) {
            AdapterImageTask task = new AdapterImageTask();
            task.execute(url, adapter, vh.imageView);
        } else {
            if (url.equals(vh.imageView.getTag())) {
                vh.imageView.setImageBitmap(bitmap);
            }
        }
    }

    public void displayInAdapterView(String url, BaseAdapter adapter, ImageView img) {
        reset();
        Bitmap bitmap = getBitmap(url);
        if (bitmap == null) {
            AdapterImageTask task = new AdapterImageTask();
            task.execute(url, adapter, img);
        } else {
            if (url.equals(img.getTag())) {
                img.setImageBitmap(bitmap);
            }
        }
    }

    /**
     * Unlike the adapter variants, this neither re-arms the cache clear nor checks the view's tag,
     * so a late download is always applied to the view.
     */
    public void display(String url, ImageView img) {
        Bitmap bitmap = getBitmap(url);
        if (bitmap == null) {
            // 在异步加载图片
            new ImageViewTask().execute(url, img);
        } else {
            img.setImageBitmap(bitmap);
        }
    }

    /**
     * With type 2 the bitmap becomes the view's image; any other value sets it as the background
     * drawable. Between the memory caches and the network it tries the disk cache, keyed by the
     * decimal string of url.hashCode(), so a hash of -123 reads file "-123". A disk hit is shown
     * but not put into memoryCache.
     */
    public void displayWithType(String url, ImageView img, int type) {
        Bitmap bitmap = getBitmap(url);
        if (bitmap == null) {
        	// 尝试从磁盘获取，文件名为url的hashCode
        	String fileName = url;
        	if (url != null)
        		fileName = String.valueOf(url.hashCode());
			bitmap = ImageFileCache.loadBitmap(ImageFileCache.CACHE_DIR, fileName, null);
        }
        if (bitmap == null) {
            // 在异步加载图片
        	if (type == 2) {
            new ImageViewTask().execute(url, img);
        	} else {
        		new ImageViewBackgroundTask().execute(url, img);
        	}
        } else {
        	if (type == 2) {
            img.setImageBitmap(bitmap);
        	} else {
        		img.setBackgroundDrawable(new BitmapDrawable(bitmap));
        	}
        }
    }    
    
    /**
     * On a cache hit the notification shows at once; otherwise it appears only after a successful
     * download, and a failed download shows none. Downloaded push images are not cached.
     */
    public void displayPush(Context context, PushMessage pushmsg) {
        Bitmap bitmap = getBitmap(pushmsg.getImageUrl());
        if (bitmap == null) {
            // 在异步加载图片
        	new PushImageTask().execute(context, pushmsg);
        } else {
        	PushNotifier.getInstance(context).showNotification(context, bitmap, pushmsg);
        }
    }    

    /**
     * Null urls and bitmaps are ignored, so the cache never holds a null key or value.
     */
    public void putBitmap(String url, Bitmap bm) {
        if (bm != null && url != null) {
            synchronized (memoryCache) {
                memoryCache.put(url, bm);
            }
        }
    }

    /**
     * Downloads the image at the given URL.
     * 
     * @param url
     *            The URL of the image to download.
     * @return the decoded bitmap, or null if the URL is null, is not a valid URI or does not contain "http", the
     *         status is not 200 or an error occurs.
     */
    public Bitmap downloadBitmap(String url) {
        Bitmap bitmap = null;
        if (url == null)
            return bitmap;

        // AndroidHttpClient is not allowed to be used from the main thread
        final AndroidHttpClient client = AndroidHttpClient.newInstance("Android");
        HttpParams httpParams = client.getParams();
        // 连接的最大时间
        HttpConnectionParams.setConnectionTimeout(httpParams, 10 * 1000);
        // 套接字缓冲区大小
        HttpConnectionParams.setSocketBufferSize(httpParams, 3000);
        try {
            // The HttpGet is built before the "http" check, so a malformed url throws
            // IllegalArgumentException here and is caught by the outer handler rather than
            // returning early.
            final HttpGet getRequest = new HttpGet(url);
            try {
                if (!url.contains("http")) {
                    return bitmap;
                }
                HttpResponse response = client.execute(getRequest);
                final int statusCode = response.getStatusLine().getStatusCode();
                if (statusCode != HttpStatus.SC_OK) {
                    Log.d("ImageLoader", "func [loadImage] stateCode=" + statusCode);
                    return bitmap;
                }

                final HttpEntity entity = response.getEntity();
                if (entity != null) {
                    InputStream inputStream = null;
                    try {
                        inputStream = entity.getContent();
                        // decodeStream returns null for data it cannot decode, so a 200 response
                        // can still yield null.
                        bitmap = BitmapFactory.decodeStream(inputStream);
                    } finally {
                        if (inputStream != null) {
                            inputStream.close();
                        }
                        // Runs even when decoding fails, releasing the response body before the
                        // client is closed.
                        entity.consumeContent();
                    }
                }
            } catch (ClientProtocolException e) {
                getRequest.abort();
                e.printStackTrace();
            } catch (IOException e) {
                getRequest.abort();
                e.printStackTrace();
            }
        } catch (IllegalArgumentException e) {
            // HttpGet rejects a url that is not a valid URI, such as one with an unencoded space.
            e.printStackTrace();
        } finally {
            // Runs on every path, including the early returns inside the try.
            client.close();
        }

        return bitmap;
    }

    /**
     * 异步加载图片
     */
    class AdapterImageTask extends AsyncTask {

        String url;
        BaseAdapter adapter;
        ImageView imageView;

        @Override
        protected Object doInBackground(Object... params) {
            return loadBitmap(params);
        }

        /**
         * 加载图片
         * 
         * @param params
         * @return
         */
        protected Bitmap loadBitmap(Object... params) {
            url = (String) params[0];
            adapter = (BaseAdapter) params[1];

            Bitmap bm = downloadBitmap(url);

            imageView = (ImageView) params[2];
            return bm;
        }

        @Override
        protected void onPostExecute(Object result) {
            showBitmap((Bitmap) result);
        }

        protected void showBitmap(Bitmap bm) {
            if (bm != null) {
                // 缓存图片
                putBitmap(url, bm);
                // 如果tag中的url和请求的url是一致的则加载到显示框
                if (url.equals(imageView.getTag())) {
                    imageView.setImageDrawable(new BitmapDrawable(bm));
                }
            }
        }
    }

    /**
     * 异步加载图片
     */
    class ImageViewTask extends AsyncTask {

        String url;
        ImageView view;

        @Override
        protected Object doInBackground(Object... params) {
            return loadBitmap(params);
        }

        /**
         * 加载图片
         * 
         * @param params
         * @return
         */
        protected Bitmap loadBitmap(Object... params) {
            url = (String) params[0];
            Bitmap bm = downloadBitmap(url);
            view = (ImageView) params[1];
            return bm;
        }

        @Override
        protected void onPostExecute(Object result) {
            showBitmap((Bitmap) result);
        }

        @SuppressLint("ResourceAsColor")
        protected void showBitmap(Bitmap bm) {
            if (bm != null) {
                // 缓存图片
                putBitmap(url, bm);
                view.setImageBitmap(bm);
            }
        }
    }

    /**
     * 异步加载图片
     */
    class ImageViewBackgroundTask extends AsyncTask {

        String url;
        ImageView view;

        @Override
        protected Object doInBackground(Object... params) {
            return loadBitmap(params);
        }

        /**
         * 加载图片
         * 
         * @param params
         * @return
         */
        protected Bitmap loadBitmap(Object... params) {
            url = (String) params[0];
            Bitmap bm = downloadBitmap(url);
            view = (ImageView) params[1];
            return bm;
        }

        @Override
        protected void onPostExecute(Object result) {
            showBitmap((Bitmap) result);
        }

        @SuppressLint("ResourceAsColor")
        protected void showBitmap(Bitmap bm) {
            if (bm != null) {
                // 缓存图片
                putBitmap(url, bm);
                view.setBackgroundDrawable(new BitmapDrawable(bm));
            }
        }
    }
    
    /**
     * Params are Context then PushMessage; the download uses the message's image url and the
     * notification is posted from the UI thread only if a bitmap came back.
     */
    class PushImageTask extends AsyncTask {

    	PushMessage pushMessage;
        Context context;

        @Override
        protected Object doInBackground(Object... params) {
            return loadBitmap(params);
        }

        /**
         * 加载图片
         * 
         * @param params
         * @return
         */
        protected Bitmap loadBitmap(Object... params) {
        	context = (Context) params[0];
        	pushMessage = (PushMessage) params[1];
            return downloadBitmap(pushMessage.getImageUrl());
        }

        @Override
        protected void onPostExecute(Object result) {
            showBitmap((Bitmap) result);
        }

        protected void showBitmap(Bitmap bm) {
            if (bm != null) {
                PushNotifier.getInstance(context).showNotification(context, bm, pushMessage);
            }
        }
    }    

}
