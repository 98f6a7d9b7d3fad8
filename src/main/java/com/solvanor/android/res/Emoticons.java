/*
 * Loads emoticon definitions once, picks image sizes for the screen density, and then serves
 * emoticon lookups and their bitmaps. The constructor hands a loading task to asyncService. That
 * task chooses a primary and an alternate size string from densityDpi and SAX-parses the raw
 * "smileydefs" resource. It fills three maps keyed by emoticon id, then sets loaded. Every public
 * getter first calls awaitLoaded, so callers block until that task has finished. getDrawable turns
 * an EmoticonInfo into a drawable by decoding its asset under "emoticons/", with results shared
 * through imageCache.
 */
package com.solvanor.android.res;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.util.DisplayMetrics;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.solvanor.android.util.ImageCache;
import com.solvanor.async.AsyncService;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

@Singleton
public class Emoticons {
    /**
     * Set to true only after every map has been filled. It is also the monitor that the loading
     * task holds and that awaitLoaded waits on.
     */
    private AtomicBoolean loaded;
    /**
     * Primary-size emoticons whose Visible element read "true", keyed by id. LinkedHashMap keeps
     * the order they appear in the XML, so getVisibleEmoticons returns them in file order.
     */
    LinkedHashMap<String, EmoticonInfo> visibleEmoticons;
    /**
     * Alternate-size emoticons keyed by id. If an id repeats, the later entry replaces the value
     * but keeps the first insertion position.
     */
    LinkedHashMap<String, EmoticonInfo> altSizeEmoticons;
    /**
     * All accepted primary-size emoticons keyed by id, visible or not; getEmoticon reads from
     * here.
     */
    LinkedHashMap<String, EmoticonInfo> primaryEmoticons;
    /**
     * primarySize is the Source size accepted as primary and altSize the size accepted as
     * alternate. Both are compared as strings against the Source "size" attribute.
     */
    String primarySize;
    String altSize;
    Context context;
    /**
     * Holds decoded bitmaps under keys built in getDrawable, so an image read once is not decoded
     * again.
     */
    private ImageCache imageCache;

