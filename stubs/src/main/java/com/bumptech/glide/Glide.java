// Stand-in for the Glide image loader, which can't be had here: only the members the app calls.
// A model is a Glide.Model that loads its own Drawable; it is loaded off the main thread and shown
// in the view unless the view was given another model in the meantime.
package com.bumptech.glide;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class Glide {
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final Map<ImageView, Object> TARGETS = new WeakHashMap<>();

    /** A model that loads its own picture. */
    public interface Model {
        Drawable load(Context context) throws Exception;
    }

    private Glide() {
    }

    public static RequestManager with(Context context) {
        return new RequestManager(context.getApplicationContext());
    }

    public static final class RequestManager {
        private final Context context;

        RequestManager(Context context) {
            this.context = context;
        }

        /** A request for a Drawable. */
        public RequestBuilder asDrawable() {
            return new RequestBuilder(context);
        }
    }

    public static final class RequestBuilder {
        private final Context context;
        private Model model;

        RequestBuilder(Context context) {
            this.context = context;
        }

        /**
         * This takes only a Model that loads itself; Glide's load takes strings, URIs, files and
         * more.
         */
        public RequestBuilder load(Model model) {
            this.model = model;
            return this;
        }

        public void into(final ImageView view) {
            final Model target = model;
            TARGETS.put(view, target);
            view.setImageDrawable(null);
            // There is no caching or cancelling: each call loads again, and a superseded load
            // still runs with only its result dropped.
            EXECUTOR.execute(() -> {
                Drawable drawable = null;
                try {
                    drawable = target.load(context);
                } catch (Exception e) {
                    Log.w("Glide", "Failed to load " + target, e);
                }
                final Drawable loaded = drawable;
                MAIN.post(() -> {
                    if (TARGETS.get(view) == target) {
                        view.setImageDrawable(loaded);
                    }
                });
            });
        }
    }
}
