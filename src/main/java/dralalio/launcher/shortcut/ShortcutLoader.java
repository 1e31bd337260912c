/*
 * Builds launcher shortcut entries from the android.app.shortcuts meta-data XML that apps attach
 * to their activities. getShortcuts reads one activity and getLauncherShortcuts walks every
 * launcher activity, both through appendShortcuts, which fetches the activity's meta-data and
 * hands the running list to loadShortcuts. loadShortcuts steps through the XML events. On each
 * shortcut start tag it creates a ManifestShortcut via parseShortcut, and it gathers that
 * shortcut's intents and categories until the matching end tag, where the entry is checked and
 * appended. parseShortcut resolves labels and the icon against the target package's own resources.
 */
package dralalio.launcher.shortcut;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Xml;

import app.purchase.ErrorHandler;

import dralalio.launcher.core.DialogHost;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ShortcutLoader {
    /**
     * Matches the attribute by its plain name, whatever its namespace; the first non-empty value
     * wins, and the empty string means none was found, which the caller skips.
     */
    private static String readNameAttribute(AttributeSet attrs) {
        for (int i = 0; i < attrs.getAttributeCount(); i++) {
            if (attrs.getAttributeName(i).equals("name")) {
                String name = attrs.getAttributeValue(i);
                if (name != null && !TextUtils.isEmpty(name))
                    return name;
            }
        }
        return "";
    }

    /**
     * Returns the list passed in with this activity's accepted shortcuts appended, creating it on
     * the first one. It returns null if loading the meta-data throws, and the incoming list
     * unchanged when the activity declares none. pendingShortcut, pendingIntents and
     * pendingCategories hold the element being read between its start and end tags.
     */
    private static List<ShortcutInfo4> loadShortcuts(DialogHost host, ActivityInfo ai, List<ShortcutInfo4> out)
            throws IOException, XmlPullParserException {
        String packageName = ai.packageName;
        Context context = host.getContext();
        ComponentName componentName = new ComponentName(ai.packageName, ai.name);
        XmlResourceParser parser = null;
        ManifestShortcut pendingShortcut = null;
        // skippedEntries becomes the next shortcut's default rank and id suffix; totalShortcuts
        // enforces the cap below.
        int skippedEntries = 0;
        int totalShortcuts = 0;
        try {
            try {
                parser = ai.loadXmlMetaData(context.getPackageManager(), "android.app.shortcuts");
            } catch (Exception e) {
                return null;
            }
            if (parser == null) {
                return out;
            }
            final AttributeSet attrs = Xml.asAttributeSet(parser);

            Set<String> pendingCategories = null;
            List<Intent> pendingIntents = new ArrayList<>();
            int type;
            // Runs until END_DOCUMENT; the second test stops early only at an end tag reported at
            // depth 0.
            while ((type = parser.next()) != XmlPullParser.END_DOCUMENT &&
                    (type != XmlPullParser.END_TAG || parser.getDepth() > 0)) {
                final int depth = parser.getDepth();

                final String name = parser.getName();
                if (type == XmlPullParser.END_TAG && depth == 2 && "shortcut".equals(name)) {
                    // End tag for the pending shortcut.
                    if (pendingShortcut == null) {
                        // If pendingShortcut is null, it means we didn't get a valid shortcut.
                        continue;
                    }

                    // A disabled shortcut gets a single ACTION_VIEW intent, since its own intents
                    // were never collected, while an enabled one with no valid intent is dropped.
                    if (!pendingShortcut.isEnabled()) {
                        pendingIntents.clear();
                        pendingIntents.add(new Intent(Intent.ACTION_VIEW));
                    } else if (pendingIntents.size() == 0) {
                        pendingShortcut = null;
                        pendingIntents.clear();
                        continue;
                    }
                    // Reaching the end of a sixth shortcut stops parsing this activity, so at most
                    // five come from one activity.
                    if (totalShortcuts >= 5) {
                        break;
                    }
                    // Only the first intent gets the task flags, so it opens in a fresh task that
                    // returns to home.
                    pendingIntents.get(0).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);

                    try {
                        pendingShortcut.setIntents(pendingIntents.toArray(new Intent[] {}));
                    } catch (RuntimeException e) {
                        pendingShortcut = null;
                        continue;
                    }
                    pendingIntents.clear();
                    if (pendingCategories != null) {
                        pendingShortcut.addCategories(pendingCategories);
                        pendingCategories = null;
                    }
                    if (out == null) {
                        out = new ArrayList<>();
                    }

                    // An intent with no explicit component counts as exported; with one, the
                    // target activity's exported flag decides, and a failed lookup drops the
                    // shortcut.
                    boolean exported = true;
                    try {
                        if (pendingShortcut.getIntents().length > 0 && pendingShortcut.getIntents()[0].getComponent() != null) {
                            exported = (context.getPackageManager().getActivityInfo(pendingShortcut.getIntents()[0].getComponent(), 0).exported);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        exported = false;
                    }
                    if (exported) {
                        out.add(pendingShortcut);
                        totalShortcuts++;
                        // Only accepted shortcuts advance the rank, so ranks stay consecutive
                        // among them, e.g. 0, 1, 2 even when a rejected shortcut sat between the
                        // second and third.
                        skippedEntries++;
                    }
                    pendingShortcut = null;
                } else if (type == XmlPullParser.START_TAG && !(depth == 1 && "shortcuts".equals(name))) {
                    if (depth == 2 && "shortcut".equals(name)) {
                        ManifestShortcut parsed = parseShortcut(host, attrs, packageName, componentName, skippedEntries, parser);
                        if (parsed == null) {
                            continue;
                        }

                        // A shortcut whose id and package match an entry already in the list,
                        // including ones from earlier activities, is skipped. Nothing is then
                        // pending, so its intent and categories children are ignored too.
                        if (out != null) {
                            boolean continueOuter = false;
                            for (int i = out.size() - 1; i >= 0; i--) {
                                if (parsed.getId().equals(out.get(i).getId()) && parsed.getPackageName().equals(out.get(i).getPackageName())) {
                                    continueOuter = true;
                                    parsed.getId();
                                    break;
                                }
                            }
                            if (continueOuter) {
                                continue;
                            }
                        }
                        pendingShortcut = parsed;
                        // Categories are reset with each new shortcut so none carry over from the
                        // previous one.
                        pendingCategories = null;
                    } else if (depth == 3 && "intent".equals(name)) {
                        if (pendingShortcut == null || !pendingShortcut.isEnabled()) {
                            continue;
                        }
                        // parseIntent consumes the intent element through its end tag, so its
                        // nested tags never reach this loop.
                        Intent intent = Intent.parseIntent(context.getResources(), parser, attrs);
                        if (!TextUtils.isEmpty(intent.getAction())) {
                            pendingIntents.add(intent);
                        } else {
                            // An intent without an action invalidates the pending shortcut.
                            pendingShortcut = null;
                            pendingIntents.clear();
                        }
                    } else if (depth == 3 && "categories".equals(name)) {
                        if (pendingShortcut == null) {
                            continue;
                        }

                        // Categories are gathered in a set, so a repeated name is stored once.
                        String category = readNameAttribute(attrs);
                        if (TextUtils.isEmpty(category)) {
                            continue;
                        }
                        if (pendingCategories == null) {
                            pendingCategories = new HashSet<>();
                        }
                        pendingCategories.add(category);
                    }
                }
            }
            return out;
        } finally {
            // The parser is closed on every path that opened it, including thrown parse errors.
            if (parser != null) {
                parser.close();
            }
        }
    }

    public static List<ShortcutInfo4> getShortcuts(DialogHost host, ComponentName target) {
        // Reads one activity; when nothing loads, an empty immutable list is returned instead of
        // null.
        List<ShortcutInfo4> shortcuts = appendShortcuts(host, target, null);
        return shortcuts == null ? Collections.emptyList() : shortcuts;
    }

    public static List<ShortcutInfo4> getLauncherShortcuts(DialogHost host) {
        List<ShortcutInfo4> shortcuts = null;
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        // Every activity resolving ACTION_MAIN with CATEGORY_LAUNCHER is read in order, and each
        // call receives the list built so far.
        List<ResolveInfo> apps = host.getContext().getPackageManager().queryIntentActivities(mainIntent, 0);
        if (apps.isEmpty()) {
            return Collections.emptyList();
        }

        for (ResolveInfo info : apps) {
            shortcuts = appendShortcuts(host, new ComponentName(info.activityInfo.packageName, info.activityInfo.name), shortcuts);
        }
        return shortcuts == null ? Collections.emptyList() : shortcuts;
    }

    private static CharSequence readLabel(Resources res, AttributeSet attrs, int resIdAttrId, String rawAttr) {
        // resIdAttrId is the attribute's index. A result of 0 means the value is not a resource
        // reference and yields no label, so the Shortcut default may apply. -1 reads the raw
        // string under the android namespace, and any other id is resolved in the target package's
        // resources.
        int resId = attrs.getAttributeResourceValue(resIdAttrId, 0);
        if (resId == 0) {
            return null;
        }
        if (resId == -1) {
            return attrs.getAttributeValue("http://schemas.android.com/apk/res/android", rawAttr);
        }
        return res.getString(resId);
    }

    private static List<ShortcutInfo4> appendShortcuts(DialogHost host, ComponentName target, List<ShortcutInfo4> shortcuts) {
        // If any caught exception is thrown, the assignment below never happens and the list
        // reference passed in is returned, keeping results from earlier activities.
        try {
            PackageManager pm = host.getContext().getPackageManager();
            ActivityInfo info = pm.getActivityInfo(target, PackageManager.GET_META_DATA);
            shortcuts = loadShortcuts(host, info, shortcuts);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (IOException | XmlPullParserException e) {
            e.printStackTrace();
        } catch (RuntimeException e) {
            ErrorHandler.logError(e, null);
        }
        return shortcuts;
    }

    private static ManifestShortcut parseShortcut(DialogHost host, AttributeSet attrs, String packageName,
                                              ComponentName activity, int defaultRank, XmlResourceParser parser) {
        String id = null;
        boolean enabled = true;
        CharSequence shortLabel = null;
        CharSequence longLabel = null;
        CharSequence disabledMessage = null;
        Resources res = null;
        try {
            // Labels and the icon are resource ids of the target package, so they are looked up
            // through that package's context; if the context cannot be created, the shortcut is
            // skipped.
            res = host.getContext().createPackageContext(packageName,
                    Context.CONTEXT_IGNORE_SECURITY).getResources();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (res == null) {
            return null;
        }

        Drawable icon = null;
        // A missing icon attribute (0), a non-reference value (-1) or an unparsable one fails here
        // and leaves icon null rather than dropping the shortcut.
        try {
            icon = res.getDrawable(readIconResource(parser, "icon"));
        } catch (Exception ignored) {

        }
        for (int i = 0; i < attrs.getAttributeCount(); i++) {
            // Attributes are matched by plain name; icon is handled above and unlisted names are
            // ignored.
            switch (attrs.getAttributeName(i)) {
                case "icon":
                    break;
                case "shortcutId":
                    id = attrs.getAttributeValue(i);
                    break;
                case "enabled":
                    enabled = attrs.getAttributeBooleanValue(i, true);
                    break;
                case "shortcutShortLabel":
                    shortLabel = readLabel(res, attrs, i, "shortcutShortLabel");
                    break;
                case "shortcutLongLabel":
                    longLabel = readLabel(res, attrs, i, "shortcutLongLabel");
                    break;
                case "shortcutDisabledMessage":
                    disabledMessage =
                            readLabel(res, attrs, i, "shortcutDisabledMessage");
                    break;
            }
        }
        if (id == null) {
            // Without a shortcutId, the id is built from the activity and rank, e.g. rank 2 gives
            // the component string followed by _shortcut2, so default ids differ within one
            // activity.
            id = activity.toString() + "_shortcut" + defaultRank;
        }
        // Every shortcut gets some label; when neither was readable, the short label becomes
        // Shortcut.
        if (shortLabel == null && longLabel == null) {
            shortLabel = "Shortcut";
        }

        return new ManifestShortcut(packageName, id, shortLabel, longLabel, activity, host.getUserCache().getMySerial(),
                disabledMessage, icon, defaultRank, enabled);
    }

    private static String getAndroidAttribute(XmlPullParser parser, String attrib) {
        return parser.getAttributeValue("http://schemas.android.com/apk/res/android",
                attrib);
    }

    private static int readIconResource(XmlPullParser parser, String attrib) {
        final String icon = getAndroidAttribute(parser, attrib);

        if (icon == null) {
            return 0;
        } else if (!icon.startsWith("@")) {
            return -1;
        } else {
            return Integer.parseInt(icon.substring(1));
        }
    }
}