    /**
     * Only sets up empty maps and queues the load. The maps stay empty until the queued task
     * completes, and the getters wait for that.
     */
    @Inject
    public Emoticons(Context context, AsyncService asyncService, ImageCache imageCache) {
        this.context = context;
        this.imageCache = imageCache;
        loaded = new AtomicBoolean();
        visibleEmoticons = new LinkedHashMap<String, EmoticonInfo>();
        altSizeEmoticons = new LinkedHashMap<String, EmoticonInfo>();
        primaryEmoticons = new LinkedHashMap<String, EmoticonInfo>();
        // The task holds the loaded monitor for the whole parse. A caller that enters awaitLoaded
        // during the parse blocks on that monitor until the maps are complete.
        asyncService.execute(new Runnable() {
            @Override
            public final void run() {
                try {
                    synchronized (loaded) {
                        // Maps screen density to the two accepted Source sizes. For example, an
                        // xhigh screen gives primary "80" and alternate "40", so Source size="80"
                        // counts as primary, size="40" as alternate, and any other size is
                        // ignored.
                        switch (context.getResources().getDisplayMetrics().densityDpi) {
                            case DisplayMetrics.DENSITY_LOW:
                                primarySize = "30";
                                altSize = "20";

                                break;

                            // TV density falls through to the HIGH values, 60 and 30.
                            case DisplayMetrics.DENSITY_TV:

                            case DisplayMetrics.DENSITY_HIGH:
                                primarySize = "60";
                                altSize = "30";

                                break;

                            case DisplayMetrics.DENSITY_XHIGH:
                                primarySize = "80";
                                altSize = "40";

                                break;

                            case DisplayMetrics.DENSITY_XXHIGH:
                                primarySize = "80";
                                altSize = "60";

                                break;

                            // Medium density and any density not listed get 40 and 20.
                            case DisplayMetrics.DENSITY_MEDIUM:

                            default:
                                primarySize = "40";
                                altSize = "20";

                        }
                        XMLReader parser = null;
                        // The handler compares local names, which only a namespace-aware parser fills.
                        SAXParserFactory factory = SAXParserFactory.newInstance();
                        factory.setNamespaceAware(true);
                        parser = factory.newSAXParser().getXMLReader();
                        // A streaming state machine. The in* flags record which element is open,
                        // and text collects character data for the open Visible, Source or
                        // Shortcut element. currentId, currentSize, visible and currentShortcuts
                        // describe the current Emoticon and are reset when it ends.
                        parser.setContentHandler(new DefaultHandler() {
                            String currentId;
                            String currentSize;
                            ArrayList<String> currentShortcuts = new ArrayList<String>();
                            StringBuilder text = new StringBuilder();
                            // Filled on the first isAsset call with the file names listed under
                            // the "emoticons" asset folder, then reused for every later Source.
                            HashSet<String> assetNames = null;
                            boolean inEmoticon = false;
                            boolean inSource = false;
                            boolean inSources = false;
                            boolean inShortcut = false;
                            boolean inVisible = false;
                            boolean visible = false;

                            // Matches the Source text against bare file names in the "emoticons"
                            // folder, so a value like "smile.png" matches but one with a folder
                            // prefix does not.
                            private boolean isAsset(String imageUrl) {
                                if (assetNames == null) {
                                    try {
                                        assetNames = new HashSet<String>(
                                                Arrays.asList(context.getAssets().list("emoticons")));
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                                return assetNames.contains(imageUrl);
                            }

                            // SAX may deliver one element's text in several chunks, so the chunks
                            // are appended and read only when the element ends. Text outside the
                            // three tracked elements is dropped.
                            public void characters(char[] ch, int start, int length) throws SAXException {
                                if (inSource || inShortcut || inVisible) {
                                    text.append(new String(ch, start, length));
                                }
                            }

                            public void endElement(String nsURI, String localName, String qName) throws SAXException {
                                // Clears the per-emoticon state, so an id, size, visibility or
                                // shortcuts from one emoticon never carry into the next.
                                if ("Emoticon".equals(localName)) {
                                    inEmoticon = false;
                                    currentId = null;
                                    currentSize = null;
                                    visible = false;
                                    currentShortcuts.clear();
                                } else if (inEmoticon && "Visible".equals(localName)) {
                                    // The comparison is exact: "True" or " true" with surrounding
                                    // whitespace reads as not visible.
                                    visible = "true".equals(text.toString());
                                    inVisible = false;
                                } else if (inEmoticon && "Sources".equals(localName)) {
                                    inSources = false;
                                } else if (inSources && "Source".equals(localName)) {

                                    // Only accept sources whose image is bundled in the assets
                                    String imageUrl = text.toString();
                                    text = new StringBuilder();

                                    // Each flag is true only on an exact string match of the size
                                    // attribute against the density-chosen values. An info is
                                    // built only when one of them is true and the file exists in
                                    // the assets.
                                    boolean primary = primarySize.equals(currentSize);
                                    boolean secondary = altSize.equals(currentSize);
                                    if ((primary || secondary) && isAsset(imageUrl)) {
                                        // Looks up a string resource named from the id, for
                                        // example id "smile" gives "emoticon_smile". Android
                                        // returns 0 when no such resource exists, and that 0
                                        // becomes the info's resId.
                                        int stringResId = context.getResources().getIdentifier(
                                                "emoticon_" + currentId, "string", context.getPackageName());
                                        // The info copies the shortcuts collected so far. Only
                                        // Shortcut elements that ended before this Source are
                                        // included, and the same applies to the Visible value read
                                        // above.
                                        EmoticonInfo info = new EmoticonInfo(imageUrl, currentId, currentShortcuts,
                                                primary, stringResId);
                                        // Visibility is recorded only for primary-size sources, so
                                        // an alternate-size source never reaches visibleEmoticons.
                                        if (primary) {
                                            if (visible) {
                                                visibleEmoticons.put(currentId, info);
                                            }
                                            primaryEmoticons.put(currentId, info);
                                        }
                                        if (secondary) {
                                            altSizeEmoticons.put(currentId, info);
                                        }
                                    }
                                    inSource = false;
                                } else if (inEmoticon && "Shortcut".equals(localName)) {
                                    // fromHtml decodes character entities, so a shortcut written
                                    // as "&lt;3" is stored as "<3".
                                    currentShortcuts.add(Html.fromHtml(text.toString()).toString());
                                    inShortcut = false;
                                }
                            }

                            // Tracks entry into each element and starts a fresh text buffer for
                            // the three elements whose content is read. Visible, Sources and
                            // Shortcut are tracked only inside an Emoticon, and Source only inside
                            // Sources.
                            public void startElement(String uri, String localName, String name, Attributes attributes)
                                    throws SAXException {
                                if ("Emoticon".equals(localName)) {
                                    inEmoticon = true;
                                    for (int i = 0; i < attributes.getLength(); i++) {
                                        if ("id".equals(attributes.getLocalName(i))) {
                                            currentId = attributes.getValue(i);
                                            break;
                                        }
                                    }
                                } else if (inEmoticon && "Visible".equals(localName)) {
                                    text = new StringBuilder();
                                    inVisible = true;
                                } else if (inEmoticon && "Sources".equals(localName)) {
                                    inSources = true;
                                } else if (inSources && "Source".equals(localName)) {
                                    text = new StringBuilder();
                                    inSource = true;
                                    // Reads the size attribute by local name. If the attribute is
                                    // absent, currentSize keeps its last value, which after an
                                    // Emoticon ends is null and so matches neither size.
                                    for (int i = 0; i < attributes.getLength(); i++) {
                                        if ("size".equals(attributes.getLocalName(i))) {
                                            currentSize = attributes.getValue(i);
                                            break;
                                        }
                                    }
                                } else if (inEmoticon && "Shortcut".equals(localName)) {
                                    text = new StringBuilder();
                                    inShortcut = true;
                                }
                            }
                        });
                        Resources res = context.getResources();
                        // The definitions are looked up by the name "smileydefs" in the app's raw
                        // resources, not through a compile-time R constant.
                        InputStream inputStream = res.openRawResource(res.getIdentifier("smileydefs", "raw",
                                context.getPackageName()));
                        parser.parse(new InputSource(inputStream));
                        inputStream.close();
                        // Set after all map writes. A getter that sees true through the atomic
                        // flag also sees the filled maps, and notifyAll wakes every caller already
                        // waiting.
                        loaded.set(true);
                        loaded.notifyAll();
                    }
                } catch (Exception e) {
                    // Any parse or I/O failure ends the task with a RuntimeException; loaded is
                    // not set on this path.
                    throw new RuntimeException(e);
                }
            }
        });
    }

    /**
     * Returns null both when the asset can't be opened and when BitmapFactory can't decode it, so
     * callers check only for null.
     */
    private BitmapDrawable loadDrawable(String fileName) {
        BufferedInputStream inputStream = null;
        try {
            inputStream = new BufferedInputStream(context.getAssets().open("emoticons/" + fileName));
        } catch (IOException e) {
            e.printStackTrace();
        }
        BitmapDrawable drawable = null;
        if (inputStream != null) {
            // Decoded at its pixel size: the file is already chosen for the density.
            drawable = new BitmapDrawable(context.getResources(), BitmapFactory.decodeStream(inputStream));
            if (drawable.getBitmap() == null) {
                drawable = null;
            }
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return drawable;
    }

    /**
     * Checks the flag again inside the monitor before waiting, so a notifyAll sent between the
     * outer check and wait() is not missed. The loop also covers spurious wakeups. An interrupt is
     * printed and the wait resumes, so this returns only once loading is done.
     */
    private void awaitLoaded() {
        while (!loaded.get()) {
            try {
                synchronized (loaded) {
                    if (!loaded.get()) {
                        loaded.wait();
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Looks up the cache first and decodes from the assets only on a miss, storing the new bitmap.
     * Returns null when the image can't be read.
     */
    public final Drawable getDrawable(EmoticonInfo emoticonInfo) {
        awaitLoaded();
        final String fileName = emoticonInfo.getName();
        final boolean isPrimary = emoticonInfo.isPrimary();
        // The prefix separates sizes, so the primary and alternate images of the same id get
        // different keys, for example "d:smile" and "e:smile".
        final String imageKey = (isPrimary ? "d:" : "e:") + fileName;
        Bitmap bmp = this.imageCache.get(imageKey);
        BitmapDrawable drawable = null;
        if (bmp != null) {
            drawable = new BitmapDrawable(this.context.getResources(), bmp);
        } else {
            drawable = this.loadDrawable(emoticonInfo.getSource());
            if (drawable != null) {
                this.imageCache.put(imageKey, drawable.getBitmap());
            }
        }
        if (drawable != null) {
            // Density 0 is Bitmap.DENSITY_NONE. Clearing it on both the bitmap and the drawable
            // turns off density scaling, so the bounds equal the bitmap's pixel width and height.
            drawable.getBitmap().setDensity(0);
            drawable.setTargetDensity(0);
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        }
        return drawable;
    }

    /**
     * Returns null when no alternate-size source was accepted for the id.
     */
    public final EmoticonInfo getAltEmoticon(String id) {
        awaitLoaded();
        return altSizeEmoticons.get(id);
    }

    /**
     * Returns the map's live values view in XML order, not a copy.
     */
    public final Collection<EmoticonInfo> getVisibleEmoticons() {
        awaitLoaded();
        return visibleEmoticons.values();
    }

    public final EmoticonInfo getEmoticon(String name) {
        awaitLoaded();
        return primaryEmoticons.get(name);
    }

    public final Collection<EmoticonInfo> getAltEmoticons() {
        awaitLoaded();
        return altSizeEmoticons.values();
    }

    /**
     * One accepted Source of one emoticon: its asset file name, id, shortcuts, size group and
     * string resource id.
     */
    public static class EmoticonInfo {
        private final String source;
        private final String name;
        private final String[] shortcuts;
        private final int resId;
        private final boolean primary;

        EmoticonInfo(String source, String name, ArrayList<String> shortcutList, boolean primary, int resId) {
            this.source = source;
            this.name = name;
            this.resId = resId;
            // The shortcuts are copied into an array, so clearing currentShortcuts after the
            // Emoticon ends does not change this info.
            this.shortcuts = new String[shortcutList.size()];
            this.primary = primary;
            shortcutList.toArray(shortcuts);
        }

        public final boolean isPrimary() {
            return this.primary;
        }

        /**
         * Expects at least one shortcut; with an empty array, reading element 0 throws
         * ArrayIndexOutOfBoundsException.
         */
        public final String getFirstShortcut() {
            return shortcuts[0];
        }

        /**
         * Returns the internal array itself, so a caller that writes into it changes this info.
         */
        public final String[] getShortcuts() {
            return shortcuts;
        }

        public final String getName() {
            return name;
        }

        /**
         * The asset file name under "emoticons/", used by getDrawable to decode the image.
         */
        final String getSource() {
            return source;
        }

        /**
         * 0 when no matching emoticon_ string resource was found.
         */
        public final int getResId() {
            return this.resId;
        }
    }
}
